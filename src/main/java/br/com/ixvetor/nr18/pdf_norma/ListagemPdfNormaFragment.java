/*
 * Shows the stored norm PDFs in a list with pull-to-refresh, a text filter and a menu action that
 * downloads the files. A refresh sends the highest locally stored version to the server, saves
 * each returned record through the DAO and then rereads the list from the local database, so the
 * screen draws from SQLite rather than from the response. The adapter is created in onCreateView,
 * and listar does nothing before then. A fresh start syncs with the server, while a restored state
 * only rereads local data.
 */
package br.com.ixvetor.nr18.pdf_norma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseFragment;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Funcoes;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListagemPdfNormaFragment extends BaseFragment {

    private RecyclerView rvNormas;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PdfNormaAdapter pdfNormaAdapter;
    private TextView tvListaVazia;

    /**
     * Runs the server sync as an asynchronous Retrofit call. The spinner is stopped on each exit
     * path (offline, HTTP error, network failure and success); otherwise it would keep spinning.
     */
    private void atualizarNormas() {
        if (!Conectividade.isConnected()) {
            swipeRefreshLayout.setRefreshing(false);
            Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.voce_esta_offline));
            return;
        }

        // The result is 0 when the table is empty, so a first sync requests v1/pdfs_norma/0. When
        // the newest stored row has version 3, it requests v1/pdfs_norma/3.
        Integer ultimaVersao = new PdfNormaDao().ultimaVersao();

        PdfNormaAPI normaAPI = BaseAPI.getClient().create(PdfNormaAPI.class);
        Call<List<PdfNorma>> call = normaAPI.getPdfNormaList(ultimaVersao);
        call.enqueue(new Callback<List<PdfNorma>>() {
            @Override
            public void onResponse(Call<List<PdfNorma>> call, Response<List<PdfNorma>> response) {
                if (!response.isSuccessful()) {
                    swipeRefreshLayout.setRefreshing(false);
                    BaseAPI.handleGenericResponse(getActivity(), response);
                    return;
                }
                List<PdfNorma> normaList = response.body();
                // A null body saves nothing but still falls through to stop the spinner and
                // relist.
                if (normaList != null) {
                    PdfNormaDao dao = new PdfNormaDao();
                    for (PdfNorma norma : normaList) {
                        // salvar updates the row when the returned id already exists locally and
                        // inserts it otherwise.
                        dao.salvar(norma);
                    }
                }
                swipeRefreshLayout.setRefreshing(false);
                // An empty filter matches every row, so any search text in use is not reapplied
                // after a sync.
                listar("");
            }

            @Override
            public void onFailure(Call<List<PdfNorma>> call, Throwable t) {
                BaseAPI.handleOnFailure(getActivity(), t);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void listar(String valor) {
        // listar is public and is also reached from recarregarTela, so it returns silently while
        // the adapter is still null.
        if(pdfNormaAdapter == null){
            return;
        }
        // The filter is lowercased before the DAO's LIKE query. The adapter's list is then
        // replaced as a whole and fully redrawn.
        List<PdfNorma> pdfNormaList = new PdfNormaDao().listar(valor.toLowerCase());
        pdfNormaAdapter.setNormas(pdfNormaList);
        pdfNormaAdapter.notifyDataSetChanged();

        if (pdfNormaList.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_listagem_norma, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_listagem_norma, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setDistanceToTriggerSync(300); //altura necessária para ativar o swipe
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                atualizarNormas();
            }
        });

        rvNormas = (RecyclerView) view.findViewById(R.id.rvNormas);
        rvNormas.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));
        pdfNormaAdapter = new PdfNormaAdapter(getActivity());
        rvNormas.setAdapter(pdfNormaAdapter);
        rvNormas.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvNormas.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        tvListaVazia = (TextView) view.findViewById(R.id.tvListaVazia);

        // A fresh start syncs with the server. After recreation from saved state, only the local
        // database is reread and no request is made.
        if (savedInstanceState == null) {
            recarregarTela("");
        } else {
            listar("");
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_baixar_todos) {

            // On a mobile connection the user must confirm before the files are fetched. On any
            // other connection the download starts at once.
            if(Conectividade.isConnectedMobile()){
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setIcon(android.R.drawable.ic_dialog_info);
                alert.setTitle(R.string.pdf_das_normas);
                alert.setMessage(R.string.alerta_conexao_lenta_atualizacao);
                alert.setNegativeButton(R.string.nao, null);
                alert.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pdfNormaAdapter.baixarTodosPdfsDoServidor();
                    }
                });
                alert.show();

            }else{
                pdfNormaAdapter.baixarTodosPdfsDoServidor();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
   public void recarregarTela(String valor) {
        // The local list is shown right away while the sync runs. atualizarNormas lists again when
        // its response arrives.
        if (Conectividade.isConnected()) {
            // swipeRefreshLayout is null until onCreateView runs.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            atualizarNormas();
            listar(valor);
        } else {
            listar(valor);
        }
    }
}
