/*
 * Click handler that opens a content picker for one or more images, after making sure the storage
 * or media-image permission for the running Android version is granted. A view with no tag gets
 * the limit message. Otherwise the tag is stored as position on the host activity's Intent and the
 * chooser is started for a result, through the fragment when one was given, or else through the
 * activity.
 */
package br.com.ixvetor.utils.listeners;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

public class NovaFotoGaleriaClickListener implements View.OnClickListener {

    private Activity activity;

    private Fragment fragment;

    public NovaFotoGaleriaClickListener(Activity activity) {
        this.activity = activity;
    }

    public NovaFotoGaleriaClickListener(Fragment fragment) {
        this(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == null) {
            Toast.makeText(activity, activity.getResources().getString(R.string.mensagem_limite_imagens, 10), Toast.LENGTH_LONG).show();
        }else {
            // Below Android 13 the write storage permission is checked, and from Android 13 on
            // READ_MEDIA_IMAGES; a missing one is requested and the click ends, so the user taps
            // again once it is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Funcoes.PERMISSOES_FOTO_GALERIA);
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                            Funcoes.PERMISSOES_FOTO_GALERIA);
                    return;
                }
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Lets the picker return several images in one result.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            /* Valida se existe um aplicativo instalado que pode executar a ação solicitada. */
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                // Position is stored only when a picker app exists, so the activity's Intent is
                // left unchanged when no app can answer.
                activity.getIntent().putExtra("posicao", (Integer) view.getTag());
                if (fragment != null) {
                    fragment.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selecione_imagem)),
                            Preferencias.REQUEST_CODE_GALERIA_IMAGEM);
                } else {
                    activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selecione_imagem)),
                            Preferencias.REQUEST_CODE_GALERIA_IMAGEM);
                }
            }
        }
    }
}
