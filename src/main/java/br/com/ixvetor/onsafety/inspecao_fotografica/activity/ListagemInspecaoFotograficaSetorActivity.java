/*
 * Lists the sectors (setores) of one photographic inspection and lets the user attach photos to a
 * sector, add new sectors and sign or export the inspection. The inspection is loaded by the id in
 * the launching intent in onCreate, and listar then fills the adapter in the background, either
 * with a full reload or a name filter over the last full list. Photo results from the camera or
 * gallery come back through onActivityResult and are saved as items of the sector at the given
 * position. The counters of that sector are updated in memory and its row is refreshed without a
 * reload. Signature results either update and save the inspection or reload it from the database.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.EncarregadoSearchableActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.setor.SetorAdapterListener;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.onsafety.inspecao_fotografica.adapter.InspecaoFotograficaSetorAdapter;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ListagemInspecaoFotograficaSetorActivity extends BaseActivityListagem implements View.OnClickListener, SetorAdapterListener {
    private RecyclerView recyclerSetores;
    /**
     * Holds two lists: the full list set only on an unfiltered load, and the display list shown
     * after filtering.
     */
    private InspecaoFotograficaSetorAdapter setorAdapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private FloatingActionButton fabNovo;
    /**
     * Loaded in onCreate and replaced after a supervisor signature; the menu actions and listar
     * check it for null before use.
     */
    private InspecaoFotografica inspecaoFotografica;
    /**
     * The list currently displayed, which may be filtered. Positions coming back from photo
     * results index into this list, not into the adapter's full list.
     */
    private List<Setor> setores = new ArrayList();

    /**
     * Opens the supervisor picker with the inspection and project ids under request code 2, so
     * that onActivityResult reloads the inspection when it succeeds.
     */
    private void abrirAssinaturaActivity() {
        Intent it = new Intent(this, EncarregadoSearchableActivity.class);
        it.putExtra("parametro_id_inspecao_fotografica", Funcoes.getStringUUID(this.inspecaoFotografica.getId()));
        it.putExtra("parametro_id_projeto", Funcoes.getStringUUID(this.inspecaoFotografica.getIdProjeto()));
        it.setAction("action_assinatura");
        this.startActivityForResult(it, 2);
    }

    /**
     * Opens the signature screen in executor mode under request code 1. On success
     * onActivityResult records the executor signature on the inspection.
     */
    private void abrirAssinaturaExecutorActivity() {
        Intent it = new Intent(this, AssinaturaActivity.class);
        it.putExtra("assinatura_executor", true);
        it.putExtra("parametro_id_inspecao_fotografica", Funcoes.getStringUUID(this.inspecaoFotografica.getId()));
        this.startActivityForResult(it, 1);
    }

    /**
     * Loads sectors off the UI thread. An empty string reloads every sector of the project with
     * its photo data for this inspection. Any other text filters the last full list in memory, so
     * a search never queries the service.
     */
    public void listar(final String s) {
        if (this.inspecaoFotografica == null) {
            Funcoes.mostrarMensagem(this, "Registro principal não carregado.");
        } else {
            (new AsyncTask<String, Void, Void>() {
                private List<Setor> todos;
                private List<Setor> resultado;

                protected Void doInBackground(String... params) {
                    String s = params[0];
                    // Empty string means full reload from the service.
                    if (s.equals("")) {
                        resultado = (new SetorService()).listarPorIdProjetoParaInspecaoFotografica(ListagemInspecaoFotograficaSetorActivity.this.inspecaoFotografica.getId(), ListagemInspecaoFotograficaSetorActivity.this.inspecaoFotografica.getIdProjeto());
                    } else {
                        resultado = new ArrayList();
                        // Iterates the snapshot taken in onPreExecute, because the adapter must
                        // not be read from the background thread.
                        Iterator<Setor> iterator = todos.iterator();

                        while(iterator.hasNext()) {
                            Setor setor = iterator.next();
                            // Case-insensitive substring match: "sa" matches both "Sala 1" and
                            // "SALA 2".
                            if (setor.getNome().toLowerCase().contains(s.toLowerCase())) {
                                resultado.add(setor);
                            }
                        }
                    }

                    // Both paths end with the display list, which onPostExecute hands to the
                    // adapter and notifies.
                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    setores = resultado;
                    // Only a full reload replaces the adapter's master list, so later filters
                    // search every sector and not the previous result.
                    if (s.equals("")) {
                        setorAdapter.setSetores(setores);
                    }
                    setorAdapter.setSetoresDisplay(setores);
                    progressBar.setVisibility(View.GONE);
                    setorAdapter.notifyDataSetChanged();
                    // The empty view covers both an empty project and a filter with no matches.
                    if (setores.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                }

                protected void onPreExecute() {
                    super.onPreExecute();
                    if (!s.equals("")) {
                        // Copies the adapter's full list on the UI thread before the background
                        // work starts.
                        todos = new ArrayList<Setor>(setorAdapter.getSetores());
                    }
                    emptyView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }).execute(new String[]{s});
        }

    }

    /**
     * Dispatches on the request code. Codes 1 and 2 come from the signature screens; the camera
     * and gallery codes come from photo capture. The photo cases read the image path and row
     * position from this activity's own intent extras, not from data.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String numeroErro;
        Integer posicao;
        Iterator<String> iterator;
        InspecaoFotograficaItem inspecaoFotograficaItem;
        switch(requestCode) {
            case 1:
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(this, "Assinatura cancelada pelo usuário!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Assinatura salva com sucesso!", Toast.LENGTH_SHORT).show();
                    MyFirebaseAnalytics.logEventoFirebase("evt_insp_foto_assinou_executor");
                    // The executor signature file name is made unique with the current time, for
                    // example "executor-1700000000000.png".
                    this.inspecaoFotografica.setCaminhoAssinaturaExecutor("executor-" + System.currentTimeMillis() + ".png");
                    this.inspecaoFotografica.setIdUsuarioExecutor(Moblean.getUsuarioLogado().getId());
                    this.inspecaoFotografica.setDataUltimaAlteracao(new Date());
                    // Version and last-change date are both refreshed, so the saved record reads
                    // as newer than any earlier copy.
                    this.inspecaoFotografica.setVersao(System.currentTimeMillis());
                    (new InspecaoFotograficaDao()).salvar(this.inspecaoFotografica);
                    // Reloads the list so the rows reflect the newly signed inspection.
                    this.listar("");
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Reloads the inspection from the database by the id this activity was started
                    // with, because the supervisor screen saved its changes there, and passes the
                    // fresh copy to the adapter.
                    UUID id = Funcoes.getValorUUID(this.getIntent().getStringExtra("parametro_id_inspecao_fotografica"));
                    this.inspecaoFotografica =  new InspecaoFotograficaDao().localizarPorId(id);
                    this.setorAdapter.setInspecaoFotografica(this.inspecaoFotografica);
                }
                break;
            case Preferencias.REQUEST_CODE_CAMERA:
                String caminhoImagem = this.getIntent().getStringExtra("caminhoImagem");
                if (resultCode == Activity.RESULT_OK || caminhoImagem == null) {
                    MyFirebaseAnalytics.logEventoFirebase("evt_insp_foto_add_foto");
                    // Position of the tapped sector row; it defaults to 0 when the extra is
                    // absent.
                    posicao = this.getIntent().getIntExtra("posicao", 0);
                    // The image is compressed in place before its path is stored on the new item.
                    FuncoesImagem.compactarImagem(caminhoImagem);
                    inspecaoFotograficaItem = new InspecaoFotograficaItem();
                    inspecaoFotograficaItem.setCaminhoImagem(caminhoImagem);
                    // The photo's date and time are taken from the image file name.
                    inspecaoFotograficaItem.setDataHora(FuncoesImagem.getDataNomeArquivo(caminhoImagem));
                    inspecaoFotograficaItem.setIdInspecaoFotografica(this.inspecaoFotografica.getId());
                    // Bounds check against the displayed list: with 3 sectors, position 2 passes
                    // (3 >= 3) and position 3 fails.
                    if (this.setores != null && this.setores.size() >= posicao + 1) {
                        inspecaoFotograficaItem.setIdSetor(this.setores.get(posicao).getId());
                        inspecaoFotograficaItem.setVersao(System.currentTimeMillis());
                        (new InspecaoFotograficaItemDao()).salvar(inspecaoFotograficaItem);
                        // Updates the sector's count, recent image paths, last photo date and last
                        // item id in memory. Only that row is then redrawn, which avoids a full
                        // reload.
                        this.setores.get(posicao).setQuantidadeItensInspecaoFotografica(this.setores.get(posicao).getQuantidadeItensInspecaoFotografica() + 1);
                        this.setores.get(posicao).addCaminhosUltimasImagensInspecaoFotografica(inspecaoFotograficaItem.getCaminhoImagem());
                        this.setores.get(posicao).setDataUltimaImagemInspecaoFotografica(inspecaoFotograficaItem.getDataHora());
                        this.setores.get(posicao).setIdUltimoInspecaoFotograficaItem(inspecaoFotograficaItem.getId());
                        this.setorAdapter.notifyItemChanged(posicao);
                    } else {
                        Funcoes.mostrarMensagem(this, "Registro de ambiente não encontrado. Tente novamente");
                    }
                } else {
                    // When the camera result is rejected, the file that was prepared for the photo
                    // is deleted.
                    Funcoes.excluirArquivo(caminhoImagem);
                }
                break;
            case Preferencias.REQUEST_CODE_GALERIA_IMAGEM:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        MyFirebaseAnalytics.logEventoFirebase("evt_insp_foto_add_foto");
                        posicao = this.getIntent().getIntExtra("posicao", 0);
                        // Copies the selected gallery images into app storage with no upper limit
                        // on count. A null result ends handling without any message.
                        List<String> listaImagens = FuncoesImagem.copiarImagemGaleria(this, data, 0, Integer.MAX_VALUE);
                        if (listaImagens == null) {
                            return;
                        }

                        iterator = listaImagens.iterator();

                        // Each copied image becomes its own item on the same sector, and the
                        // sector's counters grow once per image.
                        while(iterator.hasNext()) {
                            String caminhoImagemGaleria = iterator.next();
                            FuncoesImagem.compactarImagem(caminhoImagemGaleria);
                            inspecaoFotograficaItem = new InspecaoFotograficaItem();
                            inspecaoFotograficaItem.setCaminhoImagem(caminhoImagemGaleria);
                            inspecaoFotograficaItem.setDataHora(FuncoesImagem.getDataNomeArquivo(caminhoImagemGaleria));
                            inspecaoFotograficaItem.setIdInspecaoFotografica(this.inspecaoFotografica.getId());
                            inspecaoFotograficaItem.setIdSetor(this.setores.get(posicao).getId());
                            inspecaoFotograficaItem.setVersao(System.currentTimeMillis());
                            (new InspecaoFotograficaItemDao()).salvar(inspecaoFotograficaItem);
                            this.setores.get(posicao).setQuantidadeItensInspecaoFotografica(this.setores.get(posicao).getQuantidadeItensInspecaoFotografica() + 1);
                            this.setores.get(posicao).addCaminhosUltimasImagensInspecaoFotografica(inspecaoFotograficaItem.getCaminhoImagem());
                            this.setores.get(posicao).setDataUltimaImagemInspecaoFotografica(inspecaoFotograficaItem.getDataHora());
                            this.setores.get(posicao).setIdUltimoInspecaoFotograficaItem(inspecaoFotograficaItem.getId());
                        }

                        // Redraws the sector row once, after all images are saved.
                        this.setorAdapter.notifyItemChanged(posicao);
                    } catch (Exception e) {
                        // Any failure while copying or saving is logged and reported with a toast.
                        // Items saved before the failure stay saved.
                        Crashlytics.logException(e);
                        Toast.makeText(this, "Erro ao salvar imagem da galeria!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Ação cancelada pelo usuário!", Toast.LENGTH_SHORT).show();
                }
        }

    }

    /**
     * Only the new-sector button is handled. Creating a sector needs the sector-registration
     * permission, and the check shows its own alert when the permission is missing.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnNovo:
                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.AMBIENTE_CADASTRAR)) {
                    return;
                }

                Setor ambiente = new Setor();
                ambiente.setIdObra(Moblean.getIdProjetoSelecionado());
                // Uses the adapter's total item count as the order, so the new sector sorts after
                // the existing ones.
                ambiente.setOrdem(this.setorAdapter.getTotalItemCount());
                this.alterarSetor(ambiente);
            default:
        }
    }

    /**
     * The layout id has to be set before super.onCreate, which reads it. The inspection is loaded
     * next, before the adapter is created, because the adapter receives it right away.
     */
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_listagem_inspecao_fotografica_setor;
        super.onCreate(savedInstanceState);
        UUID id = Funcoes.getValorUUID(this.getIntent().getStringExtra("parametro_id_inspecao_fotografica"));
        this.inspecaoFotografica = (new InspecaoFotograficaDao()).localizarPorId(id);
        this.recyclerSetores = (RecyclerView)this.findViewById(R.id.rvSetores);
        this.setorAdapter = new InspecaoFotograficaSetorAdapter(this);
        this.setorAdapter.setInspecaoFotografica(this.inspecaoFotografica);
        this.recyclerSetores.setAdapter(this.setorAdapter);
        this.recyclerSetores.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerSetores.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        this.fabNovo = (FloatingActionButton)this.findViewById(R.id.btnNovo);
        this.fabNovo.setOnClickListener(this);
        this.emptyView = (TextView)this.findViewById(R.id.tvListaVazia);
        this.progressBar = (ProgressBar)this.findViewById(R.id.pbProgresso);
        this.setTitle(this.getResources().getString(R.string.inspecao_fotografica));
        if (this.getSupportActionBar() != null) {
            // The subtitle shows the name of the currently selected project.
            this.getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
        }

        this.listar("");
    }

    /**
     * The screen's own menu is inflated before super, so any items added by the base class come
     * after it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_inspecao_fotografica, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Every signature and export action needs a loaded inspection. Without one the action returns
     * false; export also shows a message.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_assinatura_executor:
                if (this.inspecaoFotografica == null) {
                    return false;
                }

                // If an executor signature already exists, a confirmation dialog is shown before
                // re-signing. "No" only closes the dialog.
                if (this.inspecaoFotografica.getCaminhoAssinaturaExecutor() != null && !"".equals(this.inspecaoFotografica.getCaminhoAssinaturaExecutor())) {
                    (new AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.assinatura_inspecao_fotografica).setMessage(R.string.alerta_inspecao_fotografica_assinada).setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ListagemInspecaoFotograficaSetorActivity.this.abrirAssinaturaExecutorActivity();
                        }
                    }).setNegativeButton(R.string.nao, (DialogInterface.OnClickListener)null).show();
                } else {
                    this.abrirAssinaturaExecutorActivity();
                }

                return true;
            case R.id.menu_assinatura:
                if (this.inspecaoFotografica == null) {
                    return false;
                }

                this.abrirAssinaturaActivity();
                return true;
            case R.id.menu_exportacao:
                if (this.inspecaoFotografica == null) {
                    Funcoes.mostrarMensagem(this, R.string.nada_para_exportar);
                    return false;
                }

                // Export is told the inspection, its project and the export type through extras.
                Intent it = new Intent(this, ExportacaoActivity.class);
                it.putExtra("parametro_id_inspecao_fotografica", Funcoes.getStringUUID(this.inspecaoFotografica.getId()));
                it.putExtra("parametro_id_projeto", Funcoes.getStringUUID(this.inspecaoFotografica.getIdProjeto()));
                it.putExtra("tipo_exportacao", "tipo_exportacao_inspecao_fotografica");
                this.startActivity(it);
                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onResume() {
        super.onResume();
        // Refreshes the list on every return to the screen, including after sub-screens such as
        // export close.
        this.relistar();
    }

    /**
     * Hands the sector to the shared sector service for editing or creating, passing this activity
     * in each of the three roles the service takes.
     */
    public void alterarSetor(Setor ambiente) {
        (new SetorService()).alterarSetor(ambiente, this, this, this);
    }

    /**
     * Callback used to redraw every row after the service changes sector data.
     */
    public void atualizaAdapter() {
        this.setorAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a saved sector to the adapter's full list only; the displayed list and the views are
     * left unchanged here.
     */
    public void onSetorSalvo(Setor ambiente) {
        this.setorAdapter.getSetores().add(ambiente);
    }
}
