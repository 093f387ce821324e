/*
 * Last company step: shows the company-size options from "cf_numero_de_colaboradores" and stores
 * the choice in the shared Cliente. It then saves the Cliente, exports the user, updates the
 * completion and tutorial preferences and finishes the activity. The heading shown depends on the
 * area picked in ProfileAreaFragment, so this fragment relies on that step having filled the
 * client's areaAtuacao.
 */
package br.com.ixvetor.nr18.usuario;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.ClienteDao;
import br.com.ixvetor.nr18.sistema.TabelaPersonalizada;
import br.com.ixvetor.nr18.sistema.TabelaPersonalizadaService;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import java.util.List;

public class ProfileTeamFragment extends Fragment implements View.OnClickListener {

    private ProfileViewModel mViewModel;
    private List<TabelaPersonalizada> numeroColaboradores;
    private RadioGroup rgNumeroTrabalhadores;
    private TextView txtIndustria;
    private TextView txtAssessoria;
    private Button btnContinuar;


    private void preencherObjeto() {
        // Uses the id-to-index mapping from onCreateView: the checked id i is the i-th option.
        // Call this only after validation, since -1 means nothing is checked.
        TabelaPersonalizada tabelaPersonalizada = numeroColaboradores.get(rgNumeroTrabalhadores.getCheckedRadioButtonId());
        mViewModel.getUsuario().getCliente().setNumeroColaborador(tabelaPersonalizada.getValor());
    }

    @SuppressLint("ResourceType")
    private boolean validarNumeroColaborador() {

        // Ids start at 0, so any non-negative id is a choice; -1 means none.
        boolean selecionado = rgNumeroTrabalhadores.getCheckedRadioButtonId() >= 0;

        if (!selecionado) {
            Funcoes.mostrarMensagem(getActivity(), R.string.selecione_uma_opcao);
        }

        return selecionado;
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.btnContinuar){

            if (!validarNumeroColaborador()) {
                return;
            }

            preencherObjeto();

            ClienteDao clienteDao = new ClienteDao();
            clienteDao.salvar(mViewModel.getUsuario().getCliente());

            UsuarioService usuarioService = new UsuarioService();
            // The export receives the host activity, which must be ProfileActivity for this cast
            // to succeed.
            usuarioService.exportar((ProfileActivity) getActivity(), mViewModel.getUsuario());

            MyFirebaseAnalytics.logEventoFirebase("evt_complemento_finalizou");
            // The request flag becomes false. The tutorial flag is set to true only if absent, so
            // a stored value, whether true or false, is kept.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Preferencias.getSolicitarPreenchimentoComplementoCadastro(), false);
            if (!sharedPreferences.contains(Preferencias.getApresentarTutorialInicio())){
                editor.putBoolean(Preferencias.getApresentarTutorialInicio(), true);
            }
            // apply() queues the write asynchronously, so finish() right after it does not wait on
            // the disk.
            editor.apply();
            // Closing the activity ends the flow, and the fragments on the back stack go with it.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retorno = inflater.inflate(R.layout.complemento_equipe_fragment, container, false);

        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);

        txtAssessoria = retorno.findViewById(R.id.txtAssessoria);
        txtIndustria = retorno.findViewById(R.id.txtIndustria);

        // Case-insensitive substring test. An area such as "Assessoria em Segurança" or
        // "CONSULTORIA" shows the advisory heading; anything else shows the industry heading.
        if (mViewModel.getUsuario().getCliente().getAreaAtuacao().toLowerCase().contains("assessoria")
            || mViewModel.getUsuario().getCliente().getAreaAtuacao().toLowerCase().contains("consultoria")) {
            txtIndustria.setVisibility(View.GONE);
            txtAssessoria.setVisibility(View.VISIBLE);
        } else {
            txtIndustria.setVisibility(View.VISIBLE);
            txtAssessoria.setVisibility(View.GONE);
        }


        TabelaPersonalizadaService tabelaPersonalizadaService = new TabelaPersonalizadaService(getActivity());
        numeroColaboradores = tabelaPersonalizadaService.listarPorTabela("cf_numero_de_colaboradores");

        rgNumeroTrabalhadores = retorno.findViewById(R.id.rgNumeroColaboradores);
        // A manual counter gives each button its index in numeroColaboradores as its id, matching
        // preencherObjeto.
        int i = 0;
        for (TabelaPersonalizada tabelaPersonalizada : numeroColaboradores) {
            AppCompatRadioButton radioButton = new AppCompatRadioButton(getContext());
            radioButton.setId(i);
            radioButton.setText(tabelaPersonalizada.getValor());
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            radioButton.setPadding(5, 20, 5, 20);
            radioButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.cinza_onsafety_claro));

            // Pre-checks the stored company size, so returning here shows the earlier choice.
            if (mViewModel.getUsuario().getCliente() != null && tabelaPersonalizada.getValor().equals(mViewModel.getUsuario().getCliente().getNumeroColaborador())) {
                radioButton.setChecked(true);
            }

            rgNumeroTrabalhadores.addView(radioButton);
            i++;
        }

        btnContinuar = retorno.findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);

        return retorno;
    }

    public static ProfileTeamFragment newInstance() {
        return new ProfileTeamFragment();
    }
}
