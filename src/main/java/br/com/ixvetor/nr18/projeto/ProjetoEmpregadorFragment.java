/*
 * One step of the project form, where the user picks the employer (Cliente) for the Obra held in
 * the shared ProjetoViewModel. onCreateView wires up the views and calls carregarCampos, which
 * loads the stored Obra and either offers an editable dropdown with an extra "create" entry or
 * locks the field and shows the export notice. On Continuar, the selection is validated and
 * preencherObjeto writes the client into the Obra. When nothing real is chosen, it first creates
 * and saves a new Cliente. The flow then moves to ProjetoTipoFragment, with this step on the back
 * stack.
 */
package br.com.ixvetor.nr18.projeto;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.components.AutoCompleteTextViewDropDown;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.empregador.EmpregadorService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;

public class ProjetoEmpregadorFragment extends Fragment implements  View.OnClickListener {

    private ProjetoViewModel mViewModel;
    private AutoCompleteTextViewDropDown txtEmpregador;
    private Button btnContinuar;
    private TextView tvExportEstablishment;
    private TextInputLayout tilEmpregador;
    /**
     * Name shown for the placeholder dropdown entry. That entry has a null id, which
     * preencherObjeto treats as a request to create a new client.
     */
    private static final String CRIAR_APARTIR_DESTES_DADOS = "[[Criar apartir destes dados]]";

    public static ProjetoEmpregadorFragment newInstance() {
        return new ProjetoEmpregadorFragment();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnContinuar:{
                // When the dropdown check fails, the Obra is left unchanged and the step does not
                // advance.
                if(!txtEmpregador.validarObjeto()){
                    return;
                }
                preencherObjeto();
                // getActivity is null once the fragment is detached. The back-stack entry lets
                // Back return to this step.
                if(getActivity() != null){
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, ProjetoTipoFragment.newInstance())
                            .addToBackStack(ProjetoEmpregadorFragment.this.getClass().getName())
                            .commit();
                }
            }
            break;
        }
    }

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
            switch (view.getId()){
                case R.id.txtEmpregador:{
                    break;
                }
            }
        }
    }

    private void carregarCampos() {
        // With no Obra yet, as in a brand-new project, the dropdown is left as inflated.
        if(mViewModel.getProjeto() == null){
            return;
        }
        // Reads the stored copy by id, so the export flags come from the database rather than from
        // in-memory edits. Null means the Obra has not been saved yet.
        Obra obra = new ObraDao().localizarPorId(mViewModel.getProjeto().getId());
        // The field stays editable when the Obra is not stored, or when it is exported and its
        // client is absent or also exported. It is locked in every other case. For example, a
        // stored Obra whose exportado flag is false is locked.
        if (obra ==  null || (obra.isExportado() && (obra.getCliente() ==  null || obra.getCliente().isExported()))) {
            /*
             * Lista Empregadores
             */
            List<Cliente> clientes = new EmpregadorService().listar();
            Cliente clienteNovo = new Cliente();
            clienteNovo.setId(null);
            clienteNovo.setNome(CRIAR_APARTIR_DESTES_DADOS);
            clienteNovo.setEmail("sem.email@example.com");
            // The placeholder goes at the end of the list, after all listed employers.
            clientes.add(clienteNovo);

            txtEmpregador.inicializar(tilEmpregador, clientes);
            txtEmpregador.setObjeto(mViewModel.getProjeto().getCliente());
        }else{
            txtEmpregador.inicializar(tilEmpregador, new EmpregadorService().listar());
            txtEmpregador.setObjeto(mViewModel.getProjeto().getCliente());
            // Disabling the layout blocks a change of employer, and tvExportEstablishment explains
            // why.
            tilEmpregador.setEnabled(false);
            tvExportEstablishment.setVisibility(View.VISIBLE);
        }
    }

    private void preencherObjeto() {
        if (mViewModel.getProjeto() ==  null) {
            // A flow started without an Obra gets a new one here, with a freshly generated UUID.
            mViewModel.setProjeto(new Obra());
            mViewModel.getProjeto().setId(UuidGenerator.getInstance().generate());
        }
        // Every pass through this step marks the Obra as not exported, whether or not the employer
        // changed.
        mViewModel.getProjeto().setExportado(false);

        Cliente clienteSelecionado = (Cliente) txtEmpregador.getObjeto();
        // No selection, or the placeholder, creates a new Cliente named after the project and
        // linked to the logged-in client. It is saved at once, so its id exists in the database
        // before the Obra refers to it.
        if (clienteSelecionado == null || clienteSelecionado.getId() == null) {
            clienteSelecionado = new Cliente();
            clienteSelecionado.setId(UuidGenerator.getInstance().generate());
            clienteSelecionado.setNome(mViewModel.getProjeto().getNome());
            clienteSelecionado.setCliente(Moblean.getClienteLogado());
            clienteSelecionado.setExported(false);
            try {
                DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class).createOrUpdate(clienteSelecionado);
            } catch (SQLException e) {
                // On a save failure the error is only logged, and the Obra still receives the
                // unsaved client and its id.
                Crashlytics.logException(e);
            }
        }
        // Both the object and its id are set, so the two stay consistent.
        mViewModel.getProjeto().setCliente(clienteSelecionado);
        mViewModel.getProjeto().setIdCliente(clienteSelecionado.getId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.projeto_empregador_fragment, container, false);
        // The view model is taken from the activity, not the fragment, so it is the same instance
        // the other steps use.
        mViewModel = ViewModelProviders.of(getActivity()).get(ProjetoViewModel.class);
        txtEmpregador = view.findViewById(R.id.txtEmpregador);
        tilEmpregador = view.findViewById(R.id.tilEmpregador);
        btnContinuar = view.findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);
        tvExportEstablishment = view.findViewById(R.id.tvExportEstablishment);

        // This must run after the views are found, because it fills txtEmpregador and may disable
        // tilEmpregador.
        carregarCampos();
        return view;
    }
}
