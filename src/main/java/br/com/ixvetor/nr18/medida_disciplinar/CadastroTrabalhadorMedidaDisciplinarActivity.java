/*
 * Screen for registering a new disciplinary measure against one worker, identified by the
 * id_funcionario extra. onCreate loads the worker and starts a background download of the worker's
 * existing measures. The download fills the list and hides the entry fields when any of those
 * measures already has grade 5. The user picks a measure through
 * SearchableMedidaDisciplinarActivity, and onActivityResult receives it as JSON and assigns it a
 * grade above the existing ones. salvar checks permission, the grade-5 block and that a measure
 * was picked, asks for confirmation and saves in the background. finalizar then returns the
 * worker's name to the caller as the query extra.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CadastroTrabalhadorMedidaDisciplinarActivity extends BaseActivityCadastro implements View.OnClickListener {

    /**
     * Used only in onActivityResult to show the moment the measure was picked.
     */
    private static final DateFormat DF_HORA = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
    private LinearLayout llMedidaDisciplinar;
    private TextView txtGrauMedida;
    private TextInputEditText txtMedidaDisciplinar;
    private ImageView imgPesquisar;
    /**
     * True when carregarCampos created a fresh record. It chooses the toast, and whether the
     * analytics event is logged, in finalizar.
     */
    private boolean novo;
    private ProgressBar pbProgresso;
    private Trabalhador trabalhador;
    /**
     * The record being built: carregarCampos creates it, onActivityResult fills it and salvar
     * sends it.
     */
    private TrabalhadorMedidaDisciplinar trabalhadorMedida;
    private RecyclerView rvMedidas;
    private TrabalhadorMedidaDisciplinarAdapter tmdAdapter;
    private TextView txtDataHora;
    private MedidaDisciplinar medidaDisciplinar;

    /**
     * Set by carregarListaMedidas when the worker already has a grade-5 measure. salvar refuses to
     * save while it is true.
     */
    private boolean ultimaMedida;

    private void carregarCampos() {
        try {
            // The download is asynchronous, so the code below runs before the list arrives; the
            // list is delivered later through carregarListaMedidas.
            new DownloadTrabalhadorMedidaDisciplinar(this).execute(trabalhador.getId());

            if (trabalhadorMedida == null) {
                trabalhadorMedida = new TrabalhadorMedidaDisciplinar();
                trabalhadorMedida.setTrabalhador(trabalhador);
                trabalhadorMedida.setUsuario(Moblean.getUsuarioLogado());
                trabalhadorMedida.setTrabalhador(trabalhador);
                trabalhadorMedida.setDataHora(new Date());
                novo = true;
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(R.string.alterando_registro);
                }
            }
        } catch (Exception e) {
            Funcoes.mostrarMensagem(this, String.format(
                    "%s. Falha ao carregar medidas disciplinares. Não é possível continuar",
                    e.getMessage()
            ));
            finish();
        }
    }

    /**
     * Called from the download task's onPostExecute on the UI thread. A null list is passed to the
     * adapter but skips the grade scan, so ultimaMedida and the field visibility stay as they
     * were.
     */
    public void carregarListaMedidas(List<TrabalhadorMedidaDisciplinar> itens) {
        // Carregamento da lista
        tmdAdapter.setItens(itens);
        tmdAdapter.notifyDataSetChanged();
        if (itens != null) {
            // Grau 5 é o último nível de medida disciplinar
            ultimaMedida = false;
            for (TrabalhadorMedidaDisciplinar tmd : itens) {
                if (tmd.getGrauMedida().equals(5)) {
                    ultimaMedida = true;
                    break;
                }
            }

            // The entry fields are hidden together, so no new measure can be picked once grade 5
            // exists.
            llMedidaDisciplinar.setVisibility(ultimaMedida ? View.GONE : View.VISIBLE);
            txtGrauMedida.setVisibility(ultimaMedida ? View.GONE : View.VISIBLE);
            txtDataHora.setVisibility(ultimaMedida ? View.GONE : View.VISIBLE);

            if (ultimaMedida) {
                Funcoes.mostrarMensagem(this, "Este colaborador já possui o útimo nível de medida disciplinar. Não é possível prosseguir com nova medida");
            }

        }
    }

    public void finalizar(TrabalhadorMedidaDisciplinar trabalhadorMedida) {
        if (novo) {
            MyFirebaseAnalytics.logEventoFirebase("evt_trabalhador_criou");
            Toast.makeText(getApplicationContext(), R.string.sucesso_cadastro, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.sucesso_alteracao, Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent();
        intent.putExtra("query", trabalhadorMedida.getTrabalhador().getNome());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel the record is left unchanged. Otherwise the picked measure arrives as the Gson
        // JSON that MedidaDisciplinarAdapter.onClick builds.
        if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_MEDIDA_DISCIPLINAR) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            String jsonResultadoPesquisa = data.getStringExtra("jsonResultadoPesquisa");
            Gson gson = new Gson();
            medidaDisciplinar = gson.fromJson(jsonResultadoPesquisa, MedidaDisciplinar.class);

            // The grade starts at the picked measure's grade and ends one above the highest
            // existing grade when that grade is not below the pick. For example, with a pick of 2
            // and existing grades 1 and 3 it becomes 4; with only 1 existing it stays 2.
            int novoGrau = medidaDisciplinar.getGrauMedida();

            for (TrabalhadorMedidaDisciplinar tmd : tmdAdapter.getItens()) {
                if (tmd.getGrauMedida() >= novoGrau) {
                    novoGrau = tmd.getGrauMedida() + 1;
                }
            }

            // Only the name, the current time and the computed grade are copied onto the record.
            // The background color of txtGrauMedida comes from a color resource that the record
            // derives from its grade.
            trabalhadorMedida.setNomeDesvio(medidaDisciplinar.getNome());
            trabalhadorMedida.setDataHora(new Date());
            trabalhadorMedida.setGrauMedida(novoGrau);

            txtMedidaDisciplinar.setText(trabalhadorMedida.getNomeDesvio());
            txtDataHora.setText(DF_HORA.format(trabalhadorMedida.getDataHora()));
            txtGrauMedida.setText(trabalhadorMedida.getGrauMedidaString());
            txtGrauMedida.setBackgroundColor(ContextCompat.getColor(this, trabalhadorMedida.getGrauMedidaCor()));

        }
    }

    @Override
    public void onClick(View v) {
        // The text field and the search icon both open the picker. Its result returns to
        // onActivityResult under the same request code.
        if (v.getId() == R.id.txtMedidaDisciplinar || v.getId() == R.id.imgPesquisar) {
            Intent intent = new Intent(this, SearchableMedidaDisciplinarActivity.class);
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_MEDIDA_DISCIPLINAR);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_cadastro_trabalhador_medida_disciplinar;
        super.onCreate(savedInstanceState);

        llMedidaDisciplinar = findViewById(R.id.llMedidaDisciplinar);
        txtMedidaDisciplinar = findViewById(R.id.txtMedidaDisciplinar);
        txtMedidaDisciplinar.setOnClickListener(this);
        imgPesquisar = findViewById(R.id.imgPesquisar);
        imgPesquisar.setOnClickListener(this);
        txtGrauMedida = findViewById(R.id.txtGrauMedida);
        txtDataHora = findViewById(R.id.txtDataHora);

        pbProgresso = findViewById(R.id.pbProgresso);

        tmdAdapter = new TrabalhadorMedidaDisciplinarAdapter(this);

        rvMedidas = findViewById(R.id.rvMedidas);
        rvMedidas.setAdapter(tmdAdapter);
        rvMedidas.setLayoutManager(new LinearLayoutManager(this));
        rvMedidas.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // The worker id arrives as a string extra and is converted to a UUID before the local
        // lookup through TrabalhadorService.
        String idFuncionario = getIntent().getStringExtra("id_funcionario");
        UUID id = Funcoes.getValorUUID(idFuncionario);

        TrabalhadorService trabalhadorService = new TrabalhadorService();
        trabalhador = trabalhadorService.localizar(id);

        // The subtitle starts as "new record", and carregarCampos changes it only when a record
        // already exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.novo_registro);
        }

        carregarCampos();

    }

    /**
     * Checks run in order: permission (whose check shows its own alert), the grade-5 block, then
     * that a measure was picked. Only when all pass is the keyboard hidden and the confirmation
     * dialog shown.
     */
    @Override
    protected void salvar() {
        Usuario logado = Moblean.getUsuarioLogado();
        if (!logado.verificarPermissaoComAlerta(this, Permissao.MEDIDA_DISCIPLINAR_CADASTRAR)) {
            return;
        }

        if (ultimaMedida) {
            Funcoes.mostrarMensagem(this, "Este colaborador já possui o útimo nível de medida disciplinar. Não é possível prosseguir com nova medida");
            return;
        }

        if (trabalhadorMedida.getGrauMedida() == null || trabalhadorMedida.getNomeDesvio() == null) {
            Funcoes.mostrarMensagem(this, "Selecione uma medida disciplinar para salvar");
            return;
        }

        InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtMedidaDisciplinar.getWindowToken(), 0);

        // The version is stamped with the current time in milliseconds before the dialog, so it
        // stays updated even if the user declines.
        trabalhadorMedida.setVersao(System.currentTimeMillis());

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.confirmacao)
                .setMessage(String.format("Tem certeza que deseja registrar a medida disciplinar \"%s\" para %s?",
                        trabalhadorMedida.getGrauMedidaString(),
                        trabalhadorMedida.getTrabalhador().getNome()
                ))
                .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving runs off the UI thread. The "no" button only dismisses the
                        // dialog.
                        new SalvarTrabalhadorMedidaDisciplinar(CadastroTrabalhadorMedidaDisciplinarActivity.this).execute(
                                trabalhadorMedida
                        );
                    }
                })
                .setNegativeButton(R.string.nao, null)
                .show();


    }


    /**
     * Static nested task that holds the activity explicitly. It lists the measures for ids[0] in
     * the background, shows the progress bar meanwhile and hands the result to
     * carregarListaMedidas.
     */
    static class DownloadTrabalhadorMedidaDisciplinar extends AsyncTask<UUID, String, List<TrabalhadorMedidaDisciplinar>> {
        private final CadastroTrabalhadorMedidaDisciplinarActivity activity;

        public DownloadTrabalhadorMedidaDisciplinar(CadastroTrabalhadorMedidaDisciplinarActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.pbProgresso.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<TrabalhadorMedidaDisciplinar> doInBackground(UUID... ids) {
            TrabalhadorMedidaDisciplinarService trabalhadorMedidaService = new TrabalhadorMedidaDisciplinarService(activity);

            return trabalhadorMedidaService.listar(ids[0]);
        }

        @Override
        protected void onPostExecute(List<TrabalhadorMedidaDisciplinar> lstTrabalhadorMdidas) {
            activity.pbProgresso.setVisibility(View.GONE);
            super.onPostExecute(lstTrabalhadorMdidas);

            activity.carregarListaMedidas(lstTrabalhadorMdidas);
        }
    }

    /**
     * Inserts the record in the background and closes the screen through finalizar when a record
     * comes back.
     */
    static class SalvarTrabalhadorMedidaDisciplinar extends AsyncTask<TrabalhadorMedidaDisciplinar, String, TrabalhadorMedidaDisciplinar> {
        private final CadastroTrabalhadorMedidaDisciplinarActivity activity;

        public SalvarTrabalhadorMedidaDisciplinar(CadastroTrabalhadorMedidaDisciplinarActivity activity) {
            this.activity = activity;
        }

        @Override
        protected TrabalhadorMedidaDisciplinar doInBackground(TrabalhadorMedidaDisciplinar... trabalhadorMedidas) {
            try {
                TrabalhadorMedidaDisciplinarService trabalhadorMedidaService = new TrabalhadorMedidaDisciplinarService(activity);

                return trabalhadorMedidaService.inserir(trabalhadorMedidas[0]);

            } catch (Exception e) {
                // publishProgress delivers the message to onProgressUpdate on the UI thread.
                // Returning null keeps onPostExecute from finishing the activity, so the user can
                // retry.
                publishProgress(e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrabalhadorMedidaDisciplinar trabalhadorMedida) {
            super.onPostExecute(trabalhadorMedida);
            // A null result leaves the screen open with the error message already shown.
            if (trabalhadorMedida != null) {
                activity.finalizar(trabalhadorMedida);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Funcoes.mostrarMensagem(activity, values[0]);
        }
    }
}
