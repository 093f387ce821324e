/*
 * Keeps the device's copy of training codes in step with the server and serves the active ones
 * from a static in-memory list shared by every instance. getTreinamentoCodigos reads rows with
 * excluidoEm null through the DAO and reuses the cached list while its size matches the database
 * count. atualizar downloads records newer than the local maximum versao, upserts them in one
 * batch, and clears the cache so the next read reloads. Progress and errors go to a single
 * notification type, which each outcome either replaces or cancels.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TreinamentoCodigoService {

	private Activity activity;

	private static List<TreinamentoCodigo> TREINAMENTO_CODIGOS;

	private TreinamentoCodigoDao dao;

	/**
	 * If creating the DAO fails, the error is handed to BaseAPI.handleOnFailure and dao stays
	 * null.
	 */
	public TreinamentoCodigoService(Activity activity) {
		this.activity = activity;
		try {
			this.dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoCodigo.class);
		} catch (SQLException e) {
			BaseAPI.handleOnFailure(activity, e);
		}
	}

	public void atualizar() {
		atualizar(false);
	}

	public TreinamentoCodigo get(Long codigo) {
		List<TreinamentoCodigo> treinamentoCodigos = getTreinamentoCodigos();

		if(treinamentoCodigos == null || treinamentoCodigos.isEmpty()) {
			return null;
		}
		// indexOf relies on equals comparing codigo only, so a probe holding just the number finds
		// the loaded record; codes that are missing or deleted from the active list give null.
		int indice = treinamentoCodigos.indexOf(new TreinamentoCodigo(codigo));
		if (indice < 0) {
			return null;
		}
		return treinamentoCodigos.get(indice);
	}

	public List<TreinamentoCodigo> getTreinamentoCodigos() {
		try {
			QueryBuilder<TreinamentoCodigo, Long> queryBuilder = this.dao.queryBuilder();
			Where<TreinamentoCodigo, Long> where = queryBuilder.where();

			where.isNull(TreinamentoCodigo.COLUNA_EXCLUIDO_EM);

			// Recarrega do banco apenas quando o cache estiver vazio ou com quantidade diferente
			if (TREINAMENTO_CODIGOS == null || TREINAMENTO_CODIGOS.isEmpty() || queryBuilder.countOf() != TREINAMENTO_CODIGOS.size()) {
				// Example: with 40 cached codes and 41 active rows after a sync, countOf differs
				// and the list is reloaded. A change that keeps the count equal is picked up only
				// because atualizar clears the cache.
				TREINAMENTO_CODIGOS = queryBuilder.query();
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		// On a SQLException the previous cache is returned unchanged, which is null if nothing was
		// ever loaded.
		return TREINAMENTO_CODIGOS;
	}

	public void atualizar(boolean tudo) {
		if (!Conectividade.isConnected()) {
			return;
		}

		long versao = 0;
		// When tudo is true, version stays 0, so the server is asked for every record instead of
		// only those after the newest local versao.
		if(!tudo) {
			versao = this.dao.ultimaVersao();
		}

		Log.i(Moblean.PACOTE_MOBLEAN, "TreinamentoCodigoService:atualizar: versao " + versao);

		// Only page 0 of up to 999 records is requested, with all fields and ordered by codigo.
		Call<PageableResponse<TreinamentoCodigo>> requestLista = BaseAPI.getClient().create(TreinamentoCodigoAPI.class).listar(versao, 999, 0, "*", "codigo");

		mostrarNotificacao("Estamos carregando os Códigos de Treinamento de nossa base. Isso pode demorar alguns segundos", false);
		requestLista.enqueue(new Callback<PageableResponse<TreinamentoCodigo>>() {

			@Override
			public void onFailure(Call<PageableResponse<TreinamentoCodigo>> call, Throwable t) {
				Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_TREINAMENTO_CODIGO);
				BaseAPI.handleOnFailure(activity, t);
			}

			@Override
			public void onResponse(Call<PageableResponse<TreinamentoCodigo>> call, Response<PageableResponse<TreinamentoCodigo>> response) {
				try {
					if (!response.isSuccessful()) {
						BaseAPI.handleGenericResponse(activity, response);

						mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Códigos de Treinamento [%s]", response.errorBody().string()), true);
						return;
					}

					final List<TreinamentoCodigo> registros = response.body().getContent();

					if (registros == null || registros.isEmpty()) {
						Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_TREINAMENTO_CODIGO);
						return;
					}

					mostrarNotificacao(String.format("Salvando %s Códigos de Treinamento em seu dispositivo", registros.size()), false);

					// createOrUpdate inserts or updates by the codigo id, so repeated downloads do
					// not duplicate rows. Records with excluidoEm set are stored as well, and the
					// active filter then hides them.
					dao.callBatchTasks(new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							for (TreinamentoCodigo registro : registros) {
								dao.createOrUpdate(registro);
							}

							return null;
						}
					});

					// Forces the next lookup to reload from the database.
					TREINAMENTO_CODIGOS = null;

					Log.i(Moblean.PACOTE_MOBLEAN, "TreinamentoCodigoService:onResponse: " + registros.size());
					Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_TREINAMENTO_CODIGO);

				} catch (SQLException e) {
					BaseAPI.handleOnFailure(activity, e);

					mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Códigos de Treinamento [SQLException:%s]", e.getSQLState()), true);
				} catch (IOException e) {
					BaseAPI.handleOnFailure(activity, e);

					mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Códigos de Treinamento [IOException:%s]", e.getMessage()), true);
				}
			}
		});
	}

	private void mostrarNotificacao(String conteudo, boolean isErro) {
		Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, "Atualizando Códigos de Treinamento", conteudo, isErro, TipoNotificacao.ATUALIZACAO_TREINAMENTO_CODIGO);
	}
}
