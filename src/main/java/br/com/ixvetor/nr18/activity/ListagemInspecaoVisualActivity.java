/*
 * Lists the safety routes of the project whose id arrives in the "parametro_id_projeto" extra,
 * newest first, and opens the route registration screen for that same project. onCreate wires the
 * RecyclerView, adapter, empty-list text and button. onResume then calls the inherited relistar
 * each time the screen comes back. listar reloads the routes from RotaSegurancaDao with the search
 * filter and toggles the empty-list message. onActivityResult refreshes a single row, reloading it
 * by id, when a REQUEST_CODE_CADASTRO_ACAO result comes back OK.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.RotaAdapter;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.RotaSeguranca;
import br.com.ixvetor.nr18.dao.RotaSegurancaDao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.UUID;

public class ListagemInspecaoVisualActivity extends BaseActivityListagem {

    private static final int REQUEST_CODE_ASSINATURA = 1;
    private TextView tvListaVazia;
    private RecyclerView rvRotaItens;
    private List<RotaSeguranca> rotas;
    private RotaSeguranca rota;
    private FloatingActionButton btnNovo;
    private RotaAdapter rotaAdapter;

    @Override
    public void listar(String filtroPesquisa) {
        // The filter is kept in the inherited field filtro before querying.
        this.filtro = filtroPesquisa;
        // The project id is parsed from the intent extra on every call, and "dataInicio desc" puts
        // the most recent routes first.
        rotas = new RotaSegurancaDao().listarPorIdProjeto(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_projeto")), "dataInicio desc", filtroPesquisa);
        // The whole list is replaced, so every row is redrawn rather than a range.
        rotaAdapter.setRotasSeguranca(rotas);
        rotaAdapter.notifyDataSetChanged();
        if (rotas.isEmpty())
            tvListaVazia.setVisibility(View.VISIBLE);
        else
            tvListaVazia.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_ACAO) {
            // Cancelled or failed results leave the list untouched.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A result without "posicao" falls back to 0, so it refreshes the first row.
                    Integer posicao = data.getIntExtra("posicao", 0);
                    if (rotas.get(posicao) == null) {
                        Funcoes.mostrarMensagem(this, "Ação não encontrada, tente novamente");
                    } else {
                        // The row at the same index is swapped for a fresh copy loaded by id, and
                        // only that row is redrawn. For example, posicao 3 rebinds row 3 alone.
                        rotas.set(posicao, new RotaSegurancaDao().localizarPorId(rotas.get(posicao).getId()));
                        rotaAdapter.notifyItemChanged(posicao);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the layout id is already set while the base onCreate
        // runs.
        contentView = R.layout.activity_listagem_inspecao_visual;

        super.onCreate(savedInstanceState);

        rvRotaItens = findViewById(R.id.rvRotaItens);
        // The adapter is attached here, before onResume, so listar always finds it ready.
        rotaAdapter = new RotaAdapter(this);
        rvRotaItens.setAdapter(rotaAdapter);
        rvRotaItens.setLayoutManager(new LinearLayoutManager(this));
        rvRotaItens.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        btnNovo = findViewById(R.id.btnNovo);
        btnNovo.setOnClickListener(btnNovoOnClickListener);
        tvListaVazia = findViewById(R.id.tvListaVazia);

        // The route id comes from a separate extra, "parametro_id_rota", and not from the project
        // id.
        UUID id = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_rota"));
        rota = new RotaSegurancaDao().localizarPorId(id);

        setTitle(getResources().getString(R.string.nome_pagina_ins_visual));

    }

    @Override
    protected void onResume() {
        super.onResume();
        relistar();
    }

    private View.OnClickListener btnNovoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == btnNovo.getId()) {
                // Returns without opening the form when the permission check for
                // INSPECAO_VISUAL_CADASTRAR returns false.
                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(ListagemInspecaoVisualActivity.this, Permissao.INSPECAO_VISUAL_CADASTRAR))
                    return;
                // The project id is parsed to a UUID and turned back into a string for the next
                // screen.
                UUID idProjeto = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_projeto"));
                Intent intent = new Intent(ListagemInspecaoVisualActivity.this, CadastroRotaSegurancaActivity.class);
                intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(idProjeto));
                startActivity(intent);
            }
        }
    };

}
