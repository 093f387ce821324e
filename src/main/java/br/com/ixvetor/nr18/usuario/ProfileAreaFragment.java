/*
 * Company-area step. It lists the business areas from the "cf_atuacao_da_empresa" custom table as
 * radio buttons and stores the chosen value in the shared Cliente. It then saves the Cliente
 * through ClienteDao and moves on to ProfileTeamFragment. Each button's id is its index in areas,
 * which is how a checked id maps back to its list entry.
 */
package br.com.ixvetor.nr18.usuario;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.dao.ClienteDao;
import br.com.ixvetor.nr18.sistema.TabelaPersonalizada;
import br.com.ixvetor.nr18.sistema.TabelaPersonalizadaService;
import br.com.ixvetor.utils.Funcoes;

import java.util.List;

public class ProfileAreaFragment extends Fragment implements View.OnClickListener {

    private ProfileViewModel mViewModel;
    private List<TabelaPersonalizada> areas;
    private RadioGroup rgAreas;
    private Button btnContinuar;

    private void preencherObjeto() {
        // This works because onCreateView gave each button the id i: choosing the third area
        // checks id 2 and reads areas.get(2). Call it only after validarArea has confirmed a
        // selection, since an unchecked group returns -1.
        TabelaPersonalizada tabelaPersonalizada = areas.get(rgAreas.getCheckedRadioButtonId());
        mViewModel.getUsuario().getCliente().setAreaAtuacao(tabelaPersonalizada.getValor());
    }

    @SuppressLint("ResourceType")
    private boolean validarArea() {

        // RadioGroup reports -1 when nothing is checked, and the ids start at 0, so zero counts as
        // a valid choice.
        boolean selecionado = rgAreas.getCheckedRadioButtonId() >= 0;

        if (!selecionado) {
            Funcoes.mostrarMensagem(getActivity(), R.string.selecione_uma_opcao);
        }

        return selecionado;
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.btnContinuar){

            if (!validarArea()) {
                return;
            }

            preencherObjeto();

            ClienteDao clienteDao = new ClienteDao();
            clienteDao.salvar(mViewModel.getUsuario().getCliente());

            // The fragment may already be detached when the click arrives. addToBackStack lets
            // Back return to this step, and the earlier selection is re-checked from the
            // ViewModel.
            if (getActivity() != null){
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, ProfileTeamFragment.newInstance())
                        .addToBackStack(getClass().getName())
                        .commit();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retorno = inflater.inflate(R.layout.complemento_area_fragment, container, false);

        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);

        TabelaPersonalizadaService tabelaPersonalizadaService = new TabelaPersonalizadaService(getActivity());
        areas = tabelaPersonalizadaService.listarPorTabela("cf_atuacao_da_empresa");

        rgAreas = retorno.findViewById(R.id.rgAreas);

        for (int i = 0; i < areas.size(); i++) {
            TabelaPersonalizada tabelaPersonalizada = areas.get(i);
            AppCompatRadioButton radioButton = new AppCompatRadioButton(getContext());
            // The id equals the list index; preencherObjeto depends on this mapping.
            radioButton.setId(i);
            radioButton.setText(tabelaPersonalizada.getValor());
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            radioButton.setPadding(5, 20, 5, 20);
            radioButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.cinza_onsafety_claro));

            // Pre-checks the button whose text equals the area already stored in the client, so
            // returning to this step shows the earlier answer.
            if (mViewModel.getUsuario().getCliente() != null && tabelaPersonalizada.getValor().equals(mViewModel.getUsuario().getCliente().getAreaAtuacao())) {
                radioButton.setChecked(true);
            }

            rgAreas.addView(radioButton);
        }

        btnContinuar = retorno.findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);

        return retorno;
    }

    public static ProfileAreaFragment newInstance() {
        return new ProfileAreaFragment();
    }
}
