/*
 * Company step: collects the company name and phone and writes them into the shared Cliente. It
 * saves the Cliente through ClienteDao and the Usuario through UsuarioService, then moves to
 * ProfileAreaFragment. The name is validated on each edit and both fields again on continue. A
 * failure in UsuarioService.salvar is logged and shown but does not block navigation.
 */
package br.com.ixvetor.nr18.usuario;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.ClienteDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MascaraTelefone;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ProfileCompanyFragment extends Fragment implements View.OnClickListener {

    private ProfileViewModel mViewModel;
    private TextInputEditText txtEmpresa;
    private TextInputEditText txtTelefone;
    private TextInputLayout tilEmpresa;
    private TextInputLayout tilTelefone;
    private Button btnContinuar;

    /**
     * Refills the user and client from the logged-in session when the ViewModel has lost them, so
     * the setters below have an object to write to.
     */
    private void preencherObjeto() {

        if (mViewModel.getUsuario() == null) {
            mViewModel.setUsuario(Moblean.getUsuarioLogado());
        }

        if (mViewModel.getUsuario().getCliente() == null) {
            mViewModel.getUsuario().setCliente(Moblean.getClienteLogado());
        }

        mViewModel.getUsuario().getCliente().setNome(txtEmpresa.getText().toString());
        mViewModel.getUsuario().getCliente().setTelefone(txtTelefone.getText().toString());
    }

    private boolean validarEmpresa(){

        // Only checks for non-empty text; any content passes.
        boolean preenchido = !txtEmpresa.getText().toString().isEmpty();

        return Funcoes.validarCampo(tilEmpresa, R.string.digite_o_nome_da_empresa, preenchido);
    }

    private boolean validarTelefone(){

        // Only emptiness is tested; formatting is left to the MascaraTelefone watcher added in
        // onCreateView.
        boolean preenchido = !txtTelefone.getText().toString().isEmpty();

        return Funcoes.validarCampo(tilTelefone, R.string.erro_telefone_invalido, preenchido);
    }


    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.btnContinuar){
            // The non-short-circuit | runs both validations, so both fields show their error state
            // at once instead of stopping at the first.
            if (!validarEmpresa() | !validarTelefone()) {
                return;
            }
            preencherObjeto();

            ClienteDao clienteDao = new ClienteDao();
            clienteDao.salvar(mViewModel.getUsuario().getCliente());

            // A failed save is logged to Crashlytics and shown to the user, but the flow still
            // continues to the next step.
            try {
                UsuarioService usuarioService = new UsuarioService();
                usuarioService.salvar(mViewModel.getUsuario());
            } catch (Exception e) {
                Crashlytics.logException(e);
                Funcoes.mostrarMensagem(getActivity(), "Erro ao salvar usuário.");
            }

            if (getActivity() != null){
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, ProfileAreaFragment.newInstance())
                        .addToBackStack(getClass().getName())
                        .commit();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View retorno = inflater.inflate(R.layout.complemento_empresa_fragment, container, false);

        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);

        tilEmpresa = retorno.findViewById(R.id.tilEmpresa);
        txtEmpresa = retorno.findViewById(R.id.txtEmpresa);
        txtEmpresa.addTextChangedListener(new MeuTextWatcher(txtEmpresa));

        tilTelefone = retorno.findViewById(R.id.tilTelefone);
        txtTelefone = retorno.findViewById(R.id.txtTelefone);
        // The phone field gets the mask watcher instead of MeuTextWatcher, so it is not
        // revalidated on every edit.
        txtTelefone.addTextChangedListener(MascaraTelefone.insert(txtTelefone));

        btnContinuar = retorno.findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);

        // The client name is prefilled only when it differs from the user's own name. For example,
        // a user named "X" whose client is also named "X" sees an empty field.
        if (mViewModel.getUsuario() != null &&
                mViewModel.getUsuario().getCliente() != null &&
                mViewModel.getUsuario().getCliente().getNome() != null &&
                !mViewModel.getUsuario().getCliente().getNome().equals(mViewModel.getUsuario().getNome())) {
            txtEmpresa.setText(mViewModel.getUsuario().getCliente().getNome());
        }

        return retorno;
    }

    public static ProfileCompanyFragment newInstance() {
        return new ProfileCompanyFragment();
    }

    /**
     * Revalidates the watched field after each change, so the error message clears as soon as text
     * appears; the view id picks which validation runs.
     */
    private class MeuTextWatcher implements TextWatcher {

        private View view;

        private MeuTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.txtEmpresa:
                    validarEmpresa();
                    break;
                case R.id.txtTelefone:
                    validarTelefone();
                    break;
                default:
                    break;
            }
        }
    }
}
