/*
 * First step of the flow. It asks for a job title drawn from the "cf_cargo_1" custom table and
 * saves it through UsuarioService. Job seekers and students then go straight to
 * ProfileClosureFragment; everyone else goes to ProfileCompanyFragment. The list is not read when
 * the view is created. Instead, onCreateView asks TabelaPersonalizadaService to refresh, and the
 * radio buttons are built only when escreverStatus reports success for that table.
 */
package br.com.ixvetor.nr18.usuario;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.nr18.sistema.TabelaPersonalizada;
import br.com.ixvetor.nr18.sistema.TabelaPersonalizadaService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import java.util.List;

public class ProfileJobTitleFragment extends Fragment implements View.OnClickListener, ITransferencia {

    private ProfileViewModel mViewModel;
    private List<TabelaPersonalizada> cargos;
    private RadioGroup rgCargos;
    private Button btnContinuar;
    /**
     * Kept so the asynchronous refresh callback can build the buttons into the inflated layout.
     */
    private View view;

    /**
     * Compared against the stored cargo text; these exact strings select the short path to the
     * closure screen.
     */
    private static final String UNEMPLOYED = "A procura de oportunidade";
    private static final String STUDENT = "Estudante";

    private void preencherObjeto() {
        // Button ids equal list indexes, so the checked id is the position in cargos. For example,
        // checking the first button gives id 0 and cargos.get(0).
        TabelaPersonalizada tabelaPersonalizada = cargos.get(rgCargos.getCheckedRadioButtonId());
        mViewModel.getUsuario().setCargo(tabelaPersonalizada.getValor());
    }

    private boolean validarCargo() {
        // rgCargos stays null until the roles have loaded, so pressing continue before then shows
        // the prompt instead of failing.
        boolean selecionado = rgCargos != null && rgCargos.getCheckedRadioButtonId() >= 0;

        if (!selecionado) {
            Funcoes.mostrarMensagem(getActivity(), R.string.what_is_your_job_position);
        }

        return selecionado;
    }

    private void fillRoles(View view) {
        TabelaPersonalizadaService tabelaPersonalizadaService = new TabelaPersonalizadaService(getActivity());
        cargos = tabelaPersonalizadaService.listarPorTabela("cf_cargo_1");

        rgCargos = view.findViewById(R.id.rgCargos);

        for (int i = 0; i < cargos.size(); i++) {
            TabelaPersonalizada tabelaPersonalizada = cargos.get(i);
            AppCompatRadioButton radioButton = new AppCompatRadioButton(getContext());
            radioButton.setId(i);
            radioButton.setText(tabelaPersonalizada.getValor());
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            radioButton.setPadding(5, 20, 5, 20);
            radioButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.cinza_onsafety_claro));

            // Pre-checks the role already stored on the user, so revisiting this step keeps the
            // answer.
            if (mViewModel.getUsuario() != null && tabelaPersonalizada.getValor().equals(mViewModel.getUsuario().getCargo())) {
                radioButton.setChecked(true);
            }

            rgCargos.addView(radioButton);
        }
    }

    @Override
    public void escreverStatus(TipoOperacao operacao, StatusOperacao status, String tabela) {
        // Reacts only to a successful refresh of the role table; other tables or failures leave
        // the screen unchanged. view is null before onCreateView, in which case nothing is built.
        if (StatusOperacao.SUCESSO.equals(status) && "cf_cargo_1".equals(tabela)) {
            if (view != null) {
                fillRoles(view);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnContinuar) {
            if (!validarCargo()) {
                return;
            }

            preencherObjeto();

            // A save failure is reported but does not stop navigation.
            try {
                UsuarioService usuarioService = new UsuarioService();
                usuarioService.salvar(mViewModel.getUsuario());
            } catch (Exception e) {
                Crashlytics.logException(e);
                Funcoes.mostrarMensagem(getActivity(), "Falha ao salvar usuário.");
            }

            if (getActivity() != null) {

                // Example: the cargo "Estudante" goes to the closure screen, skipping the company,
                // area and team steps.
                if (UNEMPLOYED.equals(mViewModel.getUsuario().getCargo()) || STUDENT.equals(mViewModel.getUsuario().getCargo())) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, ProfileClosureFragment.newInstance())
                            .addToBackStack(getClass().getName())
                            .commit();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, ProfileCompanyFragment.newInstance())
                            .addToBackStack(getClass().getName())
                            .commit();
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.complemento_cargo_fragment, container, false);

        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);

        TabelaPersonalizadaService tabelaPersonalizadaService = new TabelaPersonalizadaService(getActivity());
        // Passes this fragment as the ITransferencia listener, whose escreverStatus builds the
        // list when the refresh finishes.
        tabelaPersonalizadaService.atualizar(this);

        btnContinuar = view.findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);

        return view;
    }

    public static ProfileJobTitleFragment newInstance() {
        return new ProfileJobTitleFragment();
    }
}
