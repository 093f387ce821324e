/*
 * Imports sector/group records for the selected project from the server into the local database as
 * a background WorkManager job. doWork checks connectivity, picks the starting version (0 when
 * forced, otherwise the one saved in shared preferences) and calls atualizar. atualizar fetches
 * one page, writes it in a batch, and calls itself for the next page until the server reports no
 * more pages. On a full import, the project's current groups are first marked deleted. Progress
 * and failure messages travel back through the work's progress and output data under DATA_MSG.
 */
package br.com.ixvetor.nr18.checklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class SetorGrupoImportacaoWorker extends Worker {

    /**
     * Built once at class load from the application context; it keeps the last imported version
     * between runs.
     */
    private static final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
    private static final String CAMPOS_GRUPO = "*,norma.id";

    private static final int PAGE_SIZE = 200;

    private boolean forcar = false;
    /**
     * Total element count reported by the latest page. The initial 1 only stands until page 0 has
     * been read, and no progress is published for page 0.
     */
    private long total = 1;

    public static final String DATA_MSG = "msg";
    public static final String DATA_FORCE = "force";

    public SetorGrupoImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // Taken from the input data set by the enqueuing code; a missing key means an incremental
        // import.
        forcar = params.getInputData().getBoolean(DATA_FORCE, false);
    }

    /**
     * Fetches page pagina of records newer than versao and returns the job result. Each further
     * page is a recursive call, so the last page reached decides the outcome of the whole run.
     */
    private Result atualizar(final long versao, final UUID idProjeto, int pagina) {
        if (idProjeto == null) {
            return Result.success();
        }
        int proximaPagina = pagina + 1;
        // Records covered once this page is done, used for the progress percentage. Example:
        // pagina 1 gives 2 * 200 = 400; with total 1000, 400 / (1000 / 100f) = 40, so 40% is
        // reported. The value is capped at 100 for a final partial page.
        double i = proximaPagina * PAGE_SIZE;
        if (pagina > 0) {
            setProgressAsync(new Data.Builder().putString(
                    DATA_MSG,
                    String.format("Estamos a %s%% do carregamento de %s registros de Setores e Grupos",
                            Math.min(Math.round(i / (total / 100f)), 100),
                            total
                    )
            ).build());
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "SetorGrupoService:atualizar: versao " + versao);
        Call<PageableResponse<br.com.ixvetor.nr18.bean.Grupo>> call = BaseAPI.getClient().create(SetorGrupoAPI.class).listar(
                versao,
                idProjeto,
                PAGE_SIZE,
                pagina,
                "*,setor{id,projeto{id}},grupo{id,descricao,nomeImagem,idNr,idNrOrdem,norma{id,descricao}},checklistsModelo{id}",
                "versao");
        try {
            Response<PageableResponse<br.com.ixvetor.nr18.bean.Grupo>> response = call.execute();
            // A non-2xx response ends the run as failure, carrying the error body text. Pages
            // already saved stay saved, and the stored version is not advanced.
            if (!response.isSuccessful()) {
                return Result.failure(
                    new Data.Builder().putString(
                            DATA_MSG,
                            String.format(
                                    "Ocorreu uma falha ao atualizar registros de Grupos [%s]",
                                    response.errorBody().string()
                            )
                    ).build()
                );
            }
            final PageableResponse<br.com.ixvetor.nr18.bean.Grupo> resposta = response.body();
            final List<br.com.ixvetor.nr18.bean.Grupo> grupos = resposta.getContent();
            // An empty page ends the run successfully without touching stored records or the saved
            // version. A full import that receives no records therefore marks nothing deleted.
            if (grupos == null || grupos.isEmpty()) {
                return Result.success();
            }
            Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> setorGrupoDao = DaoManager.createDao(
                    BaseHelper.getInstance().getConnectionSource(),
                    br.com.ixvetor.nr18.bean.Grupo.class
            );
            // Only the first page of a full import (version 0) soft-deletes existing records. This
            // happens before any new page is written, so records the server sends again are
            // written after the deletion marks.
            if (versao == 0 && pagina == 0) {
                removeOldGroups(idProjeto, setorGrupoDao);
            }
            // Writes the whole page in one batch. Rows without a group are skipped; the rest are
            // refreshed from their nested group and sector and then inserted or updated by id.
            setorGrupoDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (br.com.ixvetor.nr18.bean.Grupo grupo : grupos) {
                        if (grupo.getGrupo() == null) {
                            continue;
                        }
                        grupo.atualizarAposImportacao(grupo.getGrupo(), grupo.getSetor());
                        setorGrupoDao.createOrUpdate(grupo);
                    }
                    return null;
                }
            });
            Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcidenteTrabalhoImportarSetorGrupo:atualizar:onResponse: " + grupos.size());
            // Read after the writes so that the next page's progress uses the server's real total.
            total = resposta.getTotalElements();
            if (resposta.getTotalPages() > proximaPagina) {
                return atualizar(versao, idProjeto, proximaPagina);
            }
            // Only the final page reaches this point. The version of its last record becomes the
            // starting version for the next incremental run.
            if (total > 0) {
                SP.edit()
                        .putLong(Preferencias.getVersaoSetorGrupoProjeto(), grupos.get(grupos.size() - 1).getVersao())
                        .apply();
            }
        } catch (Exception e) {
            // Any exception from the request, body reading or database writes ends the run as
            // failure, carrying the exception message.
            return Result.failure(new Data.Builder().putString(
                    DATA_MSG,
                    String.format("Ocorreu uma falha ao atualizar registros de Setores e Grupos [IOException:%s]", e.getMessage())
            ).build());
        }
        return Result.success();
    }

    /**
     * Marks every not-yet-deleted record joined to the project's Obra row as deleted now, and
     * gives each a fresh version from the current time. Records without a group are left alone,
     * and all updates run in one batch.
     */
    private void removeOldGroups(final UUID idProjeto, final Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> setorGrupoDao) throws Exception {
        Dao<Obra, UUID> obraDao = DaoManager.createDao(
                setorGrupoDao.getConnectionSource(),
                Obra.class
        );
        QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> grupoQueryBuilder = setorGrupoDao.queryBuilder();
        QueryBuilder<Obra, UUID> obraQueryBuilder = obraDao.queryBuilder();
        obraQueryBuilder.where().idEq(idProjeto);
        grupoQueryBuilder.where().isNull("excluidoEm");
        grupoQueryBuilder.join(obraQueryBuilder);
        final List<br.com.ixvetor.nr18.bean.Grupo> olds = grupoQueryBuilder.query();
        setorGrupoDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (br.com.ixvetor.nr18.bean.Grupo grupo : olds) {
                    if (grupo.getGrupo() == null) {
                        continue;
                    }
                    grupo.setExcluidoEm(new Date());
                    grupo.setVersao(System.currentTimeMillis());
                    setorGrupoDao.update(grupo);
                }
                return null;
            }
        });
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!Conectividade.isConnected()) {
            return Result.failure(new Data.Builder().putString(
                    DATA_MSG,
                    "Você está offline. Verifique sua conexão..."
            ).build());
        }
        // A forced run starts from version 0, which makes atualizar treat it as a full import.
        long versao = forcar ? 0 : SP.getLong(Preferencias.getVersaoSetorGrupoProjeto(), 0);
        return atualizar(versao, Moblean.getIdProjetoSelecionado(), 0);
    }

    /**
     * Overrides the flag read from the input data; it only takes effect if called before doWork.
     */
    public void setForcar(boolean forcar) {
        this.forcar = forcar;
    }

}
