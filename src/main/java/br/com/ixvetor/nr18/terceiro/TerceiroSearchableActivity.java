/*
 * Searchable, paginated picker of the logged-in client's terceiros that can also create and edit
 * them in a dialog. A new search arrives through the listar(String) override, which restarts at
 * offset 0 and replaces the adapter list. The scroll listener then requests further pages of
 * TAMANHO_PAGINA rows and appends them. Intent extras supply the ids that may be picked, which go
 * to the adapter, and the ids to leave out, which go into the query. The adapter returns the
 * selection.
 */
package br.com.ixvetor.nr18.terceiro;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TerceiroSearchableActivity extends BaseActivityListagem implements View.OnClickListener {

    /**
     * This value serves as the query limit, as the step added to the offset for each further page,
     * and as the minimum list size before scrolling loads more.
     */
    private static final Long TAMANHO_PAGINA = 20l;
    private RecyclerView rvPesquisa;
    private FloatingActionButton fabNovo;
    private TerceiroAdapter adapterPesquisa;
    private LinearLayoutManager layoutManager;
    /**
     * Stays null when the extra is absent, which makes every row selectable in the adapter.
     */
    private List<UUID> idsHabilitados;
    private TextView tvListaVazia;
    /**
     * Holds a row offset, not a page number: 0, 20, 40 and so on.
     */
    private Long pagina = 0l;
    private String filtroPesquisa;
    /**
     * isLoading stops the scroll listener from starting a second load while one runs. isLastPage
     * stops it once a short page has arrived.
     */
    private boolean isLoading;
    private boolean isLastPage;

    private List<UUID> idsNaoListar = new ArrayList<>();

    @Override
    protected void listar(String filtro) {

        // A new filter may have more rows, so the last-page flag is cleared before the first page
        // is loaded again.
        isLastPage = false;
        listar(filtro, 0L, true);
    }

    /**
     * Handles both adding and editing: a Terceiro with a null id is inserted, otherwise the
     * existing row is updated in place.
     */
    public void alterar(Terceiro terceiro) {

        LayoutInflater inflater = LayoutInflater.from(this);
        final View vAlterarTerceiro = inflater.inflate(R.layout.terceiro_cadastro_dialog, null);
        TextInputEditText txtCodigo = vAlterarTerceiro.findViewById(R.id.txtCodigo);
        TextInputLayout tilNome = vAlterarTerceiro.findViewById(R.id.tilNome);
        TextInputEditText txtNome = vAlterarTerceiro.findViewById(R.id.txtNome);
        txtCodigo.setText(terceiro.getCodigo() != null ? terceiro.getCodigo().toString() : "");
        txtNome.setText(terceiro.getNome());
        // The positive button is given a null listener and is wired in onShow instead. A listener
        // set on the builder would dismiss the dialog automatically, even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(vAlterarTerceiro)
                .setTitle(terceiro.getId() == null ? "Adicionar Terceiro" : "Alterar Terceiro")
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancelar, null).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button btOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // validarNome flags an empty field on the layout. The next check also
                        // rejects a name made only of spaces.
                        if (!validarNome()) {
                            return;
                        }
                        if (txtNome.getText().toString().trim().isEmpty()) {
                            Funcoes.mostrarMensagem(TerceiroSearchableActivity.this, "Para salvar, digite o nome do Terceiro");
                            return;
                        }
                        Integer codigo;
                        try {
                            // An empty code becomes null, "007" becomes 7, and "12a" throws
                            // NumberFormatException, which shows a message and keeps the dialog
                            // open.
                            codigo = !txtCodigo.getText().toString().trim().isEmpty()
                                     ? Integer.valueOf(Integer.parseInt(txtCodigo.getText().toString().trim()))
                                     : null;
                        } catch (NumberFormatException e) {
                            Funcoes.mostrarMensagem(TerceiroSearchableActivity.this, "Para salvar, digite um código válido");
                            return;
                        }
                        // These values are snapshotted so a failed save can restore the entity
                        // that the adapter is still showing.
                        UUID idAnterior = terceiro.getId();
                        String nomeAnterior = terceiro.getNome();
                        Integer codigoAnterior = terceiro.getCodigo();
                        // Only a new entity receives a generated UUID and the logged-in client.
                        if (terceiro.getId() == null) {
                            terceiro.setId(UuidGenerator.getInstance().generate());
                            terceiro.setCliente(Moblean.getClienteLogado());
                        }
                        terceiro.setNome(txtNome.getText().toString());
                        terceiro.setCodigo(codigo);
                        // A fresh version and exportado=false mark the row as changed locally.
                        terceiro.setVersao(System.currentTimeMillis());
                        terceiro.setExportado(false);

                        try {
                            TerceiroDao terceiroDao = DaoManager.createDao(
                                    BaseHelper.getInstance().getConnectionSource(), Terceiro.class);
                            // Only an insert appends the entity, at the end of the list rather
                            // than in name order. An update has already changed the object the
                            // list holds, so only a refresh is needed.
                            if (terceiroDao.createOrUpdate(terceiro).isCreated()) {
                                adapterPesquisa.getTerceiros().add(terceiro);
                            }
                            adapterPesquisa.notifyDataSetChanged();
                            if (adapterPesquisa.getTerceiros().isEmpty()) {
                                tvListaVazia.setVisibility(View.VISIBLE);
                            } else {
                                tvListaVazia.setVisibility(View.GONE);
                            }
                        } catch (SQLException e) {
                            Crashlytics.logException(e);
                            terceiro.setId(idAnterior);
                            terceiro.setNome(nomeAnterior);
                            terceiro.setCodigo(codigoAnterior);
                            Funcoes.mostrarMensagem(TerceiroSearchableActivity.this, "Não foi possível salvar o Terceiro");
                            return;
                        }
                        InputMethodManager imm =
                                (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtNome.getWindowToken(), 0);
                        dialog.dismiss();
                    }

                    private boolean validarNome() {
                        boolean nomeOk = txtNome.getText().length() > 0;
                        return Funcoes.validarCampo(tilNome, R.string.erro_nome_invalido, nomeOk);
                    }
                });
            }
        });
        // A dialog must not be shown on an activity that is closing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabNovo:
                // The blank Terceiro has a null id, so the dialog opens with the "Adicionar
                // Terceiro" title.
                alterar(new Terceiro());
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_fab_activity;
        super.onCreate(savedInstanceState);
        rvPesquisa = findViewById(R.id.rvPesquisa);

        // If the extra is present but its array is null, the list ends up empty and every row is
        // shown as unavailable.
        if (getIntent().hasExtra("parametro_ids_registros_habilitados")) {
            String[] ids = getIntent().getStringArrayExtra("parametro_ids_registros_habilitados");
            idsHabilitados = new ArrayList<>();
            if (ids != null) {
                for (String idHabilitado : ids) {
                    idsHabilitados.add(Funcoes.getValorUUID(idHabilitado));
                }
            }

        }

        adapterPesquisa = new TerceiroAdapter(this, idsHabilitados);
        rvPesquisa.setAdapter(adapterPesquisa);
        layoutManager = new LinearLayoutManager(this);
        rvPesquisa.setLayoutManager(layoutManager);

        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // This listener drives pagination through listar with substituir=false.
        rvPesquisa.addOnScrollListener(recyclerViewOnScrollListener);

        fabNovo = findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(this);
        setTitle("Terceiros");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }
        // These ids are removed from the query results entirely, not just disabled.
        String[] idsNaoListarStr = getIntent().getStringArrayExtra("parametro_ids_registros_selecionados");
        idsNaoListar = new ArrayList<>();
        if (idsNaoListarStr != null) {
            for (String idStr : idsNaoListarStr) {
                idsNaoListar.add(Funcoes.getValorUUID(idStr));
            }
        }

        tvListaVazia = findViewById(R.id.tvListaVazia);
    }

    /**
     * Builds the filtered query, runs one page at the given row offset, and either replaces or
     * appends to the adapter list.
     */
    private void listar(String filtro, Long pagina, boolean substituir) {
        // The flag is reset in finally, so a failed query does not block later scroll loads.
        isLoading = true;
        // The filter is remembered so the scroll listener can request further pages of the same
        // search.
        this.filtroPesquisa = filtro;
        try {
            TerceiroDao terceiroDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Terceiro.class);
            QueryBuilder<Terceiro, UUID> queryBuilder = terceiroDao.queryBuilder();
            Where<Terceiro, UUID> where = queryBuilder.where();

            QueryBuilder<Cliente, UUID> queryBuilderCliente = DaoManager.<com.j256.ormlite.dao.Dao<Cliente, UUID>, Cliente>createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class).queryBuilder();
            queryBuilderCliente.where().idEq(Moblean.getClienteLogado().getId());
            // The join restricts results to terceiros whose Cliente has the logged-in client's id.
            queryBuilder.join(queryBuilderCliente);

            where.isNull(Terceiro.COLUNA_EXCLUIDO_EM);

            // The where clauses are built as a stack. The isNull clause, joined with notIn when
            // present, stays as one entry, and the name or code alternatives become a second
            // entry. and(2) then combines these last two, giving: not excluded AND not listed AND
            // (name matches OR normalized name matches OR code matches).
            if (!idsNaoListar.isEmpty()) {
                where.and().notIn(Terceiro.COLUNA_ID, idsNaoListar);
            }
            where.like(Terceiro.COLUNA_NOME, FuncoesString.argContains(filtro))
                    .or()
                    .like(Terceiro.COLUNA_NOME, FuncoesString.argNormalizedContains(filtro));
            // Only a filter made entirely of digits, such as "12", also matches codes starting
            // with it. An empty filter, or one like "12a", searches names only.
            if (!filtro.isEmpty() && filtro.replaceAll("[0-9]", "").isEmpty()) {
                where.or().like(Terceiro.COLUNA_CODIGO, FuncoesString.argStartsWith(filtro));
            }
            where.and(2);

            queryBuilder.orderBy(Terceiro.COLUNA_NOME, true);
            // For example, with 45 matches the offsets 0, 20 and 40 return 20, 20 and 5 rows; the
            // last, short page sets isLastPage.
            List<Terceiro> resultados = queryBuilder.offset(pagina).limit(TAMANHO_PAGINA).query();
            // The offset is stored only after the query succeeds, so a failed load is retried from
            // the same offset.
            this.pagina = pagina;
            // On replace, isLastPage stays false even for a short first page. The scroll
            // listener's totalItemCount >= TAMANHO_PAGINA check keeps it from loading more in that
            // case.
            if (substituir) {
                this.adapterPesquisa.setTerceiros(resultados);
                this.adapterPesquisa.notifyDataSetChanged();
                if (resultados.isEmpty()) {
                    tvListaVazia.setVisibility(View.VISIBLE);
                } else {
                    tvListaVazia.setVisibility(View.GONE);
                }
            } else {
                int curSize = this.adapterPesquisa.getTerceiros().size();
                this.adapterPesquisa.getTerceiros().addAll(resultados);
                // Notifying only the inserted range keeps the current scroll position.
                this.adapterPesquisa.notifyItemRangeInserted(curSize, resultados.size());
                if (resultados.size() < TAMANHO_PAGINA) {
                    isLastPage = true;
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            isLoading = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_buscar);
        // The search view starts expanded, and a query from the intent is filled in without being
        // submitted.
        menuItem.expandActionView();
        SearchView searchView = (SearchView) menuItem.getActionView();
        if (getIntent().hasExtra(SearchManager.QUERY)) {
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, false);
        }
        return retorno;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is only stored, so later calls to getIntent read it; no search is run
        // here.
        setIntent(intent);
    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            // loads the next page once the end of the list is reached
            if (!isLoading && !isLastPage) {
                // For example, with 20 items, the first visible at 14 and 6 visible, 14 + 6 >= 20
                // triggers a load. firstVisibleItemPosition is -1 when there is no visible item,
                // which blocks loading.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= TAMANHO_PAGINA) {
                    // The next offset is the last one plus the page size, for example 0 to 20.
                    listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
                }
            }
        }

    };
}
