/*
 * Lets the user pick the project type from TipoProjeto records listed from the local database, one
 * radio button per record. Each button's id is its record's index in tiposProjeto, so the checked
 * id maps straight back to the list. This mapping is used both to restore the project's idTipoObra
 * and to store a new choice. On Continuar, the chosen type id is written into the shared project
 * and the screen moves on to ProjetoEnderecoFragment through the back stack.
 */
package br.com.ixvetor.nr18.projeto;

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
import br.com.ixvetor.nr18.bean.TipoProjeto;
import br.com.ixvetor.nr18.dao.TipoProjetoDao;
import br.com.ixvetor.utils.Funcoes;

import java.util.List;

public class ProjetoTipoFragment extends Fragment implements View.OnClickListener {

    private ProjetoViewModel mViewModel;
    private List<TipoProjeto> tiposProjeto;
    private Button btnContinuar;
    private RadioGroup rgTipos;

    /**
     * Builds a TipoProjeto holding only the stored id and finds it with indexOf, so the match
     * follows TipoProjeto.equals. The index found is also the button id: if the stored type is
     * third in the list, pos is 2 and check(2) selects it. A pos of -1 leaves nothing checked.
     */
    private void carregarCampos() {
        if (mViewModel.getProjeto() == null) return;

        TipoProjeto tipoProjeto = new TipoProjeto();
        tipoProjeto.setId(mViewModel.getProjeto().getIdTipoObra());

        int pos = tiposProjeto.indexOf(tipoProjeto);
        if (pos >= 0) {
            rgTipos.check(pos);
        }
    }

    /**
     * Repeats the selection check. When no project exists, it shows a message and changes nothing;
     * onClick then sees the null project and stays on this screen.
     */
    private void preencherObjeto() {
        if (!validarTipo()) return;

        if (mViewModel.getProjeto() == null) {
            String msg = "Não é possível continuar. Volte para a tela anterior e tente novamente";
            Funcoes.mostrarMensagem(getActivity(), msg);
            return;
        }
        // Using the checked id as a list index works only because onCreateView gave the buttons
        // the ids 0 through size-1.
        TipoProjeto tipoProjeto = tiposProjeto.get(rgTipos.getCheckedRadioButtonId());
        mViewModel.getProjeto().setIdTipoObra(tipoProjeto.getId());
    }




    /**
     * An empty RadioGroup reports -1, and ids start at 0, so ">= 0" means some type is selected
     * and index 0 is a valid choice.
     */
    @SuppressLint("ResourceType")
    private boolean validarTipo() {
        boolean isValido = rgTipos.getCheckedRadioButtonId() >= 0;
        if (!isValido) {
            Funcoes.mostrarMensagem(getActivity(), R.string.selecione_um_tipo);
        }
        return isValido;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnContinuar) {
            if (!validarTipo()) return;
            preencherObjeto();
            // Navigation is skipped when preencherObjeto found no project.
            if (mViewModel.getProjeto() == null) return;
            if (getActivity() != null) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, ProjetoEnderecoFragment.newInstance())
                        .addToBackStack(this.getClass().getName()) //coloca o fragment atual na pilha de navegacao
                        .commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.projeto_tipo_fragment, container, false);

        mViewModel = ViewModelProviders.of(getActivity()).get(ProjetoViewModel.class);
        TipoProjetoDao tipoProjetoDao = new TipoProjetoDao();
        // The list is loaded again each time the view is created, and the button ids are rebuilt
        // from it below.
        tiposProjeto = tipoProjetoDao.listar();

        rgTipos = view.findViewById(R.id.rgTipos);
        // o id de cada opcao e a posicao do tipo na lista
        for (int i = 0; i < tiposProjeto.size(); i++) {
            TipoProjeto tipoProjeto = tiposProjeto.get(i);

            AppCompatRadioButton rb = new AppCompatRadioButton(getContext());
            rb.setId(i);
            rb.setText(tipoProjeto.getDescricao());
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            rb.setPadding(5, 20, 5, 20);
            rb.setTextColor(ContextCompat.getColor(getActivity(), R.color.cinza_onsafety_claro));

            rgTipos.addView(rb);
        }

        btnContinuar = view.findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);
        carregarCampos();
        return view;
    }

    public static ProjetoTipoFragment newInstance() {
        return new ProjetoTipoFragment();
    }

}
