/*
 * Click handler that lets the user pick one PDF through a content chooser for the item whose
 * position is the view's tag. A view with no tag gets the limit message. Below Android 13 the
 * write storage permission must be granted first; if it is missing it is requested and the click
 * ends.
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

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class NovoPdfClickListener implements View.OnClickListener {

    private Activity activity;

    public NovoPdfClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == null) {
            Toast.makeText(activity, activity.getResources().getString(R.string.mensagem_limite_pdfs,
                    5), Toast.LENGTH_LONG).show();
        } else {
            // The list holds at most the storage permission and stays empty from Android 13 on, so
            // there the chooser opens with no request.
            List<String> deniedPermissions = new ArrayList<>();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (!deniedPermissions.isEmpty()) {
                String[] permissionNames = new String[deniedPermissions.size()];
                deniedPermissions.toArray(permissionNames);
                ActivityCompat.requestPermissions(activity, permissionNames, Funcoes.PERMISSOES_ARQUIVO);
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("application/pdf");
                // Position goes on the activity's Intent so that the result for REQUEST_CODE_PDF
                // can be matched to its item.
                activity.getIntent().putExtra("posicao", (Integer) view.getTag());
                activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selecione_pdf)),
                        Preferencias.REQUEST_CODE_PDF);
            }
        }
    }

}
