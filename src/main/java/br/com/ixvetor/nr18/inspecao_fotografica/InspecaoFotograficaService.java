/*
 * Uploads the pending signature images of one photographic inspection of a project and replaces
 * each local path with the path the server returns. exportar loads the inspection and its foreman
 * signatures from the two DAOs. It then uploads each foreman signature in turn, and finally the
 * executor's signature stored on the inspection itself. Every upload is a blocking execute call,
 * so Android requires exportar to run off the main thread. An item whose path already starts with
 * "http" counts as sent and is skipped, so a repeated export sends only what is still local.
 */
package br.com.ixvetor.nr18.inspecao_fotografica;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.nr18.dao.InspecaoFotograficaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class InspecaoFotograficaService {

  /**
   * The two DAOs are used in turn: the inspection DAO finds and later saves the inspection, and
   * this one lists and saves its foreman signatures.
   */
  private InspecaoFotograficaAssinaturaEncarregadoDao dao = new InspecaoFotograficaAssinaturaEncarregadoDao();

  private InspecaoFotograficaDao daoInspecaoFotografica = new InspecaoFotograficaDao();

  /**
   * Returns early with a message when there is no inspection. It also returns early when there are
   * no signatures and the caller is not an ExportacaoActivity; for that activity the loop is
   * simply empty and the executor upload still runs.
   */
  public void exportar(UUID idProjeto, final ITransferencia transferencia) {


    InspecaoFotografica inspecaoFotografica = null;
    List<InspecaoFotograficaAssinaturaEncarregado> assinaturas = null;
    try {
      inspecaoFotografica = daoInspecaoFotografica.localizarParaExportacao(idProjeto);
      if (inspecaoFotografica == null) {
        Funcoes.mostrarMensagem(transferencia.getActivity(), "Nenhuma inspeção para exportar");
        return;
      }
      assinaturas =
          dao.listarPorIdInspecaoFotografica(inspecaoFotografica.getId());
      if (assinaturas.isEmpty() && !(transferencia instanceof ExportacaoActivity)) {
        Funcoes.mostrarMensagem(transferencia.getActivity(), "Nenhuma assinatura para exportar");
        return;
      }
    } catch (Exception e) {
      // A failure while reading local data shows the error, removes the export notification and
      // stops before anything is sent.
      BaseAPI.handleOnFailure(transferencia.getActivity(), e);
      Funcoes.cancelarNotificacao(transferencia.getActivity(), TipoNotificacao.EXPORTACAO_ASSINATURAS_INSPECAO_FOTOGRAFICA);
      return;
    }

    // The count shown is every signature listed, including deleted or already sent ones that the
    // loop below skips.
    transferencia.escreverStatus(TipoOperacao.EXPORTAR,
        StatusOperacao.EXECUTANDO, String.format(
            "Enviando Assinaturas da Inspecao Fotografica: %s", assinaturas.size()));

    Log.i(Moblean.PACOTE_MOBLEAN, "InspecaoFotograficaAssinaturas: Iniciou exportacao registros: "
        + assinaturas.size());
    mostrarNotificacao(transferencia.getActivity(), "Enviando Assinaturas", false);

    InspecaoFotograficaApi apiImagem = BaseAPI.getClient().create(InspecaoFotograficaApi.class);

    MultipartBody.Part body = null;

    for (InspecaoFotograficaAssinaturaEncarregado assinatura : assinaturas) {
      // Only signatures not marked as deleted and whose path is still local are uploaded; a path
      // starting with "http" was already replaced by a previous export.
      if (assinatura.getExcluidoEm() == null && !assinatura.getCaminhoAssinatura().startsWith("http")) {
        // The local path becomes the file name of the "arquivo" part, and the getImagem content
        // becomes its body.
        body =
            MultipartBody.Part.createFormData("arquivo", assinatura.getCaminhoAssinatura(),
                RequestBody.create(MediaType.parse("image/*"), assinatura.getImagem()));
        Call<ArquivoDTO> call =
            apiImagem.uploadAssinatura(inspecaoFotografica.getIdProjeto(), inspecaoFotografica.getId(), body);
        Response<ArquivoDTO> responseAssinaturaEncarregado;
        try {
          // execute blocks until the response arrives. A non-2xx status is turned into an
          // exception carrying the error body, so it reaches the same catch as network failures.
          responseAssinaturaEncarregado = call.execute();
          if (!responseAssinaturaEncarregado.isSuccessful()) {
            throw new Exception(responseAssinaturaEncarregado.errorBody().string());
          }
          // Saving the server path is what marks this signature as sent for later exports.
          assinatura.setCaminhoAssinatura(responseAssinaturaEncarregado.body().getCaminho());
          dao.salvar(assinatura);
          Log.d(Moblean.PACOTE_MOBLEAN, String.format(
              "exportar: concluída exportação da assinatura do encarregado %s", assinatura.getIdEncarregado()));
        } catch (Exception e) {
          // A failure is reported and the notification removed, but the loop goes on with the next
          // signature and the executor upload still runs.
          Log.e(Moblean.PACOTE_MOBLEAN, String.format(
              "Erro ao enviar assinatura do encarregado %s", assinatura.getIdEncarregado()));
          BaseAPI.handleOnFailure(transferencia.getActivity(), e);
          Funcoes.cancelarNotificacao(transferencia.getActivity(), TipoNotificacao.EXPORTACAO_ASSINATURAS_INSPECAO_FOTOGRAFICA);
        }
      }
    }

    // The executor's signature goes to the same endpoint; on success the inspection is saved with
    // the returned path, which marks it as sent.
    if (!inspecaoFotografica.getCaminhoAssinaturaExecutor().startsWith("http")) {
      body = MultipartBody.Part.createFormData("arquivo", inspecaoFotografica.getCaminhoAssinaturaExecutor(),
          RequestBody.create(MediaType.parse("image/*"), inspecaoFotografica.getArquivoAssinaturaExecutor()));
      Call<ArquivoDTO> call = apiImagem.uploadAssinatura(inspecaoFotografica.getIdProjeto(),
          inspecaoFotografica.getId(), body);
      Response<ArquivoDTO> responseImagemAssinaturaExecutor;
      try {
        responseImagemAssinaturaExecutor = call.execute();
        if (!responseImagemAssinaturaExecutor.isSuccessful()) {
          throw new Exception(responseImagemAssinaturaExecutor.errorBody().string());
        }
        inspecaoFotografica.setCaminhoAssinaturaExecutor(
            responseImagemAssinaturaExecutor.body().getCaminho());
        daoInspecaoFotografica.salvar(inspecaoFotografica);
        Log.d(Moblean.PACOTE_MOBLEAN, "exportar: concluída exportação da assinatura do executor");
      } catch (Exception e) {
        Log.e(Moblean.PACOTE_MOBLEAN, "Erro ao enviar assinatura do executor");
        BaseAPI.handleOnFailure(transferencia.getActivity(), e);
        Funcoes.cancelarNotificacao(transferencia.getActivity(), TipoNotificacao.EXPORTACAO_ASSINATURAS_INSPECAO_FOTOGRAFICA);
      }
    }
  }

  /**
   * Shows the export notification under the fixed title; onGoing and the value 100 are passed
   * unchanged to Funcoes.mostrarNotificacaoExportacao.
   */
  private void mostrarNotificacao(Activity activity, String mensagem, boolean onGoing) {
    Funcoes.mostrarNotificacaoExportacao(activity, R.string.notificacoes_atualizacao_id,
        "Exportando Assinaturas da Inspecao Fotografica", mensagem, onGoing, 100);
  }
}
