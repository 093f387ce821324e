/*
 * Exports one project's data to a server over an object-stream socket, one category at a time.
 * doInBackground adds the logged-in user and a token to the inherited parametros map, then runs
 * executarExportacao. That method walks the informacoes list in order, loads the records for each
 * step through DAOs or services, puts them in the shared objetos map under the step's key, and
 * calls enviar. enviar writes operacao, objetos and parametros as one ObjetoSocket and waits for a
 * single reply. When the export ends, whether it succeeded or failed, the finally block switches
 * operacao to DESCONECTAR and sends one last message that expects no reply.
 */
package br.com.ixvetor.socket;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.AutenticacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.ChecklistValorAnexo;
import br.com.ixvetor.nr18.bean.ChecklistValorAudio;
import br.com.ixvetor.nr18.bean.ChecklistValorImagem;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemImagem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemPdf;
import br.com.ixvetor.nr18.bean.TipoProjeto;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaDao;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoDao;
import br.com.ixvetor.nr18.dao.ChecklistValorAnexoDao;
import br.com.ixvetor.nr18.dao.ChecklistValorAudioDao;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.dao.ChecklistValorImagemDao;
import br.com.ixvetor.nr18.dao.InspecaoFotograficaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemImagemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemPdfDao;
import br.com.ixvetor.nr18.dao.TipoProjetoDao;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.onsafety.base.bean.BaseBean;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.socket.exception.OfflineException;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Exportacao extends Transferencia {
    /**
     * Built lazily on the first reply and reused for every later reply on the same socket. The
     * ObjectInputStream constructor reads the stream header, so building it once keeps the stream
     * in step with the server.
     */
    private ObjectInputStream reader;

    /**
     * Built lazily on the first send and reused. Each new ObjectOutputStream writes a fresh stream
     * header, so one instance must serve every request on the socket.
     */
    private ObjectOutputStream writer;

    /**
     * Setting EXPORTAR here is what sends doInBackground into its export branch.
     */
    public Exportacao(ITransferencia transferencia) {
        super(transferencia);
        this.operacao = TipoOperacao.EXPORTAR;
    }

    /**
     * Sends the current contents of objetos as one request and, unless the operation is a
     * disconnect, reads exactly one reply into statusAtual. It sends nothing when objetos is null
     * or empty and the operation is not a disconnect, or when the last known status is OFFLINE.
     */
    private void enviar() throws Exception {
        // A disconnect is sent even when objetos is null. The finally block of doInBackground
        // relies on this after it has cleared objetos.
        if (
            (objetos != null && !objetos.isEmpty()) ||
            TipoOperacao.DESCONECTAR.equals(operacao)) {
            // Once statusAtual is OFFLINE, every later call returns without writing, including the
            // final disconnect.
            if (StatusOperacao.OFFLINE.equals(statusAtual)) {
                return;
            }

            // The device id and timezone are added only when absent, so the first call fills them
            // and every later request reuses the same entries.
            if (!getParametros().containsKey("parametro_dispositivo_application_id")) {
                getParametros().put("parametro_dispositivo_application_id", Moblean.getIdDispositivo());
            }

            if (!getParametros().containsKey("parametro_timezone")) {
                getParametros().put("parametro_timezone", TimeZone.getDefault().getID());
            }

            ObjetoSocket requisicao = new ObjetoSocket();

            requisicao.setOperacao(operacao);
            requisicao.setObjetos(objetos);
            requisicao.setParametros(getParametros());

            Log.d("EXPORTACAO", "Escrevendo no socket operacao " + operacao.toString() + " com status " + statusAtual);

            if (writer == null) {
                writer = new ObjectOutputStream(socket.getOutputStream());
            }

            // reset clears the stream's table of already-written objects. Without it, the objetos
            // map, which is cleared and refilled between steps, would be written as a
            // back-reference to its first state. The stream would also keep every object it had
            // sent.
            writer.reset();

            Log.d("EXPORTACAO", "Iniciou envio exportacao");

            writer.writeObject(requisicao);

            Log.d("EXPORTACAO", "Enviou exportacao");

            // Flushing pushes the whole request to the server before this thread blocks on the
            // read below.
            writer.flush();

            // A disconnect is fire-and-forget, and no reply is read for it.
            if (TipoOperacao.DESCONECTAR.equals(operacao)) {
                Log.d("EXPORTACAO", "DESCONECTOU");
                return;
            }

            if (reader == null) {
                reader = new ObjectInputStream(socket.getInputStream());
            }

            Log.d("EXPORTACAO", "Iniciou recebimento de resposta exportacao");

            // Blocks until the server answers. Reading one reply per request keeps requests and
            // replies paired on the stream.
            ObjetoSocket resposta = (ObjetoSocket) reader.readObject();

            Log.d("EXPORTACAO", "Recebeu resposta exportacao status " + resposta.getStatusOperacao().toString());

            // The stored status is read by the OFFLINE check on the next call and by
            // doInBackground.
            statusAtual = resposta.getStatusOperacao();

            // SUCCESSO and EXECUTANDO let the export continue and remember the server's message.
            // Every other status, FALHA included, throws with the server's message, which stops
            // the remaining steps.
            switch (statusAtual) {
                case SUCESSO:
                case EXECUTANDO:
                    mensagemSucesso = resposta.getMsgRetorno();
                    break;
                case FALHA:
                    throw new Exception(resposta.getMsgRetorno());
                default:
                    throw new Exception(resposta.getMsgRetorno());
            }
        }
    }

    /**
     * Exporta os dados do projeto para o servidor
     *
     * @throws Exception
     */
    private void executarExportacao() throws Exception {
        try {
            getSocket();

            // When the caller already supplied objetos, that map is sent as a single request and
            // the per-category loop is skipped.
            if (objetos != null) {
                enviar();
                return;
            }

            // A single map is reused by every step and cleared at the start of each one.
            objetos = new LinkedHashMap<>();

            // Missing parameter keys give null ids, and null is passed as-is to the DAO queries
            // below.
            UUID idObra = getParametros().get("parametro_id_projeto") != null ? (UUID) getParametros().get("parametro_id_projeto") : null;
            UUID idRota = getParametros().get("parametro_id_rota") != null ? (UUID) getParametros().get("parametro_id_rota") : null;

            // Preenchido ao exportar os itens da inspecao fotografica, usado depois para gerar o relatorio
            UUID idInspecaoFotografica = null;

            // Each string is one step, and steps run in list order. Order matters: the
            // photo-inspection report step only sends something when the photo-inspection items
            // step ran earlier in the same list and set idInspecaoFotografica.
            for (String informacao : informacoes) {
                // Clearing makes each request carry only the current step's key.
                objetos.clear();
                // An unrecognised string leaves tipo at -1. That matches no case below, so the
                // step is silently skipped.
                int tipo = -1;
                switch (informacao) {
                    case "tipo_informacao_projeto_novo":
                        tipo = 0;
                        break;
                    case "tipo_informacao_obra":
                        tipo = 1;
                        break;
                    case "tipo_informacao_setor":
                        tipo = 2;
                        break;
                    case "tipo_informacao_setor_grupo":
                        tipo = 3;
                        break;
                    case "tipo_informacao_checklist_valor":
                        tipo = 4;
                        break;
                    case "tipo_informacao_checklist_valor_imagem":
                        tipo = 5;
                        break;
                    case "tipo_informacao_checklist_valor_audio":
                        tipo = 6;
                        break;
                    case "tipo_informacao_checklist_valor_anexo":
                        tipo = 7;
                        break;
                    case "tipo_informacao_checklist_historico":
                        tipo = 8;
                        break;
                    case "tipo_informacao_rota_seguranca":
                        tipo = 9;
                        break;
                    case "tipo_informacao_rota_seguranca_item":
                        tipo = 10;
                        break;
                    case "tipo_informacao_rota_seguranca_item_imagem":
                        tipo = 11;
                        break;
                    case "tipo_informacao_rota_seguranca_item_pdf":
                        tipo = 12;
                        break;
                    case "tipo_informacao_gerar_relatorio_checklist":
                        tipo = 13;
                        break;
                    case "tipo_informacao_gerar_relatorio_inspecao_visual":
                        tipo = 14;
                        break;
                    case "tipo_informacao_gerar_relatorio_inspecao_fotografica":
                        tipo = 15;
                        break;
                    case "tipo_informacao_avaliacao_usuario":
                        tipo = 16;
                        break;
                    case "tipo_informacao_inspecao_fotografica":
                        tipo = 17;
                        break;
                    case "tipo_informacao_inspecao_fotografica_item":
                        tipo = 18;
                        break;
                }

                switch (tipo) {
                    // The new project is sent with two positional extras: the model project id and
                    // the project type id. An empty string takes the place of either one when the
                    // type or its model id is missing, so the list always holds three entries.
                    case 0:
                        Obra obra = new ObraDao().localizarPorId(idObra);
                        ArrayList<Serializable> objetosExportacao = new ArrayList<>();

                        TipoProjeto tipoObra = new TipoProjetoDao().localizarPorId(obra.getIdTipoObra());

                        objetosExportacao.add(obra);
                        objetosExportacao.add(tipoObra != null && tipoObra.getIdProjetoModelo() != null ? tipoObra.getIdProjetoModelo() : "");
                        objetosExportacao.add(tipoObra != null ? tipoObra.getId() : "");

                        objetos.put(informacao, objetosExportacao);

                        publishProgress("Enviando projeto novo...");
                        enviar();
                        break;
                    // An existing project is sent as a one-element list.
                    case 1:
                        obra = new ObraDao().localizarPorId(idObra);
                        ArrayList<Obra> objetosObra = new ArrayList<>();
                        objetosObra.add(obra);

                        objetos.put(informacao, objetosObra);

                        publishProgress("Enviando projeto...");
                        enviar();
                        break;
                    // All sectors of the project go in a single request; the grouping step below
                    // works the same way.
                    case 2:
                        List<? extends BaseBean> setores = new SetorService().listarPorIdProjeto(idObra);
                        objetos.put(informacao, setores);

                        publishProgress("Enviando setores: " + setores.size());

                        enviar();
                        break;
                    case 3:
                        List<?> setorGrupos = new SetorGrupoService().listarPorIdProjeto(idObra);
                        objetos.put(informacao, setorGrupos);

                        publishProgress("Enviando grupos: " + setorGrupos.size());

                        enviar();
                        break;
                    // Checklist values of the latest history are sent in pages of 1000. An empty
                    // list aborts the whole export with an exception.
                    case 4:
                        publishProgress("Iniciou listagem dos itens");

                        ChecklistHistoricoService checklistHistoricoService = new ChecklistHistoricoService();

                        ChecklistHistorico historico = checklistHistoricoService.localizarUltimoHistorico(idObra);

                        List<?> checklistValores = new ChecklistValorDao().listarParaExportacao(historico);

                        publishProgress("Finalizou listagem dos itens");

                        if (checklistValores.isEmpty()) {
                            throw new RuntimeException("Nenhum checklist para exportar.");
                        }

                        int itensEnviados = 0;
                        int pagina = 0;
                        int tamanhoPagina = 1000;

                        // The page count is the size divided by 1000, rounded up. For example,
                        // 2500 values give ceil(2.5) = 3 pages: [0,1000), [1000,2000) and
                        // [2000,2500).
                        while (pagina < Math.ceil(checklistValores.size() / (double) tamanhoPagina)) {
                            int fim = (pagina + 1) * tamanhoPagina;
                            // Only the last page can be short, so fim is clamped to the list size
                            // there.
                            fim = fim >= checklistValores.size() ? checklistValores.size() : fim;
                            List<?> sublist = checklistValores.subList(pagina * tamanhoPagina, fim);
                            // The subList view is copied into its own ArrayList so that only this
                            // page is serialized as a standalone list.
                            objetos.put(informacao, new ArrayList<>(sublist));
                            itensEnviados += objetos.get(informacao).size();
                            publishProgress("Enviando itens: " + itensEnviados + " de " + checklistValores.size());
                            enviar();
                            pagina++;
                        }

                        // The history is marked exported only after every page is sent. A failure
                        // on any page throws before this point and leaves it unmarked.
                        historico.setExportado(true);

                        checklistHistoricoService.salvar(historico);
                        break;
                    // Images are sent one per request. subList(i, i + 1) gives a one-element list,
                    // and the progress text shows the size of its byte array. Audio, attachments
                    // and the later per-file steps use the same pattern.
                    case 5:
                        ChecklistValorImagemDao checklistValorImagemDao = new ChecklistValorImagemDao();

                        publishProgress("Preparando imagens para envio...");

                        List<ChecklistValorImagem> imagens = checklistValorImagemDao.listarParaExportacao(idObra);

                        for (int i = 0; i < imagens.size(); i++) {
                            objetos.put(informacao, new ArrayList<>(imagens.subList(i, i + 1)));
                            String legivel = Funcoes.tamanhoUnidadeLegivel(imagens.get(i).getImagem().length);
                            publishProgress("Enviando imagens: " + (i + 1) + " de " + imagens.size() + " [" + legivel + "]");
                            enviar();
                        }
                        break;
                    case 6:
                        ChecklistValorAudioDao checklistValorAudioDao = new ChecklistValorAudioDao();

                        publishProgress("Preparando audios para envio...");

                        List<ChecklistValorAudio> audios = checklistValorAudioDao.listarParaExportacao(idObra);

                        for (int i = 0; i < audios.size(); i++) {
                            objetos.put(informacao, new ArrayList<>(audios.subList(i, i + 1)));
                            String legivel = Funcoes.tamanhoUnidadeLegivel(audios.get(i).getAudio().length);
                            publishProgress("Enviando Audios: " + (i + 1) + " de " + audios.size() + " [" + legivel + "]");
                            enviar();
                        }
                        break;
                    case 7:
                        ChecklistValorAnexoDao checklistValorAnexoDao = new ChecklistValorAnexoDao();

                        publishProgress("Preparando anexos para envio...");

                        List<ChecklistValorAnexo> anexos = checklistValorAnexoDao.listarParaExportacao(idObra);

                        for (int i = 0; i < anexos.size(); i++) {
                            objetos.put(informacao, new ArrayList<>(anexos.subList(i, i + 1)));
                            String tamanho = Funcoes.tamanhoUnidadeLegivel(anexos.get(i).getArquivo().length);
                            publishProgress("Enviando anexos: " + (i + 1) + " de " + anexos.size() + " [" + tamanho + "]");
                            enviar();
                        }
                        break;
                    // Sends the history awaiting export. The executor signature is a field of the
                    // history object, so it travels with it. Encarregado signatures follow in a
                    // second request under their own key. When there is no history, the step is
                    // skipped.
                    case 8:
                        ChecklistHistoricoDao checklistHistoricoDao = new ChecklistHistoricoDao();

                        publishProgress("Preparando assinatura para envio...");

                        ChecklistHistorico objeto = checklistHistoricoDao.localizarParaExportacao(idObra);

                        if (objeto == null) {
                            break;
                        }

                        List<ChecklistHistorico> objetosHistorico = new ArrayList<>();
                        objetosHistorico.add(objeto);

                        List<ChecklistHistoricoAssinaturaEncarregado> assinaturas = new ChecklistHistoricoAssinaturaDao().listarPorIdChecklistHistorico(objeto.getId());

                        if (assinaturas.isEmpty() && objeto.getArquivoAssinaturaExecutor() == null) {
                            publishProgress("Enviando histórico sem assinatura...");
                        }

                        // These loops only publish progress text. The signature data is sent by
                        // the enviar calls below.
                        if (!assinaturas.isEmpty()) {
                            for (ChecklistHistoricoAssinaturaEncarregado assinaturaEncarregado : assinaturas) {
                                publishProgress("Enviando assinatura(s) do(s) encarregado(s)... [" + Funcoes.tamanhoUnidadeLegivel(assinaturaEncarregado.getImagem().length) + "]");
                            }
                        }

                        if (objeto.getArquivoAssinaturaExecutor() != null) {
                            publishProgress("Enviando assinatura do executor... [" + Funcoes.tamanhoUnidadeLegivel(objeto.getArquivoAssinaturaExecutor().length) + "]");
                        }

                        publishProgress("Enviando históricos: " + objetosHistorico.size());
                        objetos.put(informacao, objetosHistorico);

                        enviar();

                        if (!assinaturas.isEmpty()) {
                            // The history key is removed so that the second request carries only
                            // the signatures.
                            objetos.remove(informacao);
                            objetos.put("tipo_informacao_checklist_historico_assinatura_encarregados", assinaturas);
                            enviar();
                        }

                        // The fill date is set and saved locally only after the sends succeed,
                        // because any failure throws before this line.
                        objeto.setDataHoraPreenchimento(new Date());

                        new ChecklistHistoricoService().salvar(objeto);

                        break;
                    case 9:
                        // Visual inspections and their items are listed without a project id, so
                        // these steps send whatever those DAOs return for export.
                        List<?> inspecoes = new RotaSegurancaDao().listarParaExportacao();
                        objetos.put(informacao, inspecoes);

                        publishProgress("Enviando inspeções visuais: " + inspecoes.size());

                        enviar();
                        break;
                    case 10:
                        List<?> itens = new RotaSegurancaItemDao().listarParaExportacao();
                        objetos.put(informacao, itens);

                        publishProgress("Enviando itens da inspeção visual: " + itens.size());

                        enviar();
                        break;
                    // Each route image is sent even when its file is null. Only the progress
                    // message is skipped in that case.
                    case 11:
                        List<RotaSegurancaItemImagem> imagensRota = new RotaSegurancaItemImagemDao().listarParaExportacao();
                        for (int i = 0; i < imagensRota.size(); i++) {
                            objetos.put(informacao, new ArrayList<>(imagensRota.subList(i, i + 1)));

                            if (imagensRota.get(i).getArquivo() != null) {
                                String tamanho = Funcoes.tamanhoUnidadeLegivel(imagensRota.get(i).getArquivo().length);
                                publishProgress("Enviando imagens da inspeção visual: " + (i + 1) + " de " + imagensRota.size() + " [" + tamanho + "]");
                            }

                            enviar();
                        }
                        break;
                    case 12:
                        List<RotaSegurancaItemPdf> pdfs = new RotaSegurancaItemPdfDao().listarParaExportacao();

                        for (int i = 0; i < pdfs.size(); i++) {
                            objetos.put(informacao, new ArrayList<>(pdfs.subList(i, i + 1)));
                            String tamanho = Funcoes.tamanhoUnidadeLegivel(pdfs.get(i).getArquivo().length);
                            publishProgress("Enviando anexos da inspeção visual: " + (i + 1) + " de " + pdfs.size() + " [" + tamanho + "]");
                            enviar();
                        }
                        break;
                    // Asks the server to generate the checklist report by sending just the history
                    // id. The step is skipped when no history is found.
                    case 13:
                        ChecklistHistorico historicoRelatorio = new ChecklistHistoricoDao().localizarParaExportacao(idObra);

                        if (historicoRelatorio == null) {
                            break;
                        }

                        List<Serializable> objetoRelatorio = new ArrayList<>();
                        objetoRelatorio.add(historicoRelatorio.getId());

                        objetos.put(informacao, objetoRelatorio);

                        publishProgress("Enviando informação para o envio de relatório");

                        enviar();
                        break;
                    // The visual-inspection report request carries only the project id.
                    case 14:
                        List<Serializable> objetoRelatorioVisual = new ArrayList<>();
                        objetoRelatorioVisual.add(idObra);

                        objetos.put(informacao, objetoRelatorioVisual);

                        publishProgress("Enviando informação para o envio de relatório");

                        enviar();
                        break;
                    // This step needs the id set by the photo-inspection items step earlier in the
                    // same run. Without it, nothing is sent.
                    case 15:
                        if (idInspecaoFotografica == null) {
                            break;
                        }

                        List<Serializable> objetoRelatorioFotografico = new ArrayList<>();
                        objetoRelatorioFotografico.add(idInspecaoFotografica);

                        objetos.put(informacao, objetoRelatorioFotografico);

                        publishProgress("Enviando informação para o envio de relatório");

                        enviar();
                        break;
                    case 16:
                        publishProgress("Enviando feedback");

                        // The key maps to null, but enviar tests only that the map is non-empty,
                        // so this request is still sent with the key and the parameters.
                        objetos.put(informacao, null);

                        enviar();
                        break;
                    // Follows the same pattern as the checklist history step: the inspection
                    // first, then encarregado signatures in a separate request, then a local save.
                    case 17:
                        List<InspecaoFotografica> inspecoesFotograficas = new ArrayList<>();
                        InspecaoFotografica inspecaoFotografica = new InspecaoFotograficaDao().localizarParaExportacao(idObra);
                        InspecaoFotograficaDao inspecaoFotograficaDao = new InspecaoFotograficaDao();

                        publishProgress("Preparando assinatura para envio...");

                        // When no inspection is found, the step ends here, after the preparation
                        // message has already been shown.
                        if (inspecaoFotografica == null) {
                            break;
                        }

                        inspecoesFotograficas.add(inspecaoFotografica);

                        List<InspecaoFotograficaAssinaturaEncarregado> assinaturasEncarregado = new InspecaoFotograficaAssinaturaEncarregadoDao().listarPorIdInspecaoFotografica(inspecaoFotografica.getId());

                        if (assinaturasEncarregado.isEmpty() && inspecaoFotografica.getArquivoAssinaturaExecutor() == null) {
                            publishProgress("Enviando histórico sem assinatura...");
                        }

                        if (!assinaturasEncarregado.isEmpty()) {
                            for (InspecaoFotograficaAssinaturaEncarregado assinaturaEncarregado : assinaturasEncarregado) {
                                publishProgress("Enviando assinatura(s) do(s) encarregado(s)... [" + Funcoes.tamanhoUnidadeLegivel(assinaturaEncarregado.getImagem().length) + "]");
                            }
                        }

                        if (inspecaoFotografica.getArquivoAssinaturaExecutor() != null) {
                            publishProgress("Enviando assinatura do executor... [" + Funcoes.tamanhoUnidadeLegivel(inspecaoFotografica.getArquivoAssinaturaExecutor().length) + "]");
                        }

                        publishProgress("Enviando inspeções: " + inspecoesFotograficas.size());
                        objetos.put(informacao, inspecoesFotograficas);

                        publishProgress("Enviando inspeção fotográfica");
                        enviar();

                        if (!assinaturasEncarregado.isEmpty()) {
                            objetos.remove(informacao);
                            objetos.put("tipo_informacao_inspecao_fotografica_assinatura_encarregados", assinaturasEncarregado);
                            enviar();
                        }

                        // The last-change date is updated and saved only after both sends succeed.
                        inspecaoFotografica.setDataUltimaAlteracao(new Date());

                        inspecaoFotograficaDao.salvar(inspecaoFotografica);

                        break;
                    // Finds the project's photo inspection, keeps its id for the report step, and
                    // sends its items one per request.
                    case 18:
                        InspecaoFotograficaItemDao inspecaoFotograficaItemDao = new InspecaoFotograficaItemDao();

                        BaseBean inspecaoFotograficaBean = new InspecaoFotograficaDao().localizarPorIdProjeto(idObra);

                        idInspecaoFotografica = inspecaoFotograficaBean.getId();

                        publishProgress("Preparando itens da inspeção fotográfica para envio...");

                        List<InspecaoFotograficaItem> itensFotografica = inspecaoFotograficaItemDao.listarParaExportacao(inspecaoFotograficaBean.getId());

                        for (int i = 0; i < itensFotografica.size(); i++) {
                            objetos.put(informacao, new ArrayList<>(itensFotografica.subList(i, i + 1)));
                            String tamanho = Funcoes.tamanhoUnidadeLegivel(itensFotografica.get(i).getArquivo().length);
                            publishProgress("Enviando itens da inspeção fotográfica: " + (i + 1) + " de " + itensFotografica.size() + " [" + tamanho + "]");
                            enviar();
                        }

                        break;
                }
            }
        } catch (OfflineException e) {
            throw e;
        } catch (Exception e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    @Override
    protected String doInBackground(ObjetoSocket... params) {
        switch (operacao) {
            case EXPORTAR:
                try {
                    // Parameters are created when the caller gave none, so the entries below and
                    // in enviar have a map to go into.
                    if (parametros == null) {
                        parametros = new LinkedHashMap<>();
                    }

                    if (!parametros.containsKey("parametro_usuario_logado")) {
                        parametros.put("parametro_usuario_logado", Moblean.getUsuarioLogado());
                    }

                    // When the caller supplied no token, it is refreshed and then read from
                    // default shared preferences. A missing preference yields an empty string.
                    if (!parametros.containsKey("parametro_token")) {
                        AutenticacaoActivity.refreshToken();

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

                        parametros.put("parametro_token", pref.getString("token", ""));
                    }

                    executarExportacao();

                    // This overrides an EXECUTANDO status left by the last reply.
                    statusAtual = StatusOperacao.SUCESSO;

                    // The server's last success message is preferred over the default text.
                    return mensagemSucesso != null ? mensagemSucesso : "Exportação realizada com sucesso!";
                } catch (OfflineException e) {
                    statusAtual = StatusOperacao.OFFLINE;

                    return "Você está offline. Verifique sua conexão...";
                } catch (Exception e) {
                    statusAtual = StatusOperacao.FALHA;

                    // Exceptions with no message fall back to toString, so the user never receives
                    // a null result.
                    return e.getMessage() != null ? e.getMessage() : e.toString();
                } finally {
                    informacoes = null;
                    objetos = null;
                    operacao = TipoOperacao.DESCONECTAR;

                    try {
                        enviar();
                    } catch (Exception e) {
                        // A failure to disconnect is logged only and does not change the message
                        // already chosen.
                        Crashlytics.logException(e);
                    }
                }
        }

        // Reached only for operations other than EXPORTAR, because the export branch always
        // returns from inside its try.
        super.doInBackground(params);

        return null;
    }
}
