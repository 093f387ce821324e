/*
 * Keeps the local table of Terceiro records in step with the remote API and answers local queries
 * on it. A sync asks the API for records of the logged-in client, sending either a full or an
 * incremental version. The returned records are then written to the local database in one batch. A
 * status notification tracks progress and is either replaced by an error message or cancelled at
 * the end. It also looks up one record by id and lists the client's records that are not yet
 * exported. A sync needs the DAO and Activity set by the Activity-taking constructor; if DAO
 * creation fails there, the failure goes to BaseAPI.handleOnFailure and the dao field stays null.
 */
package br.com.ixvetor.nr18.terceiro;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * With no connectivity, atualizar returns before showing any notification. A full sync sends
 * version 0, and an incremental one (including the no-argument atualizar) sends
 * dao.ultimaVersao(). The callback runs later. A failed response shows its error body, and reading
 * that body may throw the IOException caught below. A null or empty list just cancels the
 * notification. Otherwise each record goes through createOrUpdate inside one callBatchTasks call.
 * listarParaExportacao joins Terceiro rows where exportado is false to Cliente rows whose
 * idCliente or id equals the logged-in client's id. localizar returns null for a null id or when
 * the query throws, logging the exception to Crashlytics.
 */
public class TerceiroService { private Activity activity; private TerceiroDao dao; public TerceiroService() {} public void atualizar() { atualizar(false); } public List<Terceiro> listarParaExportacao() throws SQLException { TerceiroDao terceiroDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Terceiro.class); Dao<Cliente, Object> clienteDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class); QueryBuilder<Terceiro, UUID> terceiroQB = terceiroDao.queryBuilder(); QueryBuilder<Cliente, Object> clienteQB = clienteDao.queryBuilder(); UUID id = Moblean.getClienteLogado().getId(); terceiroQB.where().eq("exportado", false); clienteQB.where().eq("idCliente", id).or().eq("id", id); terceiroQB.join(clienteQB); return terceiroQB.query(); } public Terceiro localizar(UUID id) { if (id == null) { return null; } try { TerceiroDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Terceiro.class); return dao.queryForId(id); } catch (Exception e) { Crashlytics.logException(e); return null; } } public TerceiroService(Activity activity) { this.activity = activity; try { this.dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Terceiro.class); } catch (SQLException e) { BaseAPI.handleOnFailure(activity, e); } } public void atualizar(boolean completa) { if (!Conectividade.isConnected()) { return; } long versao = 0L; if (!completa) { versao = dao.ultimaVersao(); } Log.i(Moblean.PACOTE_MOBLEAN, "TerceiroService:atualizar: versao " + versao); Retrofit retrofit = BaseAPI.getClient(); TerceiroAPI terceiroAPI = retrofit.create(TerceiroAPI.class); Call<List<Terceiro>> call = terceiroAPI.listar(Moblean.getClienteLogado().getId(), versao); mostrarNotificacao("Estamos carregando os Terceiros de nossa base. Isso pode demorar alguns segundos", false); call.enqueue(new Callback<List<Terceiro>>() { @Override public void onResponse(Call<List<Terceiro>> call, Response<List<Terceiro>> response) { try { if (!response.isSuccessful()) { BaseAPI.handleGenericResponse(activity, response); mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Terceiros [%s]", response.errorBody().string()), true); return; } List<Terceiro> registros = response.body(); if (registros != null && !registros.isEmpty()) { mostrarNotificacao(String.format("Salvando %s Terceiros em seu dispositivo", registros.size()), false); dao.callBatchTasks(new Callable<Void>() { @Override public Void call() throws Exception { for (Terceiro terceiro : registros) { dao.createOrUpdate(terceiro); } return null; } }); Log.i(Moblean.PACOTE_MOBLEAN, "TerceiroService:onResponse: " + registros.size()); Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_TERCEIRO); } else { Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_TERCEIRO); } } catch (SQLException e) { BaseAPI.handleOnFailure(activity, e); mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Terceiros [SQLException:%s]", e.getSQLState()), true); } catch (IOException e) { BaseAPI.handleOnFailure(activity, e); mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Terceiros [IOException:%s]", e.getMessage()), true); } } @Override public void onFailure(Call<List<Terceiro>> call, Throwable t) { Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_TERCEIRO); BaseAPI.handleOnFailure(activity, t); } }); } private void mostrarNotificacao(String mensagem, boolean erro) { Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, "Atualizando Terceiros", mensagem, erro, TipoNotificacao.ATUALIZACAO_TERCEIRO); } }
