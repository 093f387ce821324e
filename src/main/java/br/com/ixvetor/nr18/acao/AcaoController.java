/*
 * Opens the corrective-action screens for one list item, identified by its position.
 * abrirSelecaoAcao goes straight to the create screen when the list is empty. Otherwise it shows a
 * dialog listing the existing actions: the positive button leads to creation, and each row calls
 * back onItemClick to edit that action. Each path first checks the logged-in user's permissions,
 * then starts CadastroAcaoActivity for a result with REQUEST_CODE_CADASTRO_ACAO. The dialog is
 * kept in a field so that an item click can close it.
 */
package br.com.ixvetor.nr18.acao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.List;
import java.util.UUID;

public class AcaoController implements AcaoAdapter.OnItemClickListener {

    /**
     * Name of the intent extra under which novaAcao passes the parent id, so each caller decides
     * which key carries it.
     */
    private String origem;
    private Activity activity;
    /**
     * Set only when the selection dialog is built; onItemClick dismisses it if it is still
     * showing.
     */
    private AlertDialog dialogAcoes;

    public AcaoController(Activity activity, String origem) {
        this.activity = activity;
        this.origem = origem;
    }

    /**
     * Starts nothing when the create permission check fails. A null acaoId adds no id extra, so
     * only the position is sent back.
     */
    private void novaAcao(int posicao, UUID acaoId) {
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_CADASTRAR)) {
            return;
        }
        Intent intent = new Intent(activity, CadastroAcaoActivity.class);
        if (acaoId != null) {
            intent.putExtra(origem, Funcoes.getStringUUID(acaoId));
        }
        intent.putExtra("posicao", posicao);
        activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_ACAO);
    }

    /**
     * A null or empty list skips the dialog and the view permission and goes to creation, which
     * has its own permission check.
     */
    public void abrirSelecaoAcao(int posicao, List<Acao> acoes, UUID id) {

        if (acoes == null || acoes.isEmpty()) {
            novaAcao(posicao, id);
            return;
        }

        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_VER)) {
            return;
        }

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.fragment_listagem_acao, null);
        // The listing layout is reused inside the dialog, so pull-to-refresh is disabled and the
        // empty-list text hidden; this list is never empty here.
        dialogView.findViewById(R.id.swipeRefreshLayout).setEnabled(false);
        dialogView.findViewById(R.id.tvListaVazia).setVisibility(View.GONE);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);

        AcaoAdapter adapter = new AcaoAdapter(activity, this);
        adapter.setItens(acoes);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

        dialogAcoes = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setTitle(R.string.acoes_corretivas)
                .setPositiveButton(R.string.nova, null)
                .setNegativeButton(R.string.cancelar, null)
                .create();

        dialogAcoes.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = dialogAcoes.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        novaAcao(posicao, id);
                        // The dialog is dismissed after novaAcao even when its permission check
                        // blocked creation.
                        dialogAcoes.dismiss();
                    }
                });
            }
        });
        // Showing the dialog on a finishing activity would attach it to a window that is going
        // away, so it is skipped then.
        if (!activity.isFinishing()) {
            dialogAcoes.show();
        }
    }

    @Override
    public void onItemClick(Acao acao) {
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_ALTERAR)) {
            return;
        }
        UUID usuarioQuemId = acao.getUsuarioQuem() != null ? acao.getUsuarioQuem().getId() : null;
        UUID usuarioCriacaoId = acao.getUsuarioCriacao() != null ? acao.getUsuarioCriacao().getId() : null;

        // Editing another person's action needs the extra permission. If the user is neither the
        // responsible user nor the creator, PLANO_ACAO_ALTERAR_OUTRO is checked; otherwise the &&
        // chain stops early and that check never runs. A null user on the action counts as no
        // match.
        if (!Moblean.getUsuarioLogado().getId().equals(usuarioQuemId) && !Moblean.getUsuarioLogado().getId().equals(usuarioCriacaoId) && !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_ALTERAR_OUTRO)) {
            return;
        }
        if (dialogAcoes != null && dialogAcoes.isShowing()) {
            dialogAcoes.dismiss();
        }
        Intent intent = new Intent(activity, CadastroAcaoActivity.class);
        intent.putExtra("parametro_id_acao", Funcoes.getStringUUID(acao.getId()));
        activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_ACAO);
    }
}
