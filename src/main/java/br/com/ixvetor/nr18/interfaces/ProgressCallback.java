package br.com.ixvetor.nr18.interfaces;

/**
 * Callback utilizado para notificar o progresso de operações.
 */
public interface ProgressCallback {

    /**
     * Notifica o progresso atual da operação.
     *
     * @param percentual O progresso atual.
     */
    void onProgressUpdate(int percentual);

}
