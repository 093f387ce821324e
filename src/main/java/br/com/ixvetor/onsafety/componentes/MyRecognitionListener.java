/*
 * Writes partial speech-recognition results into an EditText and shows a Portuguese message for
 * each known recognizer error. The text already in the field when the listener is built is kept as
 * a prefix. Each partial result replaces everything after that prefix with the newest first
 * hypothesis. Final results do not write text; the field keeps what the last partial result put
 * there.
 */
package br.com.ixvetor.onsafety.componentes;

import android.app.Activity;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;

public class MyRecognitionListener implements RecognitionListener {

    private Activity activity;
    private EditText editText;
    /**
     * Length of the kept prefix; it can only shrink, when the user deletes text during
     * recognition.
     */
    private Integer initialLength;

    public MyRecognitionListener(Activity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
        // Captured once, so text typed after construction but past the prefix is overwritten by
        // the next partial result.
        this.initialLength = editText.getText().length();
        editText.requestFocus();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        // Codes not listed here show no message.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                Funcoes.mostrarMensagem(activity, "Erro de gravação de áudio.");
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                Funcoes.mostrarMensagem(activity, "Outros erros do lado do cliente.");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                Funcoes.mostrarMensagem(activity, "Permissões insuficientes");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                Funcoes.mostrarMensagem(activity, "Outros erros relacionados à rede.");
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                Funcoes.mostrarMensagem(activity, "A operação da rede expirou.");
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                Funcoes.mostrarMensagem(activity, "Nenhum resultado de reconhecimento corresponde.");
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                Funcoes.mostrarMensagem(activity, "Serviço de reconhecimento ocupado.");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                Funcoes.mostrarMensagem(activity, "O servidor envia o estado do erro.");
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                Funcoes.mostrarMensagem(activity, "Nenhuma entrada de fala");
                break;
        }
    }

    @Override
    public void onResults(Bundle results) {
        // Final results are not read; the field is only refocused.
        editText.clearFocus();
        editText.requestFocus();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

        // Salvo o texto preenchido na tela e depois adiciono o resultado provisório no elemento
        String textoAtual = "";

        if(initialLength > 0) {
            // Clamping keeps substring inside the current text. Example: "abc" gives a prefix
            // length of 3; if the user trims it to "ab", the length becomes 2 and the prefix is
            // "ab".
            if(initialLength > editText.length()) {
                initialLength = editText.length();
            }
            textoAtual = editText.getText().toString().substring(0, initialLength);
        }

        ArrayList data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // A missing or empty hypothesis list leaves the field unchanged.
        if(data == null || data.isEmpty()) {
            return;
        }

        // Example: prefix "abc" and first hypothesis "olá mundo" give "abc olá mundo"; an empty
        // prefix gives just "olá mundo".
        String textoFinal = textoAtual + (textoAtual.isEmpty() ? "" : " ") + data.get(0);

        editText.setText(textoFinal);

        // Moves the cursor to the end so the growing text stays visible and editable from its
        // tail.
        editText.setSelection(editText.length());

    }

    @Override
    public void onEvent(int eventType, Bundle params) {


    }
}
