/*
 * Runs an import from a server over a socket and stores the received records in the local
 * database. doInBackground adds the logged user and token to the parameters, then
 * executarImportacao calls getSocket() and enviar. enviar serializes one ObjetoSocket request and
 * reads replies until a final status arrives. Each reply's object map goes to gravarObjetosBanco,
 * which persists each list by its key. The fields informacoes, objetos, operacao, parametros,
 * statusAtual and socket come from Transferencia and are shared by these methods. The writer and
 * reader streams outlive a single enviar call, so the closing DESCONECTAR message reuses them.
 */
package br.com.ixvetor.socket;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.AutenticacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.RotaSeguranca;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemComentario;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemImagem;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.bean.TipoProjeto;
import br.com.ixvetor.nr18.bean.UsuarioProjeto;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaDao;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaExecutorDao;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoDao;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.dao.ClienteDao;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaAssinaturaExecutorDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemChecklistDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemComentarioDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemImagemDao;
import br.com.ixvetor.nr18.dao.TipoProjetoDao;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.empregador.EmpregadorService;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.onsafety.cbo.dao.OcupacaoDao;
import br.com.ixvetor.socket.exception.OfflineException;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Preferencias;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Importacao extends Transferencia {

    /**
     * Created once and kept because an ObjectOutputStream writes its stream header only on
     * construction. A second one on the same socket would send a header the peer's
     * ObjectInputStream does not expect mid-stream.
     */
    private ObjectOutputStream writer;
    /**
     * Created lazily after the first request is flushed, since the ObjectInputStream constructor
     * blocks until it reads the peer's stream header.
     */
    private ObjectInputStream reader;

    /**
     * Starting as IMPORTAR routes doInBackground into its import branch; its finally block later
     * switches the operation to DESCONECTAR.
     */
    public Importacao(ITransferencia transferencia) {
        super(transferencia);
        this.operacao = TipoOperacao.IMPORTAR;
    }

    /**
     * Keys are handled in the map's iteration order, and keys with no matching case are ignored. A
     * null map is skipped, but a key mapped to a null list throws at the size() call in the log
     * line, before any case runs. When a reply's obra list arrives, checklist values and history
     * already stored for those projects are deleted, including any saved from an earlier batch.
     */
    private void gravarObjetosBanco(Map<String, List<?>> objetos) {
        if (objetos == null) {
            return;
        }

        // The editor is only written in the rota_seguranca case; the other cases leave preferences
        // untouched.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> chaves = objetos.keySet();
        UUID idProjeto = null;
        // A project id parameter marks a single-project import; only the obra case reads it.
        if (getParametros().containsKey("parametro_id_projeto")) {
            idProjeto = (UUID) getParametros().get("parametro_id_projeto");
        }

        for (String chave : chaves) {
            Log.d(Moblean.PACOTE_MOBLEAN, chave + ": " + objetos.get(chave).size());
            switch (chave) {
                case "tipo_informacao_cliente":
                    publishProgress("Salvando clientes...");
                    List<Cliente> clientesAntigos = (List<Cliente>) objetos.get(chave);
                    EmpregadorService empregadorService = new EmpregadorService();
                    ClienteDao clienteDao = new ClienteDao();

                    // The received list is passed to excluirLista before its entries are saved,
                    // and each client is flagged exported before being written.
                    empregadorService.excluirLista(clientesAntigos);

                    for (Cliente cliente : clientesAntigos) {
                        cliente.setExported(true);
                        clienteDao.salvar(cliente);
                    }
                    break;
                case "tipo_informacao_checklist_valor":
                    List checklistValores = objetos.get(chave);
                    publishProgress("Salvando " + checklistValores.size() + " checklists valor...");

                    new ChecklistValorDao().inserirLote(checklistValores);
                    break;
                case "tipo_informacao_checklist_historico":
                    publishProgress("Salvando histórico...");
                    List<ChecklistHistorico> checklistHistoricos = (List<ChecklistHistorico>) objetos.get(chave);
                    ChecklistHistoricoService checklistHistoricoService = new ChecklistHistoricoService();
                    for (ChecklistHistorico checklistHistorico : checklistHistoricos) {
                        // History arriving from the server is stored as not exported. Signature
                        // pruning runs only after the whole list is saved.
                        checklistHistorico.setExportado(false);
                        checklistHistoricoService.salvar(checklistHistorico);
                    }

                    new ChecklistHistoricoAssinaturaDao().excluirNaoUtilizados();
                    new ChecklistHistoricoAssinaturaExecutorDao().excluirNaoUtilizados();
                    break;
                case "tipo_informacao_usuario_projeto":
                    final List<UsuarioProjeto> usuariosProjeto = (List<UsuarioProjeto>) objetos.get(chave);
                    publishProgress("Salvando " + usuariosProjeto.size() + " usuários de projeto...");
                    UsuarioProjetoDao usuarioProjetoDao = new UsuarioProjetoDao();
                    // Runs once, before the loop, so the deletion cannot remove rows this list
                    // saves.
                    usuarioProjetoDao.excluirExportadosDoUsuarioLogado();
                    for (final UsuarioProjeto usuarioProjeto : usuariosProjeto) {
                        usuarioProjetoDao.salvar(usuarioProjeto);
                    }
                    break;
                case "tipo_informacao_setor":
                    try {
                        List<Setor> setores = (List<Setor>) objetos.get(chave);
                        publishProgress("Salvando " + setores.size() + " setores...");
                        ConnectionSource connectionSource = BaseHelper.getInstance().getConnectionSource();
                        Dao<Setor, UUID> setorDao = DaoManager.createDao(connectionSource, Setor.class);

                        for (Setor setor : setores) {
                            Setor old = setorDao.queryForId(setor.getId());
                            // A sector is written only if it is new or strictly newer. For
                            // example, local version 3 with received 3 is skipped, while received
                            // 4 is passed to atualizarAposImportacao with the old row (null when
                            // new) and then upserted.
                            if (old == null || setor.getVersao() > old.getVersao()) {
                                setor.atualizarAposImportacao(old);
                                setorDao.createOrUpdate(setor);
                            }
                        }
                    } catch (SQLException e) {
                        publishProgress(String.format("%s. Falha ao salvar Setor", e.getMessage()));
                        Crashlytics.logException(e);
                        // Wrapping in an unchecked exception stops the remaining keys and reaches
                        // doInBackground's generic catch, which sets the status to FALHA.
                        throw new RuntimeException(e);
                    }
                    break;
                case "tipo_informacao_setor_grupo":
                    List<Grupo> gruposSetores = (List<Grupo>) objetos.get(chave);
                    publishProgress("Salvando " + gruposSetores.size() + " grupos de setores...");

                    try {
                        ConnectionSource connectionSource = BaseHelper.getInstance().getConnectionSource();
                        Dao<Grupo, UUID> grupoDao = DaoManager.createDao(connectionSource, Grupo.class);
                        // Two different Grupo classes are involved: the sector group being saved
                        // and the checklist group it links to. Both the checklist group and the
                        // sector are looked up locally by id before the save, and either lookup
                        // may return null.
                        Dao<br.com.ixvetor.nr18.checklist.Grupo, UUID> grupoChecklistDao = DaoManager.createDao(connectionSource, br.com.ixvetor.nr18.checklist.Grupo.class);
                        Dao<Setor, UUID> setorDao = DaoManager.createDao(connectionSource, Setor.class);
                        for (Grupo grupoSetor : gruposSetores) {
                            final Grupo old = grupoDao.queryForId(grupoSetor.getId());
                            // Uses the same strictly-newer rule as sectors, so an equal version is
                            // skipped.
                            if (old == null || grupoSetor.getVersao() > old.getVersao()) {
                                final br.com.ixvetor.nr18.checklist.Grupo grupo = grupoChecklistDao.queryForId(grupoSetor.getIdGrupo());
                                final Setor setor = setorDao.queryForId(grupoSetor.getIdSetor());
                                grupoSetor.atualizarAposImportacao(grupo, setor);
                                grupoDao.createOrUpdate(grupoSetor);
                            }
                        }
                    } catch (SQLException e) {
                        // Unlike the sector case, this failure is not sent to Crashlytics.
                        publishProgress(String.format("%s. Falha ao salvar Grupo do Setor", e.getMessage()));
                        throw new RuntimeException(e);
                    }
                    break;
                case "tipo_informacao_ocupacao":
                    List ocupacoes = objetos.get(chave);
                    if (ocupacoes != null) {
                        publishProgress("Salvando Ocupacoes");
                        OcupacaoDao ocupacaoDao = new OcupacaoDao();
                        // Full replacement: every stored occupation is removed, then the received
                        // list is inserted in one batch.
                        ocupacaoDao.excluirTodos();
                        ocupacaoDao.inserirLote(ocupacoes);
                    }
                    break;
                case "tipo_informacao_obra":
                    publishProgress("Salvando projeto...");
                    List<Obra> obras = (List<Obra>) objetos.get(chave);
                    ObraDao obraDao = new ObraDao();

                    // Without a project id, all exported projects of the logged user are removed
                    // first. With one, the received projects are saved without that cleanup.
                    if (idProjeto == null) {
                        obraDao.excluirExportadoPorUsuario(Moblean.getUsuarioLogado().getId());
                    }

                    // informacoes holds the keys this import requested, not the keys present in
                    // the reply. So project data is cleared whenever those types were asked for,
                    // letting their incoming lists replace it.
                    boolean baixarHistorico = informacoes.contains("tipo_informacao_checklist_historico");
                    boolean baixarChecklistSetorGrupo = informacoes.contains("tipo_informacao_setor_grupo");
                    boolean baixarChecklistValor = informacoes.contains("tipo_informacao_checklist_valor");

                    for (Obra obra : obras) {
                        obraDao.salvar(obra);
                        if (baixarChecklistValor) {
                            new ChecklistValorDao().excluirListaProjeto(obra.getId());
                        }

                        if (baixarHistorico) {
                            new ChecklistHistoricoDao().excluirProjeto(obra.getId());
                        }
                    }
                    break;
                case "tipo_informacao_tipo_projeto":
                    publishProgress("Salvando Tipos Projeto...");
                    List<TipoProjeto> tipoProjetos = (List<TipoProjeto>) objetos.get(chave);
                    // An empty or null list skips excluirTudo, so existing project types are kept.
                    if (tipoProjetos == null || tipoProjetos.isEmpty()) {
                        break;
                    }
                    TipoProjetoDao tipoProjetoDao = new TipoProjetoDao();
                    tipoProjetoDao.excluirTudo();
                    for (TipoProjeto tipoProjeto : tipoProjetos) {
                        tipoProjetoDao.salvar(tipoProjeto);
                    }
                    break;
                case "tipo_informacao_rota_seguranca":
                    List<RotaSeguranca> rotaSegurancas = (List<RotaSeguranca>) objetos.get(chave);
                    publishProgress("Salvando " + rotaSegurancas.size() + " registros...");
                    RotaSegurancaDao rotaSegurancaDao = new RotaSegurancaDao();

                    // Tracks the highest version among the routes actually saved. If none are
                    // saved, 0 is written to preferences, replacing the previous value.
                    long versaoInspecao = 0;
                    for (RotaSeguranca rotaSeguranca : rotaSegurancas) {
                        final RotaSeguranca old = rotaSegurancaDao.localizarPorId(rotaSeguranca.getId());
                        // Unlike sectors, an equal version is saved again. For example, local 5
                        // with received 5 is written, while received 4 is skipped.
                        if (old == null || old.getVersao() <= rotaSeguranca.getVersao()) {
                            rotaSegurancaDao.salvar(rotaSeguranca);
                            if (rotaSeguranca.getVersao() > versaoInspecao) {
                                versaoInspecao = rotaSeguranca.getVersao();
                            }
                        }
                    }

                    final RotaSegurancaAssinaturaExecutorDao rotaSegurancaAssinaturaExecutorDao = new RotaSegurancaAssinaturaExecutorDao();
                    rotaSegurancaAssinaturaExecutorDao.excluirNaoUtilizados();
                    final RotaSegurancaAssinaturaEncarregadoDao rotaSegurancaAssinaturaEncarregadoDao = new RotaSegurancaAssinaturaEncarregadoDao();
                    rotaSegurancaAssinaturaEncarregadoDao.excluirNaoUtilizados();

                    // apply() persists asynchronously; the reassignment keeps the same editor.
                    editor = editor.putLong(Preferencias.getParametroVersaoInspecaoVisualProjeto(), versaoInspecao);
                    editor.apply();
                    break;
                case "tipo_informacao_rota_seguranca_item":
                    List<RotaSegurancaItem> rotaSegurancaItens = (List<RotaSegurancaItem>) objetos.get(chave);
                    publishProgress("Salvando " + rotaSegurancaItens.size() + " rota itens...");
                    RotaSegurancaItemDao rotaSegurancaItemDao = new RotaSegurancaItemDao();


                    for (RotaSegurancaItem rotaSegurancaItem : rotaSegurancaItens) {
                        //Ignora o item quando a versão do banco é maior do que a recebida
                        final RotaSegurancaItem old = rotaSegurancaItemDao.localizarPorId(rotaSegurancaItem.getId());
                        // Equal versions are saved again; only a strictly newer local version
                        // skips the item.
                        if (old != null && old.getVersao() > rotaSegurancaItem.getVersao()) {
                            continue;
                        }
                        rotaSegurancaItemDao.salvar(rotaSegurancaItem);

                        RotaSegurancaItemChecklistDao rotaSegurancaItemChecklistDao = new RotaSegurancaItemChecklistDao();
                        // Checklists are replaced per item by deleting by item id, then batch
                        // inserting. Images and comments are only saved, so local ones missing
                        // from the reply stay.
                        rotaSegurancaItemChecklistDao.excluirPorIdItem(rotaSegurancaItem.getId());
                        rotaSegurancaItemChecklistDao.inserirLote(rotaSegurancaItem.getRotaItemChecklists());

                        RotaSegurancaItemImagemDao rotaSegurancaItemImagemDao = new RotaSegurancaItemImagemDao();
                        for (RotaSegurancaItemImagem rotaSegurancaItemImagem : rotaSegurancaItem.getRotaItemImagens()) {
                            rotaSegurancaItemImagemDao.salvar(rotaSegurancaItemImagem);
                        }

                        RotaSegurancaItemComentarioDao rotaSegurancaItemComentarioDao = new RotaSegurancaItemComentarioDao();
                        for (RotaSegurancaItemComentario rotaSegurancaItemComentario : rotaSegurancaItem.getRotaItemComentarios()) {
                            rotaSegurancaItemComentarioDao.salvar(rotaSegurancaItemComentario);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The manual trace is stopped on every path. OfflineException is rethrown without a
     * Crashlytics report, while any other exception is reported first.
     */
    @AddTrace(name = "importacao_trace")
    private void executarImportacao() throws Exception {
        Trace importacao_trace = FirebasePerformance.startTrace("importacao_trace");
        try {
            getSocket();
            enviar();
        } catch (OfflineException e) {
            importacao_trace.stop();
            throw e;
        } catch (Exception e) {
            Crashlytics.logException(e);
            importacao_trace.stop();
            throw e;
        }
        importacao_trace.stop();
    }

    /**
     * Sends one request and, unless disconnecting, blocks reading replies. Nothing is sent when no
     * information was requested, except for DESCONECTAR, or when the status is already OFFLINE.
     */
    private void enviar() throws Exception {
        if (this.informacoes == null || this.informacoes.isEmpty()) {
            if (!TipoOperacao.DESCONECTAR.equals(this.operacao)) {
                return;
            }
        }

        // doInBackground sets OFFLINE before its finally block calls this method, so no disconnect
        // message is written after a connection failure.
        if (StatusOperacao.OFFLINE.equals(statusAtual)) {
            return;
        }

        if (getParametros() != null) {
            // The device id is only added when absent, so a caller-supplied value is kept.
            if (!getParametros().containsKey("parametro_dispositivo_application_id")) {
                getParametros().put("parametro_dispositivo_application_id", Moblean.getIdDispositivo());
            }
        }

        ObjetoSocket objetoSocket = new ObjetoSocket();
        objetoSocket.setObjetos(this.objetos);
        objetoSocket.setOperacao(this.operacao);
        objetoSocket.setInformacoes(this.informacoes);
        objetoSocket.setParametros(this.getParametros());
        Log.d("IMPORTACAO", "Escrevendo no socket operacao " + this.operacao.toString() + " com status " + this.statusAtual);
        if (writer == null) {
            writer = new ObjectOutputStream(this.socket.getOutputStream());
        }
        // Resetting clears the stream's back-reference table. Objects already sent, such as a
        // reused parametros map, are then written again in full rather than as references to their
        // earlier state.
        writer.reset();
        Log.d("IMPORTACAO", "Iniciou envio importacao");
        writer.writeObject(objetoSocket);
        Log.d("IMPORTACAO", "Enviou importacao");
        writer.flush();
        // A disconnect request expects no reply, so the method returns right after flushing.
        if (TipoOperacao.DESCONECTAR.equals(this.operacao)) {
            Log.d("IMPORTACAO", "DESCONECTOU");
            return;
        }

        // "Aguardando retorno..." is published only on the first read, when the reader is built.
        if (reader == null) {
            this.publishProgress("Aguardando retorno...");
            reader = new ObjectInputStream(this.socket.getInputStream());
        }
        ObjetoSocket objetosRetorno;
        // EXECUTANDO replies carry partial batches that are saved while the loop keeps reading.
        // SUCESSO saves the last batch and ends the loop. FALHA or any other status throws with
        // the server's message. statusAtual is updated per reply, so it keeps the last received
        // state.
        while (true) {
            Log.d("IMPORTACAO", "Iniciou recebimento de resposta importacao");
            objetosRetorno = (ObjetoSocket) reader.readObject();
            Log.d("IMPORTACAO", "Recebeu resposta importacao status " + objetosRetorno.getStatusOperacao().toString());
            this.statusAtual = objetosRetorno.getStatusOperacao();

            switch (this.statusAtual) {
                case SUCESSO:
                    this.mensagemSucesso = objetosRetorno.getMsgRetorno();
                    this.gravarObjetosBanco(objetosRetorno.getObjetos());
                    return;
                case EXECUTANDO:
                    gravarObjetosBanco(objetosRetorno.getObjetos());
                    break;
                case FALHA:
                    throw new Exception(objetosRetorno.getMsgRetorno());
                default:
                    throw new Exception(objetosRetorno.getMsgRetorno());
            }
        }
    }

    /**
     * Only IMPORTAR runs here; any other operation is handed to the superclass and returns null.
     */
    @Override
    protected String doInBackground(ObjetoSocket... params) {
        String resultado = "";
        switch (this.operacao) {
            case IMPORTAR:
                try {
                    if (this.parametros == null) {
                        this.parametros = new LinkedHashMap<>();
                    }
                    if (!this.parametros.containsKey("parametro_usuario_logado")) {
                        this.parametros.put("parametro_usuario_logado", Moblean.getUsuarioLogado());
                    }

                    if (!this.parametros.containsKey("parametro_token")) {
                        // The token is refreshed before being read, and an empty string is sent
                        // when the preference is missing.
                        AutenticacaoActivity.refreshToken();
                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
                        this.parametros.put("parametro_token", sharedPreferences.getString("token", ""));
                    }

                    executarImportacao();
                    resultado = this.mensagemSucesso;
                    // A null server message falls back to a fixed success text.
                    if (resultado == null) {
                        resultado = "Importação realizada com sucesso!";
                    }

                } catch (OfflineException e) {
                    this.statusAtual = StatusOperacao.OFFLINE;
                    resultado = "Você está offline. Verifique sua conexão...";
                } catch (Exception e) {
                    this.statusAtual = StatusOperacao.FALHA;
                    // Exceptions without a message fall back to toString() so the result is never
                    // null here.
                    resultado = e.getMessage() != null ? e.getMessage() : e.toString();
                } finally {
                    // Clearing the request and switching to DESCONECTAR makes the enviar call
                    // below send a bare disconnect. It also leaves this instance's operation as
                    // DESCONECTAR, so a later run takes the superclass branch.
                    this.informacoes = null;
                    this.objetos = null;
                    this.operacao = TipoOperacao.DESCONECTAR;
                    try {
                        this.enviar();
                    } catch (Exception e) {
                        // Failures while disconnecting are only reported as progress and do not
                        // change the result.
                        publishProgress(String.format("%s. Falha ao fechar a conexão com o servidor!", e.getMessage()));
                    }
                }
                break;
            default:
                super.doInBackground(params);
                return null;
        }
        return resultado;
    }

}
