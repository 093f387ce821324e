/*
 * Hosts the multi-step project form. When an id extra is present, it loads that Obra, places it in
 * the activity-scoped ProjetoViewModel, and starts the flow with ProjetoNomeFragment. The
 * fragments get the same view model through this activity, so the Obra placed here is what the
 * later steps read and fill. As an ITransferencia, it also receives transfer status updates, which
 * toggle the retry button and progress bar held by the view model.
 */
package br.com.ixvetor.nr18.projeto;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.dao.DaoManager;

import java.util.UUID;

public class ProjetoActivity extends AppCompatActivity implements ITransferencia {

	private ProjetoViewModel mViewModel;

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String s) {
		// EXECUTANDO shows progress and hides retry. FALHA and OFFLINE hide progress and show
		// retry. SUCESSO hides both. A status not listed leaves both views as they were.
		switch (statusOperacao){
			case EXECUTANDO:{
				mViewModel.getBtnTentarNovamente().setVisibility(View.GONE);
				mViewModel.getProgressBar().setVisibility(View.VISIBLE);
				break;
			}
			case FALHA:
			case OFFLINE:{
				mViewModel.getBtnTentarNovamente().setVisibility(View.VISIBLE);
				mViewModel.getProgressBar().setVisibility(View.GONE);
				break;
			}
			case SUCESSO:{
				mViewModel.getBtnTentarNovamente().setVisibility(View.GONE);
				mViewModel.getProgressBar().setVisibility(View.GONE);
				break;
			}
		}

		// The message is shown for every status, including while the operation is still running.
		Funcoes.mostrarMensagem(this, s);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projeto_activity);
		// The view model is scoped to this activity, which is what lets the fragments share its
		// state.
		mViewModel = ViewModelProviders.of(this).get(ProjetoViewModel.class);
		if(this.getIntent().hasExtra("parametro_id_projeto")){
			// The extra holds the id as text, and it is turned into the UUID used as the Obra's
			// key.
			UUID id = Funcoes.getValorUUID(this.getIntent().getStringExtra("parametro_id_projeto"));
			try{
				Obra obra = DaoManager.<com.j256.ormlite.dao.Dao<Obra, UUID>, Obra>createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class).queryForId(id);
				if(obra != null){
					// Reloads the Obra's client from the Cliente table so that its stored fields
					// are present for the later steps. A failure here lands in the catch below,
					// and the Obra is then not placed in the view model.
					DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class).refresh(obra.getCliente());
					mViewModel.setProjeto(obra);
				}
			}catch (Exception e){
				Funcoes.mostrarMensagem(this, String.format("%s. Falha ao localizar o estabelecimento", e.getMessage()));
				Crashlytics.logException(e);
			}
		}
		// After recreation, the fragment manager restores whichever step was showing, so the first
		// step is added only on a fresh start. commitNow adds it before onCreate returns.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, ProjetoNomeFragment.newInstance())
					.commitNow();
		}
	}
}
