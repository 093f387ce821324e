/*
 * Shows a norm's checklist groups for one sector and saves the sector's choices when the user
 * leaves. onCreate resolves the norm and the sector from the intent extras and titles the bar with
 * the sector name and the norm description. It then hands the norm's groups to
 * ChecklistGrupoAdapter, which holds the edits. Back asks whether to save only when the adapter
 * reports a changed group, and salvar writes through the adapter and closes the screen.
 */
package br.com.ixvetor.nr18.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Norma;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.GrupoService;
import br.com.ixvetor.nr18.norma.NormaService;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.utils.Funcoes;

import java.util.UUID;

/**
 * Grupos da norma "id_norma" com os seus itens de checklist, marcados conforme o modelo do setor
 * "id_setor". Salvar grava no modelo do setor os grupos alterados.
 */
public class ChecklistGrupoActivity extends BaseActivityCadastro {

    /**
     * Holds the groups and their edits from onCreate until salvar or back; the activity reads it
     * only through isAnyGroupChanged and salvar.
     */
    private ChecklistGrupoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_checklist_grupo;
        super.onCreate(savedInstanceState);

        UUID idNorma = Funcoes.getValorUUID(getIntent().getStringExtra("id_norma"));
        Setor setor = new SetorService().localizar(Funcoes.getValorUUID(getIntent().getStringExtra("id_setor")));
        Norma norma = new NormaService().localizar(idNorma);

        setTitle(setor.getNome());
        // The subtitle is skipped when there is no action bar or when the norm id finds no record.
        if (getSupportActionBar() != null && norma != null) {
            getSupportActionBar().setSubtitle(norma.getDescricao());
        }

        ExpandableListView elvGrupos = findViewById(R.id.elvGrupos);
        adapter = new ChecklistGrupoAdapter(this, setor);
        elvGrupos.setAdapter(adapter);
        adapter.setGrupos(new GrupoService().listarPorNorma(idNorma));
    }

    @Override
    public void onBackPressed() {
        if (!adapter.isAnyGroupChanged()) {
            super.onBackPressed();
            return;
        }

        // Yes saves and then finishes, and No finishes without saving. Dismissing the dialog
        // leaves the screen open with its edits.
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirmacao)
                .setMessage("Deseja salvar as alterações?")
                .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        salvar();
                    }
                })
                .setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void salvar() {
        adapter.salvar();
        finish();
    }
}
