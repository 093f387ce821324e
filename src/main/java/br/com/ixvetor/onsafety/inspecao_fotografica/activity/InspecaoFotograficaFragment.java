/*
 * Fragment screen for the photographic inspection of the project selected in Moblean. It shows a
 * summary of the inspection stored for that project and lets the user start a new one, continue it
 * or export it. listar reloads the inspection from InspecaoFotograficaDao into the
 * inspecaoFotografica field, which the click handlers then read. onResume calls listar each time
 * the screen returns, and onCreateView also calls recarregarTela on a fresh start. When connected,
 * recarregarTela also starts SetorService, NormaService, ChecklistService and EncarregadoService
 * refreshes, passing this fragment as the ApiInterface callback. Creating a new inspection first
 * deletes the project's existing ones and then opens the sector list.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseFragment;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.norma.NormaService;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.onsafety.base.bean.BaseBean;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.socket.Transferencia;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Funcoes;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class InspecaoFotograficaFragment extends BaseFragment implements ApiInterface, View.OnClickListener {

    private ProgressBar progressBar;

    private TextView projetoText;
    private TextView finalizarButton;
    private TextView setoresText;
    private TextView fotosText;
    private TextView setoresSemFotosText;
    private TextView iniciadoEmText;
    private TextView criadoPorText;
    private TextView naoAssinadaText;
    private LinearLayout informacoesLayout;

    /**
     * Inspection of the selected project as last loaded by listar or created by criarInspecao. It
     * is null when none exists, and that decides what the buttons do and which views listar shows.
     */
    private InspecaoFotografica inspecaoFotografica;

    /**
     * Opens the sector list of the current inspection, passing its id as a UUID string under the
     * same extra key that the item screen reads. With no inspection it only shows a message.
     */
    private void abrirListagemSetores() {
        if (inspecaoFotografica == null) {
            Funcoes.mostrarMensagem(getActivity(), "Registro não existente. Para criar, clique em Novo...");
        } else {
            Intent intent = new Intent(getActivity(), ListagemInspecaoFotograficaSetorActivity.class);
            intent.putExtra("parametro_id_inspecao_fotografica", Funcoes.getStringUUID(inspecaoFotografica.getId()));
            getActivity().startActivity(intent);
        }
    }

    /**
     * Shows the progress bar and starts a sector refresh for the selected project; escreverStatus
     * hides the bar again on OFFLINE, SUCESSO or FALHA.
     */
    private void atualizarSetores() {
        progressBar.setVisibility(View.VISIBLE);
        new SetorService().atualizar(this, Moblean.getIdProjetoSelecionado());
    }

    /**
     * With no inspection a new one is created at once. Otherwise the user must confirm replacing
     * the current one, whose creation date appears in the message, by ticking a checkbox in the
     * dialog.
     */
    private void confirmarNovaInspecao() {
        if (inspecaoFotografica == null) {
            criarInspecao();
        } else {
            String mensagem = getActivity().getResources().getString(R.string.mensagem_confirmacao_nova_inspecao_fotografica_variavel, DatePickerEditText.SDF_DATA_BR.format(inspecaoFotografica.getDataCriacao()));
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmacao_novo, null);
            final TextView mensagemText = (TextView) view.findViewById(R.id.tvMensagem);
            mensagemText.setText(mensagem);
            // Both buttons get null listeners here. A null negative listener still lets that
            // button close the dialog, while the positive one is rewired in onShow.
            final Dialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.leia_antes_de_continuar).setView(view)
                    .setPositiveButton(R.string.sim, null)
                    .setNegativeButton(R.string.nao_e_voltar, null)
                    .create();
            // O botão positivo só fecha o diálogo quando a confirmação estiver marcada
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox confirmacaoCheckBox = ((AlertDialog) dialog).findViewById(R.id.ckConfirmacao);
                            if (confirmacaoCheckBox != null && confirmacaoCheckBox.isChecked()) {
                                criarInspecao();
                                dialog.dismiss();
                            } else {
                                Funcoes.mostrarMensagem(getActivity(), R.string.marque_checkbox_para_continuar);
                            }
                        }
                    });
                }
            });
            // Showing a dialog for an activity that is finishing can fail because its window is
            // going away, so the dialog is skipped then.
            if (!getActivity().isFinishing())
                alertDialog.show();
        }
    }

    /**
     * Order matters: old inspections are removed before the new one is saved, otherwise the lookup
     * by project in the loop would also find and delete the new record.
     */
    private void criarInspecao() {
        // Remove do app as inspeções anteriores do projeto antes de criar a nova
        BaseBean bean;
        bean = new InspecaoFotograficaDao().localizarPorIdProjeto(Moblean.getIdProjetoSelecionado());
        // The lookup is repeated after each deletion, so the loop ends only once no inspection is
        // found for the project, however many there were.
        while (bean != null) {
            new InspecaoFotograficaDao().excluirDoApp(bean.getId());
            bean = new InspecaoFotograficaDao().localizarPorIdProjeto(Moblean.getIdProjetoSelecionado());
        }


        // Creator and executor both start as the logged-in user, and both dates are set to now.
        // listar later reads the creation date for the age colouring and the executor id for the
        // signature notice.
        inspecaoFotografica = new InspecaoFotografica();
        inspecaoFotografica.setDataCriacao(new Date());
        inspecaoFotografica.setDataUltimaAlteracao(new Date());
        inspecaoFotografica.setIdProjeto(Moblean.getIdProjetoSelecionado());
        inspecaoFotografica.setIdUsuario(Moblean.getUsuarioLogado().getId());
        inspecaoFotografica.setIdUsuarioExecutor(Moblean.getUsuarioLogado().getId());
        // abrirListagemSetores runs after saving, with the field already pointing at the new
        // inspection, so it does not take its null branch here.
        new InspecaoFotograficaDao().salvar(inspecaoFotografica);
        abrirListagemSetores();
    }


    /**
     * Starts both refreshes without showing the progress bar; results come back through this
     * fragment's ApiInterface methods.
     */
    public void carregarChecklists() {
        new NormaService().atualizar(this);
        new ChecklistService().atualizar(this);
    }

    /**
     * Any service given this fragment as callback can report here. The first OFFLINE, SUCESSO or
     * FALHA that arrives hides the bar, even if another refresh is still running. Other statuses
     * leave the bar as it is, and only FALHA posts a notification with the received message.
     */
    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String mensagem) {
        switch (statusOperacao) {
            case OFFLINE:
            case SUCESSO:
                progressBar.setVisibility(View.GONE);
                break;
            case FALHA:
                progressBar.setVisibility(View.GONE);
                Transferencia.mostrarNotificacao(R.string.falha_ao_atualizar_inspecoes_fotograficas, mensagem);
                break;
        }
    }

    /**
     * The search key is ignored, and the inspection is reread from the database for the selected
     * project. This is how changes made in other screens show up when onResume calls this method.
     */
    @Override
    public void listar(String chaveBusca) {
        inspecaoFotografica = new InspecaoFotograficaDao().localizarPorIdProjeto(Moblean.getIdProjetoSelecionado());
        projetoText.setText(Moblean.getProjetoSelecionado().getNome());
        if (inspecaoFotografica == null) {
            informacoesLayout.setVisibility(View.GONE);
            finalizarButton.setVisibility(View.GONE);
        } else {
            informacoesLayout.setVisibility(View.VISIBLE);
            finalizarButton.setVisibility(View.VISIBLE);

            // getQuantityString uses the count both to choose the plural entry and as the format
            // argument: a count of 1 picks the singular entry, and 3 picks the plural entry with 3
            // filled in.
            int setores = inspecaoFotografica.getQtdeSetores();
            setoresText.setText(Funcoes.fromHtml(getActivity().getResources().getQuantityString(R.plurals.variavel_setores, setores, setores)));

            fotosText.setText(Funcoes.fromHtml(getActivity().getResources().getQuantityString(R.plurals.variavel_fotos, inspecaoFotografica.getQtdeFotos(), inspecaoFotografica.getQtdeFotos())));

            setoresSemFotosText.setText(Funcoes.fromHtml(getActivity().getResources().getQuantityString(R.plurals.variavel_setores_sem_fotos, inspecaoFotografica.getQtdeSetoresSemFotos(), inspecaoFotografica.getQtdeSetoresSemFotos())));

            iniciadoEmText.setText(Funcoes.fromHtml(getActivity().getResources().getString(R.string.iniciado_em_variavel, DatePickerEditText.SDF_DATA_HORA_BR.format(inspecaoFotografica.getDataCriacao()))));
            // Age of the inspection in whole hours, truncated. Created 50 hours ago gives
            // 180,000,000 ms, which is 50 hours, above 48, so the text is dark red; 48 hours 59
            // minutes truncates to 48 and stays light grey. Math.abs makes a future creation date
            // count the same way.
            Date agora = new Date();
            long diferencaMillis = Math.abs(agora.getTime() - inspecaoFotografica.getDataCriacao().getTime());
            long horas = TimeUnit.HOURS.convert(diferencaMillis, TimeUnit.MILLISECONDS);
            if (horas > 48) {
                iniciadoEmText.setTextColor(ContextCompat.getColor(getActivity(), R.color.vermelho_escuro));
            } else {
                iniciadoEmText.setTextColor(ContextCompat.getColor(getActivity(), R.color.cinza_onsafety_claro));
            }

            // If the creator cannot be found, criadoPorText keeps whatever text it had before.
            Usuario usuario = new UsuarioService().findById(inspecaoFotografica.getIdUsuario());
            if (usuario != null)
                criadoPorText.setText(Funcoes.fromHtml(getActivity().getResources().getString(R.string.criado_por_variavel, usuario.getNome())));
            // The not-signed notice is hidden only when both an executor id and a signature path
            // are set.
            if (inspecaoFotografica.getIdUsuarioExecutor() != null && inspecaoFotografica.getCaminhoAssinaturaExecutor() != null)
                naoAssinadaText.setVisibility(View.GONE);
            else
                naoAssinadaText.setVisibility(View.VISIBLE);

        }
    }

    /**
     * New and Continue both require the INSPECAO_FOTOGRAFICA_CADASTRAR permission, and when
     * verificarPermissaoComAlerta returns false the click simply ends. Continue relies on
     * abrirListagemSetores to handle a missing inspection.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnNovo) {
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.INSPECAO_FOTOGRAFICA_CADASTRAR)) {
                return;
            }
            confirmarNovaInspecao();
        } else if (view.getId() == R.id.btnContinuar) {
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.INSPECAO_FOTOGRAFICA_CADASTRAR)) {
                return;
            }
            abrirListagemSetores();
        } else if (view.getId() == R.id.btnFinalizar) {
            // Passes the inspection and project ids as UUID strings to ExportacaoActivity, plus a
            // tipo_exportacao value naming the photographic inspection. It reads
            // inspecaoFotografica without a null check, relying on listar showing this button only
            // when an inspection was found.
            Intent intent = new Intent(getActivity(), ExportacaoActivity.class);
            intent.putExtra("parametro_id_inspecao_fotografica", Funcoes.getStringUUID(inspecaoFotografica.getId()));
            intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(inspecaoFotografica.getIdProjeto()));
            intent.putExtra("tipo_exportacao", "tipo_exportacao_inspecao_fotografica");
            getActivity().startActivity(intent);
        }
    }

    /**
     * The search item is removed, since listar ignores any key, and the
     * menu_trocar_estabelecimento items are added before super runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.removeItem(R.id.menu_buscar);
        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        CoordinatorLayout rootView = (CoordinatorLayout) inflater.inflate(R.layout.fragment_inspecao_fotografica, container, false);
        projetoText = (TextView) rootView.findViewById(R.id.tvProjeto);

        TextView novoButton = (TextView) rootView.findViewById(R.id.btnNovo);
        novoButton.setOnClickListener(this);

        TextView continuarButton = (TextView) rootView.findViewById(R.id.btnContinuar);
        continuarButton.setOnClickListener(this);

        finalizarButton = rootView.findViewById(R.id.btnFinalizar);
        finalizarButton.setOnClickListener(this);

        informacoesLayout = rootView.findViewById(R.id.llInformacoes);
        setoresText = (TextView) rootView.findViewById(R.id.tvSetores);
        fotosText = rootView.findViewById(R.id.tvFotos);
        setoresSemFotosText = rootView.findViewById(R.id.tvSetoresSemFotos);
        iniciadoEmText = rootView.findViewById(R.id.tvIniciadoEm);
        criadoPorText = rootView.findViewById(R.id.tvCriadoPor);
        naoAssinadaText = rootView.findViewById(R.id.tvInspecaoNaoAssinada);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The full reload, with network refreshes, and the app-rating prompt run only on a fresh
        // start, not when restored from saved state; onResume lists the local data in both cases.
        if (savedInstanceState == null) {
            recarregarTela("");
            AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the keyboard hidden and relists each time the fragment comes back, for example
        // after returning from the sector list or the export screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        listar("");
    }

    /**
     * Offline, only local data is listed. Online, the local data is listed first and the four
     * service refreshes start afterwards, so the screen is filled before any network reply.
     */
    @Override
    public void recarregarTela(String chaveBusca) {

        if (Conectividade.isConnected()) {

            listar("");
            atualizarSetores();
            carregarChecklists();
            carregarEncarregados();
        } else {
            listar("");
        }
    }

    public void carregarEncarregados() {
        new EncarregadoService().atualizar(this);
    }

    /**
     * These three callbacks only forward to the default methods of ApiInterface.
     */
    @Override
    public void onError(Throwable e, Response response) {
        ApiInterface.super.onError(e, response);
    }

    @Override
    public void onProgress(int progress, String label) {
        ApiInterface.super.onProgress(progress, label);
    }

    @Override
    public void onResult(String label) {
        ApiInterface.super.onResult(label);
    }
}
