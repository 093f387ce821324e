/*
 * Contract for objects that expose their Activity and Context and receive status messages for each
 * operation type and status.
 */
package br.com.ixvetor.nr18.interfaces;

import android.app.Activity;
import android.content.Context;

import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;

public interface ITransferencia {

    Activity getActivity();
    Context getContext();
    void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String msg);

}
