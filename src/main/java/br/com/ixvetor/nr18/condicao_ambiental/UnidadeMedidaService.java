/*
 * Downloads unit-of-measure records from the server and stores them in the local database, keeping
 * the user informed through a status notification. The constructor builds the dao once. atualizar
 * asks the dao for the highest stored version, requests only newer records, and handles the reply
 * later in a Retrofit callback. Each outcome either cancels the notification or replaces its text
 * with an error message.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnidadeMedidaService {

	private  Activity activity;
	private  UnidadeMedidaDao dao ;


	public UnidadeMedidaService(Activity activity) {
		this.activity = activity;

		try {
			dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), UnidadeMedida.class);
		} catch (SQLException e) {
			BaseAPI.handleOnFailure(activity, e);
		}
	}

	public void atualizar(){
		atualizar(false);
	}

	/**
	 * Passing true sends version 0, which asks for the full list instead of only the records newer
	 * than what is already stored.
	 */
	public void atualizar(boolean forcar){
		long versao = forcar ? 0 : dao.ultimaVersao();
		Log.i(Moblean.PACOTE_MOBLEAN,"atualizar: versao " + versao);


		Call<List<UnidadeMedida>> call = BaseAPI.getClient().create(UnidadeMedidaAPI.class).listar(versao);

		mostrarNotificacao("Estamos carregando Unidades de Medida de nossa base. Isso pode demorar alguns segundos",false);

		// enqueue returns at once, so the notification shown above stays up until one of the
		// callback paths cancels it or swaps in an error message.
		call.enqueue(new Callback<List<UnidadeMedida>>() {
			@Override
			public void onFailure(Call<List<UnidadeMedida>> call, Throwable t) {
				Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_UNIDADE_MEDIDA);
				BaseAPI.handleOnFailure(activity,t);
			}


			@Override
			public void onResponse(Call<List<UnidadeMedida>> call, Response<List<UnidadeMedida>> response) {
				try {
					if(!response.isSuccessful()){
						BaseAPI.handleGenericResponse(activity,response);

						// Reading errorBody() as a string can throw IOException, which the catch
						// below turns into an error notification.
						mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Unidades de Medida [%s]",response.errorBody().string()),true);

						return;
					}

					final List<UnidadeMedida> lista = response.body();

					// A null or empty body means nothing is newer, so the progress notification is
					// simply removed.
					if(lista == null || lista.isEmpty()){
						Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_UNIDADE_MEDIDA);

						return;
					}

					mostrarNotificacao(String.format("Salvando %s Unidades de Medida em seu dispositivo",lista.size()),false);


					// ORMLite runs the loop as one batch with auto-commit off. createOrUpdate
					// inserts new ids and overwrites rows whose id already exists, so a record
					// that arrives twice does no harm.
					dao.callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							for (UnidadeMedida item: lista) {
								dao.createOrUpdate(item);
							}

							return null;
						}
					});

					Log.i(Moblean.PACOTE_MOBLEAN,"onResponse: " + lista.size());

					Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_UNIDADE_MEDIDA);
				} catch (SQLException e) {
					BaseAPI.handleOnFailure(activity,e);

					mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Unidades de Medida [SQLException:%s]",e.getSQLState()),true);

				} catch (IOException e) {
					BaseAPI.handleOnFailure(activity,e);

					mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Unidades de Medida [IOException:%s]",e.getMessage()),true);
				}
			}
		});
	}


	/**
	 * Every message uses the same notification id and the same TipoNotificacao value that the
	 * callbacks pass to cancelarNotificacao.
	 */
	private void mostrarNotificacao(String msg, boolean erro){
		Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id,"Atualizando Unidades de Medida",msg,erro,TipoNotificacao.ATUALIZACAO_UNIDADE_MEDIDA);
	}

}
