/*
 * Lists the groups of one sector for one checklist history, lets the user filter them by text, and
 * offers a signature action. onCreate resolves the sector and history from the intent extras
 * "id_setor" and "id_checklist_historico", wires a SetorGrupoAdapter into the RecyclerView and
 * loads the full list with listar(""). onResume refreshes through the inherited relistar(). The
 * adapter keeps two lists: the full set loaded from SetorGrupoService and the displayed subset. A
 * non-empty filter therefore only narrows what the last empty-text call loaded. On a fresh start a
 * Snackbar about configuring groups may also appear.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.SetorGrupoAdapter;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class SetorGrupoActivity extends BaseActivityListagem {

    /**
     * Holds both the full and the displayed group lists; it is created only when the sector is
     * found.
     */
    private SetorGrupoAdapter setorGrupoAdapter;
    private RecyclerView rvSetorGrupo;
    private SetorGrupoService service = new SetorGrupoService();
    /**
     * Resolved in onCreate; when it is null the screen leaves and the list is never set up.
     */
    private Setor setor;
    /**
     * Passed with the sector to SetorGrupoService to choose which groups are listed.
     */
    private ChecklistHistorico historico;

    /**
     * Mostra uma {@link Snackbar} para indicar ao usuário da importância de configurar grupos.
     */
    private void mostrarNotificacaoConfiguracao() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

        // The counter reads as 0 when it was never written, so the message shows until the first
        // swipe dismissal is recorded.
        int numVezes = preferences.getInt(Preferencias.getNotificarConfigurarGrupos(), 0);

        // Esta mensagem deixa de ser exibida depois de dispensada com um deslize.
        if (numVezes >= 1) {
            return;
        }

        // LENGTH_INDEFINITE keeps the bar on screen until it is dismissed or its action is used.
        Snackbar.make(getLayout(), R.string.mensagem_informacao_configuracao_grupo, Snackbar.LENGTH_INDEFINITE)
                .setAction("Acessar Portal", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = "https://atendimento.example/como-configuro-meu-checklist-de-inspe%C3%A7%C3%A3o";

                        // ACTION_VIEW with the parsed URI lets the system choose an app able to
                        // open the page.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Other dismissal events, such as the action click, leave the counter
                        // unchanged, so the message returns on the next fresh creation.
                        if (event == DISMISS_EVENT_SWIPE) {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
                            int numVezesApresentada = sharedPreferences.getInt(Preferencias.getNotificarConfigurarGrupos(), 0);
                            // The counter is read again here rather than reusing numVezes; apply()
                            // writes it in the background.
                            sharedPreferences.edit().putInt(Preferencias.getNotificarConfigurarGrupos(), numVezesApresentada + 1).apply();
                        }
                    }
                })
                .show();
    }

    /**
     * Opens EncarregadoSearchableActivity in signature mode with the project and sector ids as
     * strings, so it needs a non-null setor and project.
     */
    private void openSignatureActivity() {
        Intent i = new Intent(this, EncarregadoSearchableActivity.class);
        i.putExtra("parametro_id_projeto", Funcoes.getStringUUID(setor.getProjeto().getId()));
        i.putExtra("parametro_id_setor", Funcoes.getStringUUID(setor.getId()));
        i.setAction("action_assinatura");
        startActivity(i);
    }

    @Override
    public void listar(String texto) {
        this.filtro = texto;

        // An empty text reloads from the service and resets both lists. Any other text filters the
        // adapter's full list without reloading. texto must not be null, because equals is called
        // on it.
        if (texto.equals("")) {
            List<Grupo> grupos = this.service.listarPorHistorico(historico, setor);

            setorGrupoAdapter.setSetorGrupos(grupos);
            setorGrupoAdapter.setDisplay(grupos);
        } else {
            List<Grupo> filtrados = new ArrayList<>();

            for (Grupo setorGrupo : setorGrupoAdapter.getSetorGrupos()) {
                // The name match is case-insensitive and substring-based, e.g. "and" matches
                // "Andaimes".
                if (setorGrupo.getNome().toLowerCase().contains(texto.toLowerCase())) {
                    filtrados.add(setorGrupo);
                } else {
                    // A group whose name does not match is still kept when ChecklistValorDao
                    // reports a match for its id and the text. This costs one query per
                    // non-matching group.
                    if (new ChecklistValorDao().possuiItemComIdSetorGrupoEDescricao(setorGrupo.getId(), texto)) {
                        filtrados.add(setorGrupo);
                    }
                }
            }

            setorGrupoAdapter.setDisplay(filtrados);
        }

        // Both branches end with a full redraw.
        setorGrupoAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; the findViewById calls below rely on the layout being in
        // place after it returns.
        this.contentView = R.layout.activity_setor_grupos;

        super.onCreate(savedInstanceState);

        this.layout = findViewById(R.id.layout);

        this.setor = new SetorService()
                .localizar(Funcoes.getValorUUID(getIntent().getStringExtra("id_setor")));

        this.historico = new ChecklistHistoricoService()
                .localizar(Funcoes.getValorUUID(getIntent().getStringExtra("id_checklist_historico")));

        // Only a missing sector aborts. It shows a toast and leaves through onBackPressed, so the
        // adapter is never created on that path.
        if (this.setor == null) {
            Toast.makeText(getApplicationContext(), "Não existem grupos para este setor!", Toast.LENGTH_LONG).show();

            onBackPressed();
        } else {
            this.setTitle(getString(R.string.grupos) + " - " + this.setor.getNome());

            if (getSupportActionBar() != null) {
                // The subtitle comes from the project selected globally in Moblean, not from the
                // sector.
                getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
            }

            this.rvSetorGrupo = findViewById(R.id.rvGrupos);

            this.setorGrupoAdapter = new SetorGrupoAdapter(this);

            this.rvSetorGrupo.setAdapter(setorGrupoAdapter);
            this.rvSetorGrupo.setLayoutManager(new LinearLayoutManager(this));
            this.rvSetorGrupo.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

            this.listar("");
        }

        // A null state means first creation rather than a restore, so rotation does not bring the
        // Snackbar back.
        if (savedInstanceState == null) {
            this.mostrarNotificacaoConfiguracao();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the project menu but hides the executor signature, export and import items,
        // keeping the sector signature item.
        getMenuInflater().inflate(R.menu.menu_projeto, menu);

        menu.findItem(R.id.menu_assinatura_executor)
                .setVisible(false);

        menu.findItem(R.id.menu_exportacao)
                .setVisible(false);

        menu.findItem(R.id.menu_importacao)
                .setVisible(false);

        menu.findItem(R.id.menu_assinatura)
                .setVisible(true);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_assinatura) {
            // This local shadows the field. Its value only gates the action: null abandons it and
            // reports the item as unhandled.
            ChecklistHistorico historico = setor.getProjeto().projetoImportado(this);

            if (historico == null) {
                return false;
            }

            this.openSignatureActivity();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the list each time the screen returns to the foreground, e.g. after signing.
        this.relistar();
    }
}
