/*
 * Click handler that records an audio clip for one checklist item, whose adapter position comes
 * from the view's tag. After checking for a microphone, the limit case and the permissions, it
 * first tries a system sound-recorder app that writes into a new file. When no app handles that
 * intent it falls back to an in-app dialog. In the dialog, AudioRecorderHelper owns a
 * MediaRecorder: each tap of the record button starts or stops, and each stop saves a
 * ChecklistValorAudio through the DAO and keeps it as the latest audio. OK adds that latest audio
 * to the adapter's item and refreshes the row, while Cancel only stops an active recorder.
 */
package br.com.ixvetor.utils.listeners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.ChecklistValorAdapter;
import br.com.ixvetor.nr18.bean.ChecklistValorAudio;
import br.com.ixvetor.nr18.dao.ChecklistValorAudioDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.common.net.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NovoAudioClickListener implements View.OnClickListener {

    private Activity activity;

    private ChecklistValorAdapter adapter;

    public NovoAudioClickListener(Activity activity, ChecklistValorAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * The path and position go on the activity's Intent for the result callback; when file
     * creation returns null, nothing is started.
     */
    private void recordWithIntent(View view, Intent intent) {
        /* Cria o arquivo de destino e o informa ao aplicativo de gravação. */
        File audioFile = Funcoes.criarArquivo(MediaType.MP4_AUDIO);
        if (audioFile != null) {
            activity.getIntent().putExtra("caminhoAudio", audioFile.getAbsolutePath());
            activity.getIntent().putExtra("posicao", (Integer) view.getTag());
            Uri fileUri = FileProvider.getUriForFile(activity, Moblean.FILE_AUTHORITY, audioFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            // If no app handles the intent this throws ActivityNotFoundException, which onClick
            // catches to open the in-app dialog instead.
            activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_AUDIO);
        }
    }

    /**
     * The first target file is created here, and each later start in this dialog writes to a new file.
     */
    private void showRecordDialog(View view) {
        File audioFile = Funcoes.criarArquivo(MediaType.MP4_AUDIO);
        if (audioFile == null) {
            return;
        }
        // The tag is unboxed into a position that indexes the adapter's list, both for the item id
        // here and when OK adds the audio.
        final int position = (Integer) view.getTag();
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_gravacao, null);
        TextView statusText = dialogView.findViewById(R.id.txtGravacao);
        ImageButton recordButton = dialogView.findViewById(R.id.ibtnGravacao);
        final AudioRecorderHelper audioRecorder = new AudioRecorderHelper();
        audioRecorder.setRecordButton(recordButton);
        // The item's id is passed as a string and turned back into a UUID through
        // Funcoes.getValorUUID when a recording is saved.
        audioRecorder.setChecklistValorId(adapter.getChecklistsValor().get(position).getId().toString());
        audioRecorder.setStatusText(statusText);
        audioRecorder.setOutputPath(audioFile.getAbsolutePath());
        recordButton.setOnClickListener(audioRecorder);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancelar, null)
                .create();
        // Button handlers are replaced inside onShow because getButton returns null before the
        // dialog is shown, and the default handlers close the dialog on any click; replacing them
        // lets OK keep the dialog open while recording.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (audioRecorder.isRecording()) {
                            Toast.makeText(activity, R.string.gravacao_em_andamento, Toast.LENGTH_LONG).show();
                        } else {
                            // Only the audio from the latest stop is added to the item here; it
                            // was already written to the database at that stop.
                            if (audioRecorder.getAudio() != null) {
                                ChecklistValorAudio audio = audioRecorder.getAudio();
                                adapter.getChecklistsValor().get(position).getAudios().add(audio);
                                adapter.notifyItemChanged(position);
                            }
                            if (audioRecorder.getRecorder() != null) {
                                audioRecorder.stopRecording();
                            }
                            dialog.dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While recording, this stops and releases the recorder without saving the
                        // clip; clips stopped earlier were already saved by saveRecording.
                        if (audioRecorder.getRecorder() != null) {
                            audioRecorder.stopRecording();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        // Showing a dialog on a finishing activity can fail for lack of a valid window, so the
        // dialog is skipped then.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        /* Pergunta ao sistema operacional sobre a capacidade microfone do dispositivo. */
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            if (view.getTag() == null) {
                Toast.makeText(activity, activity.getResources().getString(R.string.mensagem_limite_audios, 5), Toast.LENGTH_LONG).show();
            } else {
                // Missing permissions are collected so that one request covers them all; write
                // storage is added only below Android 13.
                List<String> deniedPermissions = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(Manifest.permission.RECORD_AUDIO);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
                if (!deniedPermissions.isEmpty()) {
                    String[] permissionNames = new String[deniedPermissions.size()];
                    deniedPermissions.toArray(permissionNames);
                    // After a request nothing records on this click; the user taps again once the
                    // permissions are granted.
                    ActivityCompat.requestPermissions(activity, permissionNames, Funcoes.PERMISSOES_AUDIO);
                } else {
                    Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                    try {
                        recordWithIntent(view, intent);
                    } catch (ActivityNotFoundException e) {
                        showRecordDialog(view);
                    }
                }
            }
        } else {
            Toast.makeText(activity, R.string.microfone_nao_disponivel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Record-toggle state for one dialog: recording mirrors the UI and flips after a successful
     * start or any stop, outputPath is the file the next start writes to, and lastAudio is the
     * audio saved at the latest stop.
     */
    private class AudioRecorderHelper implements View.OnClickListener {

        private String outputPath = null;
        private boolean recording = false;
        private MediaRecorder recorder = null;
        private ChecklistValorAudio lastAudio;
        private TextView statusText;
        private ImageButton recordButton;
        private String checklistValorId;

        /**
         * Saves the audio row and stores the id returned by the DAO back on the object.
         */
        ChecklistValorAudio saveAudio(String path, UUID checklistValorId) {
            ChecklistValorAudio audio = new ChecklistValorAudio();
            audio.setCaminho(path);
            audio.setIdChecklistValor(checklistValorId);
            audio.setId(new ChecklistValorAudioDao().salvar(audio));
            return audio;
        }

        /**
         * The recorder is stopped and the file closed before the path is saved as an audio.
         */
        void saveRecording() {
            stopRecording();
            lastAudio = saveAudio(outputPath,Funcoes.getValorUUID(checklistValorId));
        }

        /**
         * The argument is the state before the tap: true stops and saves, false starts.
         */
        void toggleRecording(boolean recording) {
            if (recording) {
                saveRecording();
            } else {
                startRecording();
            }
        }

        void startRecording() {
            /* Inicia o processo de gravação e deixa o microfone pronto para a gravação. */
            if (lastAudio != null) {
                File nextFile = Funcoes.criarArquivo(MediaType.MP4_AUDIO);
                if (nextFile == null) {
                    return;
                }
                outputPath = nextFile.getAbsolutePath();
            }
            // Source is set before the output format, and the format before the file and encoder,
            // all before prepare, which is the order MediaRecorder requires.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(outputPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // Failures here are logged to Crashlytics and the recorder is released.
            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                Crashlytics.logException(e);
                recorder.release();
                recorder = null;
            }
        }

        void stopRecording() {
            try {
                // stop throws a RuntimeException when no valid data was recorded, as after a very
                // short take; the exception is logged and the recorder is still released.
                recorder.stop();
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
            }
            recorder.release();
            recorder = null;
        }

        @Override
        public void onClick(View view) {
            // Each tap flips recording except when a start fails: then recorder is null and both
            // the UI and the flag stay as they were. For example, an idle tap with a working
            // microphone sets the stop label, the on button and recording to true; the next tap
            // saves, sets the start label and sets recording to false.
            if (view.getId() == R.id.ibtnGravacao) {
                toggleRecording(recording);
                if (!recording && recorder == null) {
                    return;
                }
                if (recording) {
                    statusText.setText(R.string.iniciar_gravacao);
                    recordButton.setBackgroundResource(R.drawable.botao_gravar_off);
                } else {
                    statusText.setText(R.string.parar_gravacao);
                    recordButton.setBackgroundResource(R.drawable.botao_gravar_on);
                }
                recording = !recording;
            }
        }

        ChecklistValorAudio getAudio() {
            return lastAudio;
        }

        MediaRecorder getRecorder() {
            return recorder;
        }

        boolean isRecording() {
            return recording;
        }

        void setRecordButton(ImageButton recordButton) {
            this.recordButton = recordButton;
        }

        void setChecklistValorId(String checklistValorId) {
            this.checklistValorId = checklistValorId;
        }

        void setOutputPath(String outputPath) {
            this.outputPath = outputPath;
        }

        void setStatusText(TextView statusText) {
            this.statusText = statusText;
        }
    }

}
