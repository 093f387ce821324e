/*
 * Issues service orders to a group of workers under one responsible worker. Workers and the
 * responsible are both picked through TrabalhadorSearchableActivity, and the results come back in
 * onActivityResult: picked workers are appended to the adapter's list, and the responsible is
 * stored in responsible. Signing the responsible starts ServiceOrderSignatureService, and the
 * signature returned on one of the signature request codes is loaded into responsibleSignature.
 * salvar checks the adapter's entries, then passes the responsible and the signature to
 * adapter.save and closes with RESULT_OK. A captured signature is deleted from storage if the user
 * backs out or switches to a different responsible.
 */
package br.com.ixvetor.nr18.service_order;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.textfield.TextInputEditText;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ServiceOrderIssueActivity extends BaseActivityCadastro implements View.OnClickListener {
    private LinearLayout llResponsible;
    private TextInputEditText txtResponsible;
    private ImageView imgSearch;
    private Button btnSignResponsible;
    private RecyclerView rvEmployees;
    private ServiceOrderEmployeeIssueAdapter adapter;
    /**
     * Null until a worker comes back from the responsible search; signing is refused while it is
     * null.
     */
    private Trabalhador responsible;
    /**
     * Signature record loaded after a signing flow; it is passed to adapter.save, and it is
     * deleted from storage on back press or when a different responsible is picked.
     */
    private Assinatura responsibleSignature;
    private ServiceOrderEmployee soe;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR:
                if (resultCode != RESULT_OK) return;
                // Collects both the single-pick extra and the multi-pick array, so either search
                // mode feeds the same loop; for example, idPesquisa "a" plus idsPesquisa ["b","c"]
                // gives three lookups.
                List<String> ids = new ArrayList<>();
                if (data.getStringExtra("idPesquisa") != null) {
                    ids.add(data.getStringExtra("idPesquisa"));
                }
                if (data.getStringArrayExtra("idsPesquisa") != null) {
                    ids.addAll(Arrays.asList(data.getStringArrayExtra("idsPesquisa")));
                }
                try {
                    Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
                    Trabalhador trabalhador;
                    // Set when any picked worker has a null getGhe; those workers are skipped, and
                    // a single warning is shown after the loop instead of one per worker.
                    boolean continuar = false;
                    for (String idPesquisa : ids) {
                        trabalhador = trabalhadorDao.queryForId(Funcoes.getValorUUID(idPesquisa));
                        if (trabalhador.getGhe() == null) {
                            continuar = true;
                        } else {
                            adapter.getServiceOrderEmployees().add(new ServiceOrderEmployee(trabalhador));
                        }
                    }
                    // One full refresh after the loop covers every row appended above.
                    adapter.notifyDataSetChanged();
                    if (continuar) {
                        Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.employee_without_ghe));
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Funcoes.mostrarMensagem(this, "Erro ao tentar adicionar o trabalhador");
                }
                break;
            case Preferencias.REQUEST_CODE_SEARCH_RESPONSIBLE:
                if (resultCode != RESULT_OK) return;
                try {
                    String idPesquisa = data.getStringExtra("idPesquisa");
                    Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
                    // Picking a different responsible replaces the worker and discards any signature
                    // already captured in responsibleSignature.
                    Trabalhador anterior = responsible;
                    responsible = trabalhadorDao.queryForId(Funcoes.getValorUUID(idPesquisa));
                    // The signature is dropped only when a previous responsible existed and the
                    // new one has a different id; on the first pick, or when the same worker is
                    // re-picked, it is kept.
                    if (anterior != null && !anterior.getId().equals(responsible.getId())) {
                        if (responsibleSignature != null && responsibleSignature.getId() != null) {
                            // Deletes the stored signature record rather than only forgetting the
                            // reference, because it belonged to the previous responsible.
                            new AssinaturaService().remover(responsibleSignature.getId());
                        }
                        responsibleSignature = null;
                        // Resets the label to its unsigned text to match the cleared signature.
                        btnSignResponsible.setText("Assinar como responsável");
                    }
                    txtResponsible.setText(responsible.getNome());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Funcoes.mostrarMensagem(this, "Erro ao tentar adicionar o responsável");
                }
                break;
            // All four signing methods share this handling: the new signature id arrives in
            // id_assinatura and the record is loaded from storage. If that extra is absent, the
            // previous signature is kept.
            case Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA:
            case Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA:
            case Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA_FACIAL:
            case Preferencias.REQUEST_CODE_ASSINATURA_EMAIL:
                if (resultCode != RESULT_OK) return;
                if (data != null && data.hasExtra("id_assinatura")) {
                    UUID idAss = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                    AssinaturaService assinaturaService = new AssinaturaService();
                    responsibleSignature = assinaturaService.localizar(idAss);
                    btnSignResponsible.setText(R.string.resign);
                }
                break;
            default:
                // Any other request code only shows a toast.
                Toast.makeText(this, "Chamada não tratada", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case(Funcoes.PERMISSOES_CAMERA):
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.message_camera_permission_required, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
            case(Funcoes.PERMISSOES_LOCALIZACAO):
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.mensagem_permissao_necessaria_localizacao, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (responsibleSignature != null && responsibleSignature.getId() != null) {
            AssinaturaService assinaturaService = new AssinaturaService();
            assinaturaService.remover(responsibleSignature.getId());
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txtResponsible
                || view.getId() == R.id.imgSearch) {
            Intent intent = new Intent(this, TrabalhadorSearchableActivity.class);
            intent.setAction("trabalhador");
            startActivityForResult(intent, Preferencias.REQUEST_CODE_SEARCH_RESPONSIBLE);
        } else if (view.getId() == R.id.btnSignResponsible) {
            if (responsible == null) {
                Funcoes.mostrarMensagem(this, "Selecione um responsável antes de tentar assinar");
                return;
            }
            ServiceOrderSignatureService service = new ServiceOrderSignatureService(null, this);
            service.handleSignature(responsible, null, true, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_service_order_registration;
        super.onCreate(savedInstanceState);
        setTitle(R.string.service_order);
        llResponsible = this.findViewById(R.id.llResponsible);
        txtResponsible = this.findViewById(R.id.txtResponsible);
        txtResponsible.setOnClickListener(this);
        imgSearch = this.findViewById(R.id.imgSearch);
        imgSearch.setOnClickListener(this);
        btnSignResponsible = this.findViewById(R.id.btnSignResponsible);
        btnSignResponsible.setOnClickListener(this);
        adapter = new ServiceOrderEmployeeIssueAdapter(this);
        rvEmployees = this.findViewById(R.id.rvEmployees);
        rvEmployees.setAdapter(adapter);
        rvEmployees.setLayoutManager(new LinearLayoutManager(this));
        rvEmployees.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.novo_registro);
        }
        // init runs after the adapter has been attached to the RecyclerView.
        this.adapter.init();
    }

    @Override
    protected void salvar() throws SQLException {
        if (adapter.hasNotBeenConfigured()) {
            // if employee has been selected without a service order
            new AlertDialog.Builder(ServiceOrderIssueActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.without_configured_service_order)
                .setMessage(R.string.remove_employees_without_config_os)
                .setPositiveButton(R.string.ok, null)
                .create().show();
            return;
        }
        if (adapter.hasBeenIssued()) {
            // if the service order of a selected employee has already been issued
            new AlertDialog.Builder(ServiceOrderIssueActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.service_order_issued)
                .setMessage(R.string.employees_with_issued_os)
                .setNegativeButton(R.string.nao, null)
                .setPositiveButton(R.string.sim, (dialog, which) -> {
                    // SQLException is caught here because the click handler runs after salvar has
                    // returned. On the direct path further down, the exception propagates from
                    // salvar to its caller.
                    try {
                        adapter.save(responsible, responsibleSignature);
                        // RESULT_OK tells the calling screen that records were saved.
                        setResult(RESULT_OK);
                        finish();
                    } catch (SQLException e) {
                        Crashlytics.logException(e);
                        Funcoes.mostrarMensagem(ServiceOrderIssueActivity.this, "Erro ao salvar o registro");
                    }
                }).create().show();
            return;
        }
        adapter.save(responsible, responsibleSignature);
        setResult(RESULT_OK);
        finish();
    }
}
