/*
 * Handles the project-name step and is the step that creates the project: the name is checked on
 * every edit and again on Continuar. On Continuar, an Obra is created in the shared
 * ProjetoViewModel if none exists and given a fresh UUID. The name is stored, and this screen is
 * replaced by ProjetoEmpregadorFragment, with this step pushed on the back stack so Back returns
 * here.
 */
package br.com.ixvetor.nr18.projeto;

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
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ProjetoNomeFragment extends Fragment implements View.OnClickListener {

    private ProjetoViewModel mViewModel;
    private TextInputEditText txtNome;
    private TextInputLayout tilNome;
    private Button btnContinuar;

    private void carregarCampos() {
        if (mViewModel.getProjeto() == null) return;
        txtNome.setText(mViewModel.getProjeto().getNome());
    }

    /**
     * A new Obra is made only when the view model has none, so coming back through Back keeps the
     * same id. ProjetoEnderecoFragment's createOrUpdate later keys on that id.
     */
    private void preencherObjeto() {
        if (mViewModel.getProjeto() == null) {
            mViewModel.setProjeto(new Obra());
            mViewModel.getProjeto().setId(UuidGenerator.getInstance().generate());
        }
        mViewModel.getProjeto().setExportado(false);
        mViewModel.getProjeto().setNome(txtNome.getText().toString());
    }

    /**
     * Only emptiness is tested, so a name of spaces passes. The result comes from
     * Funcoes.validarCampo, which receives the layout, the error text and whether the field has
     * any text.
     */
    private boolean validarNome() {
        boolean preenchido = !txtNome.getText().toString().isEmpty();
        return Funcoes.validarCampo(tilNome, R.string.erro_nome_invalido, preenchido);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnContinuar) {

            // Invalid names stop here, before a project is created or changed.
            if (!validarNome()) return;
            preencherObjeto();

            // getActivity is null when the fragment is detached; in that case the data is stored
            // but no navigation happens.
            if (getActivity() != null) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, ProjetoEmpregadorFragment.newInstance())
                        .addToBackStack(this.getClass().getName())
                        .commit();
            }
        }
    }

    /**
     * Faz a inflacao do layout e tambem carrega o view model.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.projeto_nome_fragment, container, false);
        // Activity scope makes the Obra set here visible to the type and address fragments that
        // follow.
        mViewModel = ViewModelProviders.of(getActivity()).get(ProjetoViewModel.class);

        txtNome = view.findViewById(R.id.txtNome);
        tilNome = view.findViewById(R.id.tilNome);
        // Revalidates after every edit, so the error on tilNome updates while typing.
        txtNome.addTextChangedListener(new MeuTextWatcher(txtNome));

        btnContinuar = view.findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);
        carregarCampos();
        return view;
    }

    public static ProjetoNomeFragment newInstance() {
        return new ProjetoNomeFragment();
    }

    /**
     * Only afterTextChanged acts; the id check limits it to the name field it was built for.
     */
    private class MeuTextWatcher implements TextWatcher {

        private View view;

        private MeuTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (this.view.getId() == R.id.txtNome) {
                validarNome();
            }
        }
    }
}
