/*
 * Final screen for users whose job title skips the company steps. Two buttons open web pages in a
 * browser. The continue button exports the user, records completion in preferences and closes the
 * activity. The Usuario it exports comes from the same activity-scoped ProfileViewModel that the
 * earlier steps filled.
 */
package br.com.ixvetor.nr18.usuario;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

public class ProfileClosureFragment extends Fragment implements View.OnClickListener {

    private ProfileViewModel mViewModel;

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnBlog){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/blog"));
            getActivity().startActivity(browserIntent);
        } else if (view.getId() == R.id.btnMateriais){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/materiais-ricos/utm_source"));
            getActivity().startActivity(browserIntent);
        } else if (view.getId() == R.id.btnContinuar){

            // The cast requires the host activity to be ProfileActivity, which implements
            // ITransferencia.
            new UsuarioService().exportar((ProfileActivity) getActivity(), mViewModel.getUsuario());
            MyFirebaseAnalytics.logEventoFirebase("evt_complemento_finalizou");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Sets the completion-request preference to false. The tutorial flag is set to true
            // only when it has never been stored, so an existing false value is kept.
            editor.putBoolean(Preferencias.getSolicitarPreenchimentoComplementoCadastro(), false);
            if (!sharedPreferences.contains(Preferencias.getApresentarTutorialInicio())){
                editor.putBoolean(Preferencias.getApresentarTutorialInicio(), true);
            }
            // apply() writes asynchronously, so finish() does not wait for the disk.
            editor.apply();
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retorno = inflater.inflate(R.layout.profile_closure_fragment, container, false);

        retorno.findViewById(R.id.btnContinuar).setOnClickListener(this);
        retorno.findViewById(R.id.btnBlog).setOnClickListener(this);
        retorno.findViewById(R.id.btnMateriais).setOnClickListener(this);

        // Scoped to the activity, so this is the same instance the previous fragments filled.
        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);
        return retorno;
    }

    public static ProfileClosureFragment newInstance() {
        return new ProfileClosureFragment();
    }
}
