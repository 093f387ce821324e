/*
 * Activity that lists, in a two-column grid, the photos of one sector within one photographic
 * inspection; both are resolved from the intent's id extras in onCreate. listar loads the items on
 * a background AsyncTask, deletes records whose image file no longer exists, and hands the
 * remaining list to InspecaoFotograficaItemAdapter on the main thread. The camera and gallery
 * buttons use NovaFotoCameraClickListener and NovaFotoGaleriaClickListener, and onActivityResult
 * saves each returned image as an InspecaoFotograficaItem. onResume calls relistar from the base
 * class.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.onsafety.inspecao_fotografica.adapter.InspecaoFotograficaItemAdapter;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.listeners.NovaFotoCameraClickListener;
import br.com.ixvetor.utils.listeners.NovaFotoGaleriaClickListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class ListagemInspecaoFotograficaItemActivity extends BaseActivityListagem {

    /**
     * Written by doInBackground and read by onPostExecute afterwards, so the adapter only receives
     * the list once the missing-file filtering is finished.
     */
    private List<InspecaoFotograficaItem> itens;
    private InspecaoFotograficaItemAdapter adapter;
    private TextView listaVaziaText;
    private ProgressBar progressBar;
    /**
     * setor and inspecao are resolved once in onCreate and must be set before listar or
     * onActivityResult read their ids.
     */
    private Setor setor;
    private RecyclerView itensRecyclerView;
    private FloatingActionButton botaoGaleria;
    private FloatingActionButton botaoCamera;
    private InspecaoFotografica inspecao;


    /**
     * Each call starts a new AsyncTask. The anonymous class holds a reference to the activity,
     * which is what the StaticFieldLeak suppression silences.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void listar(String chaveBusca) {

        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listaVaziaText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(String... params) {
                // Runs off the main thread, so only data work happens here; views are touched only
                // in onPreExecute and onPostExecute.
                itens = new InspecaoFotograficaItemDao().listarPorInspecaoESetor(inspecao.getId(), setor.getId());
                // Descarta os itens cuja imagem não existe mais no dispositivo
                ListIterator<InspecaoFotograficaItem> iterator = itens.listIterator();
                // Removing through the iterator keeps the traversal valid while the list shrinks.
                // For example, with three items whose second file is missing, that record is
                // deleted, the list ends with two, and the empty-list text stays hidden.
                while (iterator.hasNext()) {
                    InspecaoFotograficaItem item = iterator.next();
                    File arquivo = new File(item.getCaminhoImagem());
                    if (!arquivo.exists()) {
                        excluirItem(item.getId());
                        iterator.remove();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressBar.setVisibility(View.GONE);
                // The adapter gets the new list on the main thread, together with its notification.
                adapter.setItens(itens);
                adapter.notifyDataSetChanged();
                if (itens.isEmpty()) {
                    listaVaziaText.setVisibility(View.VISIBLE);
                } else {
                    listaVaziaText.setVisibility(View.GONE);
                }
            }

            // A failed database delete is only logged; the caller drops the item from the
            // displayed list anyway.
            private void excluirItem(UUID id) {
                try {
                    new InspecaoFotograficaItemDao().excluir(id);
                } catch (Exception e) {

                    Crashlytics.logException(e);


                }
            }
        }.execute(chaveBusca);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_CAMERA: {
                // The camera path comes from this activity's own intent extra, not from data. On
                // success the image is compressed and saved as an item; on any other result that
                // file is deleted.
                String caminhoImagem = getIntent().getStringExtra("caminhoImagem");
                if (resultCode == RESULT_OK) {
                    MyFirebaseAnalytics.logEventoFirebase("evt_insp_foto_add_foto");
                    FuncoesImagem.compactarImagem(caminhoImagem);
                    // Each item records the image path, a date taken from the file name, the
                    // inspection and sector ids, and the current time in milliseconds as its
                    // version.
                    InspecaoFotograficaItem item = new InspecaoFotograficaItem();
                    item.setCaminhoImagem(caminhoImagem);
                    item.setDataHora(FuncoesImagem.getDataNomeArquivo(caminhoImagem));
                    item.setIdInspecaoFotografica(inspecao.getId());
                    item.setIdSetor(setor.getId());
                    item.setVersao(System.currentTimeMillis());
                    new InspecaoFotograficaItemDao().salvar(item);
                } else {
                    Funcoes.excluirArquivo(caminhoImagem);
                }
                break;
            }
            case Preferencias.REQUEST_CODE_GALERIA_IMAGEM: {
                if (resultCode == Activity.RESULT_OK) {
                    try {

                        // A null result from copiarImagemGaleria ends the handling with nothing
                        // saved.
                        List<String> caminhosImagens = FuncoesImagem.copiarImagemGaleria(this, data, 0, Integer.MAX_VALUE);
                        if (caminhosImagens == null) {
                            return;
                        }
                        List<InspecaoFotograficaItem> inspecaoFotograficaItens = new ArrayList<>();
                        // Every returned path becomes its own item, saved one at a time. If an
                        // exception interrupts the loop, items already saved remain and the error
                        // is only logged.
                        for (String caminho : caminhosImagens) {
                            FuncoesImagem.compactarImagem(caminho);
                            InspecaoFotograficaItem item = new InspecaoFotograficaItem();
                            item.setCaminhoImagem(caminho);
                            item.setDataHora(FuncoesImagem.getDataNomeArquivo(caminho));
                            item.setIdInspecaoFotografica(inspecao.getId());
                            item.setIdSetor(setor.getId());
                            item.setVersao(System.currentTimeMillis());
                            new InspecaoFotograficaItemDao().salvar(item);
                        }

                    } catch (Exception e) {

                        Crashlytics.logException(e);

                    }
                }
                break;
            }
            default:
                // Request codes other than camera and gallery are passed on to the base class
                // unchanged.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_listagem_inspecao_fotografica_item;
        super.onCreate(savedInstanceState);
        itensRecyclerView = (RecyclerView) findViewById(R.id.rvItens);
        adapter = new InspecaoFotograficaItemAdapter(this);
        itensRecyclerView.setAdapter(adapter);
        itensRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        botaoCamera = (FloatingActionButton) findViewById(R.id.btnCamera);
        botaoCamera.setTag(0);
        botaoCamera.setOnClickListener(new NovaFotoCameraClickListener(this));
        botaoGaleria = (FloatingActionButton) findViewById(R.id.btnGaleria);
        botaoGaleria.setTag(0);
        botaoGaleria.setOnClickListener(new NovaFotoGaleriaClickListener(this));
        listaVaziaText = (TextView) findViewById(R.id.tvListaVazia);
        progressBar = (ProgressBar) findViewById(R.id.pbProgresso);
        // The ids arrive as strings in the extras and are converted to UUIDs before the lookups;
        // the sector name then becomes the action bar subtitle.
        UUID idSetor = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_setor"));
        setor = new SetorService().localizar(idSetor);
        UUID idInspecaoFotografica = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_inspecao_fotografica"));
        inspecao = new InspecaoFotograficaDao().localizarPorId(idInspecaoFotografica);
        setTitle(getResources().getString(R.string.inspecao_fotografica));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(setor.getNome());
        }
        listar("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        relistar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the menu built by the base class be displayed.
        return true;
    }
}
