/*
 * Keeps the local category table in step with the server and reads it back. atualizar sends the
 * last saved sync time, or 0, to the list endpoint. It upserts what comes back in one batch and
 * then stores a new sync time in the default shared preferences, with a status notification
 * showing each step. listar reads shared rows plus the main client's rows, ordered so each group
 * comes just before its children, and getCategoriaLegacy resolves a desvio's category through that
 * list. All database access goes through the one dao made in the constructor.
 */
package br.com.ixvetor.nr18.ips;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IpsCategoriaService {

    private IpsCategoriaDao dao;
    private Activity activity;

    public IpsCategoriaService(Activity activity) {
        this.activity = activity;
        try {
            // On SQLException the error goes to BaseAPI.handleOnFailure and dao stays null.
            dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsCategoria.class);
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity,e);
        }
    }

    private void mostrarNotificacao(String mensagem,boolean podeSerFechada){
        String notificationTitle = String.format("Atualizando %s Categoria",Moblean.getNomeControleDesvios());
        Funcoes.mostrarNotificacao(activity,R.string.notificacoes_atualizacao_id,notificationTitle,mensagem,podeSerFechada,TipoNotificacao.ATUALIZACAO_IPS_CATEGORIA);
    }

    private void updateCategoryVersion(long newVersion){
        PreferenceManager.getDefaultSharedPreferences(Moblean.getContext())
                .edit()
                .putLong(Preferencias.getVersaoCategoriaDesvios(),newVersion)
                .apply();
    }

    public void atualizar(boolean forcarRecarregarTudo) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

        // When offline, the method returns before any notification or request, leaving the stored
        // version as it was.
        if(!Conectividade.isConnected()){
            return;
        }

        long versao = 0;

        // A forced reload sends version 0 in place of the stored one.
        if(!forcarRecarregarTudo){
            versao = preferences.getLong(Preferencias.getVersaoCategoriaDesvios(),0);
        }

        // Taken before the request is sent, so the version saved on success is the start time of
        // this sync, not the time the response arrived.
        final long newVersion = System.currentTimeMillis();

        Log.i(Moblean.PACOTE_MOBLEAN, "IpsCategoriaService:atualizar: versao "+versao);

        IpsCategoriaAPI api = BaseAPI.getClient().create(IpsCategoriaAPI.class);

        Call<List<IpsCategoria>> call = api.listar(versao, IpsCategoria.FIELDS_LIST);

        mostrarNotificacao(String.format("Estamos carregando os %s Categorias de nossa base. " +
                "Isso pode demorar alguns segundos",Moblean.getNomeControleDesvios()),false);

        call.enqueue(new Callback<List<IpsCategoria>>() {
            @Override
            public void onResponse(Call<List<IpsCategoria>> call, Response<List<IpsCategoria>> response) {
                try {
                    if(response.isSuccessful()){
                        final List<IpsCategoria> lista = response.body();
                        if (lista != null && !lista.isEmpty()) {

                            mostrarNotificacao(String.format("Salvando %s %s Categorias em seu dispositivo",lista.size(),Moblean.getNomeControleDesvios()),false);
                            // createOrUpdate inserts new ids and updates existing ones, all inside
                            // one batch. An SQLException from any item skips the version update
                            // below, so the next incremental call asks again from the old version.
                            dao.callBatchTasks(() -> {
                                for (IpsCategoria item : lista) {
                                    dao.createOrUpdate(item);
                                }
                                return null;
                            });

                            Log.i(Moblean.PACOTE_MOBLEAN, "IpsCategoriaService:onResponse: "+lista.size());
                            updateCategoryVersion(newVersion);
                            Funcoes.cancelarNotificacao(activity,TipoNotificacao.ATUALIZACAO_IPS_CATEGORIA);
                        }else{
                            // A null or empty body still counts as a successful sync and moves the
                            // version forward.
                            updateCategoryVersion(newVersion);
                            Funcoes.cancelarNotificacao(activity,TipoNotificacao.ATUALIZACAO_IPS_CATEGORIA);
                        }
                    }else{
                        BaseAPI.handleGenericResponse(activity,response);
                        // An HTTP error leaves the stored version unchanged. Reading errorBody can
                        // throw IOException, which the catch below turns into a closable
                        // notification.
                        mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os %s Categorias [%s]",Moblean.getNomeControleDesvios(),response.errorBody().string()),true);
                    }
                } catch (SQLException e) {
                    BaseAPI.handleOnFailure(activity,e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os %s Categorias [SQLException:%s]",Moblean.getNomeControleDesvios(),e.getSQLState()),true);

                } catch (IOException e){
                    BaseAPI.handleOnFailure(activity,e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os %s Categorias [IOException:%s]",Moblean.getNomeControleDesvios(),e.getMessage()),true);
                }
            }

            @Override
            public void onFailure(Call<List<IpsCategoria>> call, Throwable t) {
                // Unlike the error paths in onResponse, a transport failure removes the
                // notification and leaves no closable message.
                Funcoes.cancelarNotificacao(activity,TipoNotificacao.ATUALIZACAO_IPS_CATEGORIA);
                BaseAPI.handleOnFailure(activity,t);
            }
        });

    }

    /**
     * Retorna a categoria vinculada ao desvio. Se não houver, busca todas as categorias e varre
     * a lista em busca da que tem o código de categoria do desvio.
     * @param ipsDesvio Objeto Desvio para buscar a categoria
     * @return Categoria encontrada ou null
     */
    @Deprecated
    public IpsCategoria getCategoriaLegacy(IpsDesvio ipsDesvio){

        // A desvio already linked to a category object returns it directly. Otherwise the first
        // code match in listar order is taken, among active and deleted categories alike, and null
        // is returned when none matches.
        if(ipsDesvio.getCategoria() != null){
            return  ipsDesvio.getCategoria();
        }

        List<IpsCategoria> categorias = listar(false);

        for (IpsCategoria categoria: categorias) {
            if(categoria.getCodigo().equals(ipsDesvio.getCodigoCategoria())){
                return categoria;
            }
        }
        return null;
    }

    public List<IpsCategoria> listar(boolean somenteCategoriasAtivas){
        try {
            QueryBuilder<IpsCategoria, Long> queryBuilder = dao.queryBuilder();
            Where<IpsCategoria, Long> where = queryBuilder.where();
            // With the active filter, two clauses sit on the where stack (excluidoEm null, then
            // the client test), and the and call below joins that many. Without the filter, only
            // the client clause remains.
            if(somenteCategoriasAtivas){
                where.isNull(IpsCategoria.COLUNA_EXCLUIDO_EM);
            }
            where.isNull(IpsCategoria.COLUMN_EMPLOYER_ID).or().eq(
                    IpsCategoria.COLUMN_EMPLOYER_ID,Moblean.getClientePrincipal().getId());
            where.and(somenteCategoriasAtivas ? 2 : 1);

            // The first key puts each group next to its children, the second puts the group itself
            // (false sorts first) ahead of them, and the third orders by id. Example: group 5 with
            // children 7 and 9, and group 6 with child 8, give keys (5,0,5), (5,1,7), (5,1,9),
            // (6,0,6) and (6,1,8), so the order is 5, 7, 9, 6, 8.
            queryBuilder.orderByRaw("coalesce(ips_categoria.idGrupo, ips_categoria.id), " +
                    "ips_categoria.idGrupo is not null, ips_categoria.id");

            return queryBuilder.query();
        } catch (SQLException e) {
            // The error is logged and an empty list is returned, the same result as an empty
            // table.
            Crashlytics.logException(e);
            return new ArrayList<>();
        }
    }
}
