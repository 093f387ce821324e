/*
 * Extends ITransferencia with default progress, result and error callbacks that pass the instance
 * itself to ApiResultDispatcher; implementers must supply escreverStatus, redeclared here as
 * abstract.
 */
package br.com.ixvetor.nr18.interfaces;

import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;

import retrofit2.Response;

public interface ApiInterface extends ITransferencia {

  default void onProgress(int porcentagemConcluida, String mensagem) {
    ApiResultDispatcher.handleProgress(this, porcentagemConcluida, mensagem);
  }

  @Override
  void escreverStatus(TipoOperacao tipo, StatusOperacao status, String mensagem);

  default void onResult(String upsert) {
    ApiResultDispatcher.logResponseBody(this, upsert);
  }

  default void onError(Throwable t, Response response) {
    ApiResultDispatcher.handleResponseOrError(this, t, response);
  }

}
