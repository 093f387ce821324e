/*
 * Lists the stored encarregados with a name filter and handles the result of a signature capture.
 * listar loads everyone through EncarregadoService, filters by name, and updates the adapter and
 * the empty-list label. When a signature result comes back and this screen was opened with the
 * action_assinatura action, the intent's extras decide where the signature goes: back to the
 * caller for a route, or saved to a photo inspection, an IPS or the latest checklist history. The
 * button starts registration of a new encarregado for the project given in the intent.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.EncarregadoAdapter;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaDao;
import br.com.ixvetor.nr18.dao.InspecaoFotograficaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.nr18.ips.Ips;
import br.com.ixvetor.nr18.ips.IpsService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EncarregadoSearchableActivity extends BaseActivityListagem implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult; results with any other code only lead to the
     * relist at the end.
     */
    public static final int REQUEST_CODE_ASSINATURA = 1;
    private FloatingActionButton btnNovo;
    private RecyclerView rvEncarregados;
    private TextView tvListaVazia;
    private EncarregadoAdapter encarregadoAdapter;
    private UUID idObra;
    @Override
    public void listar(String filtro) {

        this.filtro = filtro;

        List<Encarregado> itens = new ArrayList<>();

        // A load failure is shown and logged, and the method carries on with an empty list, so the
        // screen shows the empty-list label instead of failing.
        try {
            itens = new EncarregadoService().listar();
        } catch (SQLException e) {
            Funcoes.mostrarMensagem(this, String.format("%s. Falha ao carregar encarregados", e.getMessage()));
            Crashlytics.logException(e);
        }

        // An empty filter keeps everyone. Otherwise names are matched as a case-insensitive
        // substring, e.g. "jo" matches "José" and "Marjorie" but not "Ana".
        if (!filtro.isEmpty()) {

            final List<Encarregado> filtrados = new ArrayList<>();

            for (Encarregado encarregado : itens) {
                if (encarregado.getNome().toLowerCase().contains(filtro.toLowerCase())) {
                    filtrados.add(encarregado);
                }
            }

            itens = filtrados;

        }

        encarregadoAdapter.setEncarregados(itens);
        encarregadoAdapter.atualizarObjetos();

        encarregadoAdapter.notifyDataSetChanged();

        if (itens.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ASSINATURA) {

            // Any result other than RESULT_OK, including backing out, is reported as cancelled.
            if (resultCode != RESULT_OK) {

                Toast.makeText(this, "Assinatura cancelada pelo usuário!", Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(this, "Assinatura salva com sucesso!", Toast.LENGTH_SHORT).show();

                final UUID signerId = Funcoes.getValorUUID(data.getStringExtra("signer_id"));
                // The name is the prefix, then the current time in milliseconds, then .png. The
                // route, photo-inspection and checklist branches use it, while the IPS branch
                // takes its path from the stored signature.
                final String caminhoArquivo = ("encarregado-" + System.currentTimeMillis() + ".png");

                // Signatures are recorded only when this screen was opened for signing; otherwise
                // the result just shows the toast. The extras are checked in this order, and the
                // first one present decides the target.
                if ("action_assinatura".equals(getIntent().getAction())) {

                    // For a route the signature is not stored here: the signer id and file name go
                    // back to the caller and this screen closes, though the relist at the end of
                    // the method still runs.
                    if (getIntent().hasExtra("parametro_id_rota")) {

                        MyFirebaseAnalytics.logEventoFirebase("evt_insp_visu_assinou_enc");

                        final Intent intent = new Intent();
                        intent.putExtra("signer_id", Funcoes.getStringUUID(signerId));
                        intent.putExtra("caminho_assinatura", caminhoArquivo);

                        setResult(RESULT_OK, intent);

                        finish();

                    } else if (getIntent().hasExtra("parametro_id_inspecao_fotografica")) {

                        final UUID inspecaoId = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_inspecao_fotografica"));
                        // Looks up the existing signature row for this inspection and signer, then
                        // fills in the path and the signing time before saving it.
                        final InspecaoFotograficaAssinaturaEncarregado assinaturaEncarregado = new InspecaoFotograficaAssinaturaEncarregadoDao().localizarPorIdInspecaoFotograficaEIdEncarregado(inspecaoId, signerId);

                        MyFirebaseAnalytics.logEventoFirebase("evt_insp_foto_assinou_enc");

                        assinaturaEncarregado.setCaminhoAssinatura(caminhoArquivo);
                        assinaturaEncarregado.setAssinadoEm(System.currentTimeMillis());

                        new InspecaoFotograficaAssinaturaEncarregadoDao().salvar(assinaturaEncarregado);

                    } else if (getIntent().hasExtra("parametro_id_ips")) {

                        final UUID ipsId = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_ips"));
                        final Ips ips = new IpsService().localizarComContadores(ipsId);

                        // IPS case takes the path from the stored Assinatura record instead of
                        // caminhoArquivo, and sets versao to the current time. A failed save is
                        // logged and reported to the user.
                        final UUID idAssinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                        final Assinatura assinatura = new AssinaturaService().localizar(idAssinatura);

                        ips.setCaminhoAssinaturaEncarregado(assinatura.getCaminhoAssinatura());
                        ips.setIdAssinaturaEncarregado(assinatura.getId());
                        ips.setVersao(System.currentTimeMillis());

                        try {
                            // The DAO is built on the connection source from BaseHelper;
                            // createOrUpdate inserts the row, or updates it when its id already
                            // exists.
                            final Dao<Ips, UUID> ipsDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
                            ipsDao.createOrUpdate(ips);
                        } catch (SQLException e) {
                            Funcoes.mostrarMensagem(this, String.format("%s. Falha ao salvar assinatura", e.getMessage()));
                            Crashlytics.logException(e);
                        }

                    } else {

                        final ChecklistHistoricoService checklistHistoricoService = new ChecklistHistoricoService();
                        // In the default case, the latest checklist history of the selected
                        // project receives the signature.
                        final ChecklistHistorico historico = checklistHistoricoService.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());

                        if (historico == null) {
                            Toast.makeText(this, "Histórico não localizado!", Toast.LENGTH_SHORT).show();
                            // Returning here skips the relist at the end of the method.
                            return;
                        }

                        final ChecklistHistoricoAssinaturaDao assinaturaDao = new ChecklistHistoricoAssinaturaDao();
                        final ChecklistHistoricoAssinaturaEncarregado assinaturaEncarregado = assinaturaDao.localizarPorIdChecklistHistoricoEIdEncarregado(historico.getId(), signerId);

                        MyFirebaseAnalytics.logEventoFirebase("evt_chklst_assinou_enc");

                        assinaturaEncarregado.setCaminhoAssinatura(caminhoArquivo);
                        assinaturaEncarregado.setAssinadoEm(System.currentTimeMillis());

                        // The sector id is attached only when the caller passed one.
                        if (getIntent().hasExtra("parametro_id_setor")) {
                            assinaturaEncarregado.setEnvironmentId(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_setor")));
                        }

                        assinaturaDao.salvar(assinaturaEncarregado);

                    }

                }

            }

        }

        // Reloads the whole list with no filter after every result, whatever its request code.
        listar("");

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnNovo:

                // The project id is passed on to the registration screen, and no result is
                // requested from it.
                final Intent intent = new Intent(this, CadastroEncarregadoActivity.class);
                intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(idObra));

                startActivity(intent);

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set when the base class's onCreate runs.
        contentView = R.layout.activity_listagem_encarregado;

        super.onCreate(savedInstanceState);

        setTitle(R.string.nome_pagina_listagem_encarregado);

        // In this class, idObra is used only when starting the registration screen.
        idObra = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_projeto"));

        rvEncarregados = findViewById(R.id.rvEncarregados);

        encarregadoAdapter = new EncarregadoAdapter(this, getIntent().getAction());
        rvEncarregados.setAdapter(encarregadoAdapter);
        rvEncarregados.setLayoutManager(new LinearLayoutManager(this));
        rvEncarregados.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        btnNovo = findViewById(R.id.btnNovo);
        btnNovo.setOnClickListener(this);

        tvListaVazia = findViewById(R.id.tvListaVazia);

        // First load with no filter. onResume follows right after onCreate when the activity
        // starts, so relistar also runs at launch.
        listar("");

    }

    @Override
    protected void onResume() {
        super.onResume();

        relistar();

    }

}
