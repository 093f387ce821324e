/*
 * Click handler that opens a picker for one audio file and passes a newly created file as the
 * output target. A view with no tag gets the limit message. Below Android 13 the write storage
 * permission is checked and, if missing, requested, which ends the click; from Android 13 on no
 * permission is checked. When an app answers the picker intent, the target path and the tag, as
 * position, are stored on the host activity's Intent before the chooser starts for a result.
 */
package br.com.ixvetor.utils.listeners;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.common.net.MediaType;

import java.io.File;

public class NovoAudioGaleriaClickListener implements View.OnClickListener {

    private Activity activity;

    public NovoAudioGaleriaClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == null) {
            Toast.makeText(activity, activity.getResources().getString(R.string.mensagem_limite_audios,
                    5), Toast.LENGTH_LONG).show();
        } else {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Funcoes.PERMISSOES_AUDIO_GALERIA);
                    return;
                }
            }

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            // The target file is created only when some app can answer, so no file is made when
            // none can.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                /* Cria o arquivo de destino e o informa ao aplicativo escolhido. */
                File audioFile = Funcoes.criarArquivo(MediaType.MP4_AUDIO);
                if (audioFile != null) {
                    activity.getIntent().putExtra("caminhoAudio", audioFile.getAbsolutePath());
                    activity.getIntent().putExtra("posicao", (Integer) view.getTag());
                    // The file is offered to the picker as a content URI in EXTRA_OUTPUT; a null
                    // file skips the launch without any message.
                    Uri fileUri = FileProvider.getUriForFile(activity, Moblean.FILE_AUTHORITY, audioFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selecione_um_audio)),
                            Preferencias.REQUEST_CODE_GALERIA_AUDIO);
                }
            }
        }
    }
}
