/*
 * Form screen where one worker's size for each PpeGroup is edited and saved. onCreate sets up the
 * RecyclerView and adapter, then loadSizes builds one item per PpeGroup for the worker whose id
 * comes from the id_funcionario intent extra, reusing that worker's active record when one exists.
 * salvar hands the list to the adapter's save and closes the screen with RESULT_OK.
 */
package br.com.ixvetor.nr18.epi;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EmployeePpeGroupFormActivity extends BaseActivityCadastro {
    private RecyclerView rvSizes;
    private EmployeePpeGroupAdapter adapter;

    private void loadSizes() {
        try {
            EmployeePpeGroupService espgService = new EmployeePpeGroupService();
            // Every item built below points at this id, whether its record was loaded or newly
            // created.
            UUID funcionarioId = Funcoes.getValorUUID(getIntent().getStringExtra("id_funcionario"));
            List<PpeGroup> ppeGroups = new PpeGroupService().findAll();

            List<EmployeePpeGroup> items = new ArrayList<>();
            for (PpeGroup ppeGroup : ppeGroups) {
                EmployeePpeGroup item = espgService.existsActiveByEmployeeIdAndPpeGroupId(funcionarioId, ppeGroup.getId());

                //Somente cria um novo id quando não existir registro ativo
                if (item == null) {
                    item = new EmployeePpeGroup();
                    item.setId(UuidGenerator.getInstance().generate());
                }

                // Also applied to reused records, replacing what the lookup returned with the
                // current PpeGroup and a Trabalhador that carries only the id.
                item.setPpeGroup(ppeGroup);
                item.setEmployee(new Trabalhador());
                item.getEmployee().setId(funcionarioId);

                items.add(item);
            }

            adapter.setItems(items);
        } catch (Exception exception) {
            Crashlytics.logException(exception);
            Funcoes.mostrarMensagem(this, "Erro ao buscar os tamanhos: " + exception.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate; rvSizes is looked up only after that call.
        contentView = R.layout.employee_ppe_group_form_activity;
        super.onCreate(savedInstanceState);

        rvSizes = findViewById(R.id.rvSizes);
        rvSizes.setLayoutManager(new LinearLayoutManager(this));

        adapter = new EmployeePpeGroupAdapter(this);
        rvSizes.setAdapter(adapter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.novo_registro);
        }

        // Runs after the adapter exists, because loadSizes hands its list to it.
        loadSizes();
    }

    @Override
    protected void salvar() throws SQLException {
        // If save throws, the exception leaves salvar before setResult and finish, so the screen
        // stays open.
        adapter.save();

        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
