package br.com.ixvetor.nr18.interfaces;

import android.content.Context;

/**
 * Utilitário para obter o contexto Android de uma implementação de {@link ITransferencia}.
 */
public final class TransferenciaContext {

    public static Context asContext(ITransferencia transferencia) {
        // The Activity is returned as the Context; getContext() is never consulted.
        return transferencia.getActivity();
    }
}
