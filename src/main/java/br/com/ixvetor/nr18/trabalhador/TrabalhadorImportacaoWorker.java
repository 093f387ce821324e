/*
 * Downloads workers from the server into the local ORMLite database as a WorkManager job, one page
 * at a time, and reports progress and failure messages through Data. doWork chooses the path by
 * role: "instrutor" and "medico" go straight to atualizar with a per-user version, while any other
 * role, or none, goes through atualizarTrabalhadores, which runs atualizar once for each project
 * with that project's version. atualizar fetches a page, saves it in one batch and recurses for
 * the next page. Only after the last page does it store novaVersao through atualizarVersao. The
 * fields total, idProjetoString and the project counters are mutable state set by the project loop
 * and read by registrarProgresso and atualizarVersao.
 */
package br.com.ixvetor.nr18.trabalhador;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.biometria_facial.BiometriaFacialService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.ghe.Ghe;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class TrabalhadorImportacaoWorker extends Worker {

    public static final String DATA_ROLE = "role";
    public static final String DATA_FORCE = "force";
    public static final String DATA_TODOS_PROJETOS = "todosProjetos";
    public static final String DATA_NOVA_VERSAO = "versao";
    public static final String DATA_MSG = "msg";
    public static final String DATA_PROGRESS = "progress";
    public static final String DATA_COUNT = "count";


    /**
     * Page size sent to the server and also the item count per page used to estimate progress in
     * registrarProgresso.
     */
    private final static int PAGE_SIZE = 100;
    private String papel;
    /**
     * Set at the start of doWork, before any request, and stored as the new sync version only
     * after a full successful import.
     */
    private long novaVersao;
    private boolean forcar = false;
    private Boolean todosProjetos;
    /**
     * Replaced by the server's totalElements after each page. The first page of a project, before
     * its total is known, reports no progress.
     */
    private long total = 1L;
    /**
     * Set by atualizarTrabalhadores for each project, then read by atualizar for the project
     * filter and by atualizarVersao for the preference key.
     */
    private String idProjetoString = null;
    /**
     * The project counters drive the "N of M" part of the progress message; the processed count is
     * 1-based while a project is running.
     */
    private int totalProjetos = 1;
    private int totalProjetosProcessados =1;

    public TrabalhadorImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.forcar = workerParams.getInputData().getBoolean(DATA_FORCE, false);
        this.papel = workerParams.getInputData().getString(DATA_ROLE);
        this.todosProjetos = workerParams.getInputData().getBoolean(DATA_TODOS_PROJETOS, false);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!Conectividade.isConnected()) {
            return Result.failure(new Data.Builder().putString(DATA_MSG, "Você está offline. Verifique sua conexão...").build());
        }
        this.novaVersao = System.currentTimeMillis();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // With force set, version 0 is passed so the server returns everything instead of only
        // records changed since the stored version.
        if ("instrutor".equals(this.papel)) {
            return atualizar(!forcar ? preferences.getLong(Preferencias.getVersaoInstrutorUsuario(), 0L) : 0, 0);
        } else if("medico".equals(this.papel)) {
            return atualizar(!forcar ? preferences.getLong(Preferencias.getVersaoMedicoUsuario(), 0L) : 0, 0);
        } else {
            // Any role other than "instrutor" or "medico", including a null role, takes the
            // per-project path.
            return atualizarTrabalhadores(preferences, 0);
        }
    }


    /**
     * Recursive over pages: each successful page that is not the last calls atualizar again with
     * pagina+1. For example, with totalPages=3, pages 0, 1 and 2 are fetched, and after page 2 the
     * check 3 > 3 fails, so the version is saved.
     */
    private Result atualizar(long versao, int pagina) {
        // Page 0 reports nothing because total has not yet come from the server for this project.
        if (pagina > 0) {
            registrarProgresso(pagina);
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "TrabalhadorService:atualizar: versao " + versao + " projeto " + (this.idProjetoString != null ? this.idProjetoString : ""));
        TrabalhadorAPI api = BaseAPI.getClient().create(TrabalhadorAPI.class);
        // Only the "trabalhador" role filters by the current project UUID. The field list asks for
        // the nested ghe, assinatura and biometriaFacial objects that are saved below.
        final Call<PageableResponse<Trabalhador>> call = ("trabalhador".equals(papel)) ?
                api.listar(Funcoes.getValorUUID(this.idProjetoString),papel, versao,PAGE_SIZE,pagina,"id,ativo,excluidoEm,versao,exportado,projeto.id,nome,codigoCategoria,cpf,rg,ocupacaoProjeto.id,gheTransient{*,estabelecimento{id}},escolaridade,dataNascimento,dataAdmissao,nis,matricula,papeis,formacao,tipoOrgaoClasse,siglaOrgaoClasse,numeroOrgaoClasse,ufOrgaoClasse,email,sexo,caminhoFoto,usuarioLider.id,assinatura{*},biometriaFacial{*}","versao") :
                api.listar(papel,versao,PAGE_SIZE,pagina,"id,ativo,excluidoEm,versao,exportado,projeto.id,nome,codigoCategoria,cpf,rg,ocupacaoProjeto.id,gheTransient{*,estabelecimento{id}},escolaridade,dataNascimento,dataAdmissao,nis,matricula,papeis,formacao,tipoOrgaoClasse,siglaOrgaoClasse,numeroOrgaoClasse,ufOrgaoClasse,email,sexo,caminhoFoto,usuarioLider.id,assinatura{*},biometriaFacial{*}","versao");
        try {
            Response<PageableResponse<Trabalhador>> response = call.execute();
            if (response.isSuccessful()) {
                PageableResponse<Trabalhador> pageableResponse= response.body();
                final List<Trabalhador> trabalhadores = pageableResponse.getContent();
                if (trabalhadores != null && !trabalhadores.isEmpty()) {
                    final Dao<Trabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
                    final Dao<Ghe, UUID> ghedao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ghe.class);
                    // All saves of one page, including the signature, group and biometry saves,
                    // run inside one batch call on the worker DAO.
                    dao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (Trabalhador trabalhador : trabalhadores) {
                                Trabalhador origem = dao.queryForId(trabalhador.getId());
                                // Local changes not yet exported are not overwritten
                                if (origem == null || origem.isExportado()) {
                                    if (trabalhador.getAssinatura() != null) {
                                        Assinatura assinatura = trabalhador.getAssinatura();
                                        // The signature is tied to this worker's id and always
                                        // typed as the EPI form term before it is saved.
                                        assinatura.setIdAssinante(trabalhador.getId());
                                        assinatura.setTipo(AssinaturaTipo.ASSINATURA_TERMO_FICHA_EPI);
                                        new AssinaturaService().alterar(assinatura);
                                    }
                                    if (trabalhador.getGheTransient() != null && trabalhador.getGheTransient().getId() != null) {
                                        trabalhador.setGhe(trabalhador.getGheTransient());
                                        // The group is saved before the worker, and setGhe points
                                        // the worker at it, so the stored reference has a matching
                                        // row.
                                        ghedao.createOrUpdate(trabalhador.getGheTransient());
                                    }
                                    if (trabalhador.getBiometriaFacial() != null) {
                                        new BiometriaFacialService().salvar(trabalhador.getBiometriaFacial());
                                    }
                                    dao.createOrUpdate(trabalhador);
                                }
                            }
                            return null;
                        }
                    });
                    Log.i(Moblean.PACOTE_MOBLEAN, "ListagemTrabalhadorFragment:atualizar:onResponse: " + trabalhadores.size());
                    // total feeds the progress calculation of the following page's call to
                    // registrarProgresso.
                    total = pageableResponse.getTotalElements();
                    int totalPages = pageableResponse.getTotalPages();
                    if( totalPages > pagina + 1){
                        return atualizar(versao, pagina + 1);
                    }else{
                        atualizarVersao();
                        return Result.success();
                    }
                } else {
                    // An empty page still counts as a complete import, so the version advances
                    // even when nothing changed.
                    atualizarVersao();
                    return Result.success();
                }
            } else {
                // On an HTTP error or an exception the version is not saved, so the next run
                // fetches again from the old version.
                return Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Trabalhador [%s]", response.errorBody().string())).build());
            }
        } catch (Exception e) {
            return Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Trabalhador [IOException:%s]",e.getMessage())).build());
        }
    }


    /**
     * Projects run one after another. Either all local projects are imported, with the selected
     * one first, or only the selected project is.
     */
    private Result atualizarTrabalhadores(SharedPreferences preferences, int pagina) {
        List<Obra> projetos;
        if(todosProjetos){
            projetos = listarProjetos();
        }else{
            projetos = new ArrayList<>();
            projetos.add( Moblean.getProjetoSelecionado() );
        }
        // With an empty project list the loop never runs and the result is success without any
        // request.
        totalProjetos = projetos.size();
        totalProjetosProcessados = 0;
        Result result = Result.success();
        for (Obra projeto : projetos) {
            // Cancellation is checked only between projects; a project already in progress runs
            // through all its pages.
            if(isStopped()){
                return Result.failure(new Data.Builder().putString(DATA_MSG, "Cancelado").build());
            }
            totalProjetosProcessados++;
            idProjetoString = Funcoes.getStringUUID(projeto.getId());
            // Each project keeps its own version, so a forced run restarts every project from 0.
            long versao = !forcar ? preferences.getLong(Preferencias.getParametroVersaoTrabalhadorProjeto(idProjetoString), 0L) : 0;
            Result resultadoProjeto = atualizar(versao, pagina);
            // Keeps the first failure: once result is no longer a Success, later project results
            // are ignored, but the remaining projects are still imported.
            if (result instanceof Result.Success) {
                result = resultadoProjeto;
            }
        }
        return result;
    }




    /**
     * Writes novaVersao under the key for the current role. For "trabalhador" the key depends on
     * idProjetoString, so it must run while that field still names the project just imported.
     */
    private void atualizarVersao() {
        if (this.papel == null) {
            return;
        }
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit();
        if ("trabalhador".equals(this.papel)) {
            preferences = preferences.putLong(Preferencias.getParametroVersaoTrabalhadorProjeto(this.idProjetoString), this.novaVersao);
        } else if ("instrutor".equals(this.papel)) {
            preferences = preferences.putLong(Preferencias.getVersaoInstrutorUsuario(), this.novaVersao);
        } else if ("medico".equals(this.papel)) {
            preferences = preferences.putLong(Preferencias.getVersaoMedicoUsuario(), this.novaVersao);
        }
        preferences.apply();
    }

    @NonNull
    private static List<Obra> listarProjetos() {
        List<Obra> projetos = new ObraDao().listar();
        final UUID idProjetoSelecionado = Moblean.getIdProjetoSelecionado();
        // Selected project comes first
        Collections.sort(projetos, new Comparator<Obra>() {
            @Override
            public int compare(Obra me, Obra other) {
                if (me.equals(other)) {
                    return 0;
                } else {
                    if (me.getId().equals(idProjetoSelecionado)) {
                        return -1;
                    }
                    if (other.getId().equals(idProjetoSelecionado)) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        return projetos;
    }

    // Overall percentage: finished projects plus the share of the current project's pages
    private void registrarProgresso(int pagina) {
        // Estimates items loaded so far from full pages: on page 2 this gives 300, even if the
        // last page is shorter. The message below caps it at total.
        float itensCarregados =((pagina  + 1f) * PAGE_SIZE);

        // Share of finished projects. For example, the 2nd of 4 projects gives 1/(4/100)=25. For
        // the first project it stays 0 and the division is skipped.
        float progressoProjetos = totalProjetosProcessados - 1f;
        if(progressoProjetos>0){
            progressoProjetos = progressoProjetos / (totalProjetos / 100f);
            progressoProjetos = Math.min(progressoProjetos,100);
        }
        // Share of the current project as a percentage of total, capped at 100. It is then scaled
        // by 1/totalProjects, so 200 of 500 with 4 projects gives 40*0.25=10, and the overall
        // result is 25+10=35.
        float progressoPagina = itensCarregados /  (total / 100f);
        progressoPagina = Math.min(progressoPagina,100f);
        progressoPagina= ((1f   / (float)totalProjetos) * progressoPagina);

        int percent = Math.round(progressoProjetos + progressoPagina);
        percent = Math.min(percent,100);

        // Progress is published asynchronously with the message, the percentage and the server
        // total under DATA_MSG, DATA_PROGRESS and DATA_COUNT.
        setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Carregamos %s de %s trabalhadores em %s de %s estabelecimentos", (int) Math.min(itensCarregados,total), total, totalProjetosProcessados, totalProjetos)).putInt(DATA_PROGRESS,percent).putLong(DATA_COUNT, total).build());
    }

}
