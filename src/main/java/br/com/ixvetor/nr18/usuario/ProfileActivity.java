/*
 * Hosts the profile-completion screens. It seeds the activity-scoped ProfileViewModel with the
 * logged-in user and client, then shows the job-title step. From there, each fragment replaces the
 * next one in R.id.container. Every step fetches the same ViewModel through this activity, so the
 * Usuario and its Cliente are state shared across all of them.
 */
package br.com.ixvetor.nr18.usuario;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

public class ProfileActivity extends AppCompatActivity implements ITransferencia {

    private ProfileViewModel mViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complemento_cadastro_activity);

        mViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        // The ViewModel survives configuration changes, so the logged-in user is copied in only
        // when nothing is held yet. This keeps answers already given.
        if (mViewModel.getUsuario() == null) {
            mViewModel.setUsuario(Moblean.getUsuarioLogado());
        }

        if (mViewModel.getUsuario().getCliente() == null) {
            mViewModel.getUsuario().setCliente(Moblean.getClienteLogado());
        }

        // On recreation the fragment manager restores the current step by itself. Adding the first
        // fragment again would reset the flow and log the start event a second time.
        if (savedInstanceState == null) {
            MyFirebaseAnalytics.logEventoFirebase("evt_complemento_iniciou");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ProfileJobTitleFragment.newInstance())
                    .commitNow();
        }
    }

    @Override
    public void escreverStatus(TipoOperacao operacao, StatusOperacao status, String nome) {
        Log.d(Moblean.PACOTE_MOBLEAN, "Complemento do usuário");
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
