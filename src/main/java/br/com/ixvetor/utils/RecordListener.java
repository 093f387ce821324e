/*
 * Records microphone audio for a checklist item. A shared click listener toggles between starting
 * a MediaRecorder and stopping it. After stopping, it saves the file path as a ChecklistValorAudio
 * through its DAO. The button, label, file name and item id must be set through the setters before
 * the first click, because recording and saving read them. The button is tinted red while
 * recording and light gray otherwise.
 */
package br.com.ixvetor.utils;

import android.graphics.Color;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;


import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.ChecklistValorAudio;
import br.com.ixvetor.nr18.dao.ChecklistValorAudioDao;

import java.io.IOException;
import java.util.UUID;

public class RecordListener {
    /**
     * Set after each finished recording; getChecklistValorAudio returns null until then.
     */
    private ChecklistValorAudio checklistValorAudio;
    private ImageButton btnIniciarGravacao;
    private TextView txtGravacao;

    private String idItemChecklist;
    private String nomeArquivo = null;
    private boolean gravando = false;
    private MediaRecorder mediaRecorder = null;

    /**
     * Starts or stops depending on gravando. If starting failed, mediaRecorder is null and
     * gravando stays false, so the label is unchanged. Otherwise the label switches to the next
     * action before gravando flips.
     */
    public View.OnClickListener btnIniciarGravacao_clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleRecording(gravando);
                    if (!gravando && mediaRecorder == null)
                        return;
                    if (gravando)
                        txtGravacao.setText(R.string.iniciar_gravacao);
                    else
                        txtGravacao.setText(R.string.parar_gravacao);
                    gravando = !gravando;
                }
            };

    private ChecklistValorAudio saveChecklistValorAudio(String filePath, UUID idChecklistValor) {
        ChecklistValorAudio cva = new ChecklistValorAudio();

        cva.setCaminho(filePath);
        cva.setIdChecklistValor(idChecklistValor);
        cva.setId(new ChecklistValorAudioDao().salvar(cva));

        return cva;
    }

    /**
     * Stopping comes before saving, so the file is closed before its path is stored. The item id
     * is converted to a UUID for the link.
     */
    private void finishRecording() {
        stopRecording();
        checklistValorAudio = saveChecklistValorAudio(nomeArquivo, Funcoes.getValorUUID(idItemChecklist));
    }

    private void toggleRecording(boolean gravando) {
        if (gravando)
            finishRecording();
        else
            startRecording();
    }

    private void startRecording() {
        btnIniciarGravacao.setColorFilter(Color.argb(250, 250, 0, 0));
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs this order: source, then format, then output file and encoder, then
        // prepare and start. Calls out of order throw IllegalStateException.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(nomeArquivo);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mediaRecorder.prepare();
        } catch (IOException ex) {
            Crashlytics.logException(ex);
            mediaRecorder.release();
            mediaRecorder = null;
            btnIniciarGravacao.setColorFilter(ContextCompat.getColor(btnIniciarGravacao.getContext(), R.color.cinza_claro));
            return;
        }
        mediaRecorder.start();
    }

    /**
     * Expects an active recorder. stop throws a RuntimeException when no valid data was recorded,
     * for example when stopped right after start; the error is logged and the recorder is still
     * released. Called directly, this method leaves gravando unchanged and saves nothing.
     */
    public void stopRecording() {
        // resolve the color resource to an actual color value
        btnIniciarGravacao.setColorFilter(ContextCompat.getColor(btnIniciarGravacao.getContext(), R.color.cinza_claro));
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
        }
        mediaRecorder.release();
        mediaRecorder = null;
    }

    public ChecklistValorAudio getChecklistValorAudio() {
        return checklistValorAudio;
    }

    public MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }

    public boolean isGravando() {
        return gravando;
    }

    public void setBtnIniciarGravacao(ImageButton btnIniciarGravacao) {
        this.btnIniciarGravacao = btnIniciarGravacao;
    }

    public void setIdItemChecklist(String idItemChecklist) {
        this.idItemChecklist = idItemChecklist;
    }

    public void setNomeArquivo(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }

    public void setTxtGravacao(TextView txtGravacao) {
        this.txtGravacao = txtGravacao;
    }
}
