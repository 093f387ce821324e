package br.com.ixvetor.nr18.interfaces;

import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;

import retrofit2.Response;

public interface ApiInterface extends ITransferencia {

  void onProgress(int porcentagemConcluida, String mensagem);

  @Override
  void escreverStatus(TipoOperacao tipo, StatusOperacao status, String mensagem);

  void onResult(String upsert);

  void onError(Throwable t, Response t1);

}
