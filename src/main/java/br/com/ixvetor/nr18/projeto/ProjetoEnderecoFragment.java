/*
 * Collects the address and registration number of the project held in the shared ProjetoViewModel,
 * then saves the project locally and sends it to the server. onCreateView binds the views and
 * installs a radio listener that swaps between four input masks on the registration field. It
 * hands the progress bar and retry button to the view model and then fills the fields from any
 * existing project. On Finalizar, preencherObjeto copies and validates the input. The project is
 * then created or updated through an ORMLite Dao and exported by salvarRemoto, and only a newly
 * created project is linked to the logged-in user before the activity closes. The retry button
 * only repeats the export.
 */
package br.com.ixvetor.nr18.projeto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.TipoProjeto;
import br.com.ixvetor.nr18.bean.UsuarioProjeto;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.TipoProjetoDao;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.esocial.TipoInscricao;
import br.com.ixvetor.socket.Exportacao;
import br.com.ixvetor.socket.ObjetoSocket;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MascaraCpfCnpj;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import com.google.android.material.textfield.TextInputEditText;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjetoEnderecoFragment extends Fragment implements View.OnClickListener {

    /**
     * Obtained from the activity in onCreateView, so this fragment edits the same Obra that the
     * name and type fragments filled in earlier.
     */
    private ProjetoViewModel mViewModel;
    private TextInputEditText txtEndereco, txtNumero, txtComplemento, txtBairro, txtNumeroInscricaoProjeto;
    private RadioGroup rgTipoInscricaoProjeto;
    /**
     * Built once in onCreateView; the radio listener detaches all four before attaching the chosen
     * one, so at most one mask formats the field at a time.
     */
    private TextWatcher mascaraCnpj, mascaraCaepf, mascaraCno, mascaraCpf;

    private Button btnFinalizar;

    /**
     * Returns early when no project exists. Checking a radio button here fires the listener
     * installed in onCreateView, which attaches the matching mask, reformats the number already
     * set in the field and writes the type back to the project, so this must run after that
     * listener exists.
     */
    private void carregarCampos() {
        if (mViewModel.getProjeto() == null) return;
        txtEndereco.setText(mViewModel.getProjeto().getEndereco());
        txtNumero.setText(mViewModel.getProjeto().getNumero());
        txtComplemento.setText(mViewModel.getProjeto().getComplemento());
        txtBairro.setText(mViewModel.getProjeto().getBairro());
        txtNumeroInscricaoProjeto.setText(mViewModel.getProjeto().getNumeroInscricao());
        // A null type, or a value matching none of the four cases, leaves every button unchecked
        // and no mask attached.
        if (mViewModel.getProjeto().getTipoInscricao() != null) {
            switch (mViewModel.getProjeto().getTipoInscricao()) {
                case TipoInscricao.TP_INSCR_PJ:
                    rgTipoInscricaoProjeto.check(R.id.rbCnpj);
                    break;
                case TipoInscricao.TP_INSCR_CAEPF:
                    rgTipoInscricaoProjeto.check(R.id.rbCaepf);
                    break;
                case TipoInscricao.TP_INSCR_CNO:
                    rgTipoInscricaoProjeto.check(R.id.rbCno);
                    break;
                case TipoInscricao.TP_INSCR_CPF:
                    rgTipoInscricaoProjeto.check(R.id.rbCpf);
                    break;
            }
        }
    }

    /**
     * Expects a non-null project in the view model. The four address fields are copied before
     * validation, so a rejected number still leaves them in the project. The number and the
     * exportado flag are written only when validarNumeroInscricao accepts the number; it returns
     * false after showing its error message.
     */
    private boolean preencherObjeto() {

        mViewModel.getProjeto().setEndereco(txtEndereco.getText().toString());
        mViewModel.getProjeto().setNumero(txtNumero.getText().toString());
        mViewModel.getProjeto().setComplemento(txtComplemento.getText().toString());
        mViewModel.getProjeto().setBairro(txtBairro.getText().toString());

        // The text is validated as typed, including any mask characters, and the type comes from
        // the project, where the radio listener stored it.
        boolean isNumeroInscricaoValido = validarNumeroInscricao(
                txtNumeroInscricaoProjeto.getText().toString(),
                mViewModel.getProjeto().getTipoInscricao()
        );

        if (!isNumeroInscricaoValido) return false;

        mViewModel.getProjeto().setNumeroInscricao(txtNumeroInscricaoProjeto.getText().toString());
        mViewModel.getProjeto().setExportado(false);

        return true;
    }

    /**
     * Returns without doing anything when no project exists. Otherwise it looks up the project's
     * type locally and sends a one-key map whose list holds, in this order, the project, the
     * type's model project id and the type id. If the type is missing or has no model id, "" goes
     * in that slot. Called after a local save and again by the retry button.
     */
    private void salvarRemoto() {
        if (mViewModel.getProjeto() == null) return;

        Map<String, List<?>> objetos = new LinkedHashMap<>();

        List<Object> lista = new ArrayList<>();

        TipoProjetoDao tipoProjetoDao = new TipoProjetoDao();
        TipoProjeto tipo = tipoProjetoDao.localizarPorId(mViewModel.getProjeto().getIdTipoObra());

        lista.add(mViewModel.getProjeto());
        lista.add((tipo != null && tipo.getIdProjetoModelo() != null) ? tipo.getIdProjetoModelo() : "");
        lista.add(tipo != null ? tipo.getId() : "");

        objetos.put("tipo_informacao_projeto_novo", lista);

        // The cast requires this fragment to be hosted by ProjetoActivity; any other host throws
        // ClassCastException here.
        Exportacao exportacao = new Exportacao((ProjetoActivity) getActivity());
        exportacao.setObjetos(objetos);
        // The data travels through setObjetos; the execute call gets an empty ObjetoSocket array.
        exportacao.execute(new ObjetoSocket[0]);
    }

    /**
     * An empty number or an unset type passes without checks. Only CPF, CAEPF and CNPJ
     * (TP_INSCR_PJ) are checked, so a CNO number always passes. For example, with type
     * TP_INSCR_CPF and a number that Funcoes.isCPFValido rejects, the message reads "O numero de
     * CPF fornecido…" and the method returns false.
     */
    private boolean validarNumeroInscricao(String inscricao, Integer tipoInscricao) {

        if (inscricao == null || inscricao.isEmpty() || tipoInscricao == null) return true;

        Map<Integer, String> tipos = new HashMap<>();
        tipos.put(TipoInscricao.TP_INSCR_PJ, "CNPJ");
        tipos.put(TipoInscricao.TP_INSCR_CAEPF, "CAEPF");
        tipos.put(TipoInscricao.TP_INSCR_CPF, "CPF");

        String erro = "O numero de %s fornecido não é valido. Verifique e tente salvar novamente.";
        erro = String.format(erro, tipos.get(tipoInscricao));

        if (TipoInscricao.TP_INSCR_CPF == tipoInscricao && !Funcoes.isCPFValido(inscricao)) {
            Funcoes.mostrarMensagem(getActivity(), erro);
            return false;
        }

        if (TipoInscricao.TP_INSCR_CAEPF == tipoInscricao && !Funcoes.isCAEPFValido(inscricao)) {
            Funcoes.mostrarMensagem(getActivity(), erro);
            return false;
        }

        if (TipoInscricao.TP_INSCR_PJ == tipoInscricao && !Funcoes.isCNPJValido(inscricao)) {
            Funcoes.mostrarMensagem(getActivity(), erro);
            return false;
        }

        return true;
    }

    /**
     * For Finalizar, the steps run in order: block while loading, validate, save locally, export,
     * link the user if the project is new, then finish. A failure before finish keeps the screen
     * open with an error message. Any other clicked view with the retry button's id only re-runs
     * the export.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnFinalizar) {
            // The progress bar is the one stored in the view model by onCreateView. While it is
            // visible, saving is refused and the user is told to wait.
            if (mViewModel.getProgressBar().getVisibility() == View.VISIBLE) {
                Funcoes.mostrarMensagem(
                        getActivity(),
                        "Aguarde um instante. Estamos carregando algumas informações para seu estabelecimento."
                );
                return;
            }
            // A rejected registration number stops here, before anything is written to the
            // database.
            if (!preencherObjeto()) return;
            try {
                Dao<Obra, ?> dao = DaoManager.createDao(
                        BaseHelper.getInstance().getConnectionSource(),
                        Obra.class
                );

                // createOrUpdate inserts or updates depending on whether a row with the project's
                // id exists. New projects get a UUID in ProjetoNomeFragment, so the first save
                // reports isCreated and later saves are updates.
                Dao.CreateOrUpdateStatus createOrUpdateStatus = dao.createOrUpdate(mViewModel.getProjeto());
                // Runs after every successful local write, whether the project was created or
                // updated. The activity finishes right after, without waiting for the export.
                salvarRemoto();
                if (createOrUpdateStatus.isCreated()) {
                    // The user-project link and the analytics event are recorded only on creation,
                    // so saving an existing project again adds no further link row.
                    UsuarioProjeto usuarioProjeto = new UsuarioProjeto(
                            Moblean.getUsuarioLogado().getId(),
                            mViewModel.getProjeto().getId()
                    );
                    UsuarioProjetoDao usuarioProjetoDao = new UsuarioProjetoDao();
                    usuarioProjetoDao.salvar(usuarioProjeto);

                    MyFirebaseAnalytics.logEventoFirebase("evt_chklst_cadastrou_projeto");

                    Intent intent = new Intent();
                    intent.putExtra(
                            "parametro_id_projeto",
                            Funcoes.getStringUUID(
                                    mViewModel.getProjeto().getId()
                            )
                    );
                    // The caller gets the new project's id as a string under
                    // "parametro_id_projeto". An edited project finishes without setting a result.
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }

                // Reached for both created and updated projects; only the created case set a
                // result first.
                getActivity().finish();
            } catch (Exception e) {
                // The exception's message is put in front of the fixed text; a null message shows
                // as "null".
                Funcoes.mostrarMensagem(getActivity(), String.format("%s. Falha ao criar o projeto", e.getMessage()));
                Crashlytics.logException(e);
            }
        } else {
            // The retry button is the one stored in the view model; it re-sends the export without
            // saving locally.
            if (view.getId() == R.id.btnTentarNovamente) {
                salvarRemoto();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters below: the mask listener is installed before carregarCampos checks a
        // button, and the view model holds the shared project before any field is read.
        View view = inflater.inflate(R.layout.projeto_endereco_fragment, container, false);
        // Scoped to the activity, not the fragment, so every project fragment in the activity
        // receives the same ProjetoViewModel.
        mViewModel = ViewModelProviders.of(getActivity()).get(ProjetoViewModel.class);

        txtEndereco = view.findViewById(R.id.txtEndereco);
        txtNumero = view.findViewById(R.id.txtNumero);
        txtComplemento = view.findViewById(R.id.txtComplemento);
        txtBairro = view.findViewById(R.id.txtBairro);
        rgTipoInscricaoProjeto = view.findViewById(R.id.rgTipoInscricaoProjeto);

        txtNumeroInscricaoProjeto = view.findViewById(R.id.txtNumeroInscricaoProjeto);
        // The patterns hold 14, 14, 12 and 11 '#' positions for CNPJ, CAEPF, CNO and CPF
        // respectively.
        mascaraCnpj = MascaraCpfCnpj.insert("##.###.###/####-##", txtNumeroInscricaoProjeto);
        mascaraCaepf = MascaraCpfCnpj.insert("###.###.###/###-##", txtNumeroInscricaoProjeto);
        mascaraCno = MascaraCpfCnpj.insert("##.###.#####/##", txtNumeroInscricaoProjeto);
        mascaraCpf = MascaraCpfCnpj.insert("###.###.###-##", txtNumeroInscricaoProjeto);

        rgTipoInscricaoProjeto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Guards against this listener being attached to another group.
                if (radioGroup.getId() != R.id.rgTipoInscricaoProjeto) return;

                // Removing a watcher that is not attached has no effect in TextView, so all four
                // are removed without tracking which one is active.
                txtNumeroInscricaoProjeto.removeTextChangedListener(mascaraCnpj);
                txtNumeroInscricaoProjeto.removeTextChangedListener(mascaraCaepf);
                txtNumeroInscricaoProjeto.removeTextChangedListener(mascaraCno);
                txtNumeroInscricaoProjeto.removeTextChangedListener(mascaraCpf);

                // findViewById returns null for an id of -1, which a cleared group reports. In
                // that case no mask stays attached and the project's type is left as it was.
                RadioButton radioButton = radioGroup.findViewById(i);
                if (radioButton != null) {
                    switch (i) {
                        case R.id.rbCnpj:
                            txtNumeroInscricaoProjeto.addTextChangedListener(mascaraCnpj);
                            // The old mask's characters are stripped and the bare text is set back
                            // with the new mask attached. When switching, for example, from CPF to
                            // CNPJ, the digits are then laid out by the CNPJ pattern instead of
                            // keeping CPF punctuation.
                            txtNumeroInscricaoProjeto.setText(MascaraCpfCnpj.removerMarcara(
                                    txtNumeroInscricaoProjeto.getText().toString()
                            ));
                            mViewModel.getProjeto().setTipoInscricao(TipoInscricao.TP_INSCR_PJ);
                            break;
                        case R.id.rbCaepf:
                            txtNumeroInscricaoProjeto.addTextChangedListener(mascaraCaepf);
                            txtNumeroInscricaoProjeto.setText(MascaraCpfCnpj.removerMarcara(
                                    txtNumeroInscricaoProjeto.getText().toString()
                            ));
                            mViewModel.getProjeto().setTipoInscricao(TipoInscricao.TP_INSCR_CAEPF);
                            break;
                        case R.id.rbCno:
                            txtNumeroInscricaoProjeto.addTextChangedListener(mascaraCno);
                            txtNumeroInscricaoProjeto.setText(MascaraCpfCnpj.removerMarcara(
                                    txtNumeroInscricaoProjeto.getText().toString()
                            ));
                            mViewModel.getProjeto().setTipoInscricao(TipoInscricao.TP_INSCR_CNO);
                            break;
                        case R.id.rbCpf:
                            txtNumeroInscricaoProjeto.addTextChangedListener(mascaraCpf);
                            txtNumeroInscricaoProjeto.setText(MascaraCpfCnpj.removerMarcara(
                                    txtNumeroInscricaoProjeto.getText().toString()
                            ));
                            mViewModel.getProjeto().setTipoInscricao(TipoInscricao.TP_INSCR_CPF);
                            break;
                    }
                }


            }
        });

        // Stored in the view model so onClick can read the progress bar's visibility through
        // mViewModel.
        mViewModel.setProgressBar((ProgressBar) view.findViewById(R.id.progressBar));

        btnFinalizar = view.findViewById(R.id.btnFinalizar);
        btnFinalizar.setOnClickListener(this);

        mViewModel.setBtnTentarNovamente((Button) view.findViewById(R.id.btnTentarNovamente));
        mViewModel.getBtnTentarNovamente().setOnClickListener(this);

        // Runs last, after the views, the masks and the radio listener are ready.
        carregarCampos();
        return view;
    }

    public static ProjetoEnderecoFragment newInstance() {
        return new ProjetoEnderecoFragment();
    }

}
