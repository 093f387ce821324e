/*
 * Lets the user pick a worker and a date range, then asks a report endpoint to build that worker's
 * EPI record ("Ficha de EPI") and opens the file path it returns. onCreate binds the views and
 * fills the default range. A tap on the worker field opens a search screen, and onActivityResult
 * resolves the chosen id into the shared trabalhador field. A tap on the generate button checks
 * that a worker and both dates are set before calling gerarFichar. Its asynchronous callback
 * appends results to a running status text and launches a viewer for the file.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.nr18.relatorio.RelatorioAPI;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FichaEpiActivity extends BaseActivity implements ITransferencia, View.OnClickListener {

    private Button btnGerar;
    private TextInputLayout tilFuncionario;
    private TextInputEditText txtFuncionario;
    private DatePickerEditText txtDataDe;
    private DatePickerEditText txtDataAte;
    private ScrollView svStatus;
    private TextView txtStatus;
    private ProgressBar progressBar;

    private Trabalhador trabalhador;

    private UUID idObra;
    /**
     * The quoted parts are literal text, so each formatter writes only the calendar date followed
     * by a fixed time of start or end of day. A date on the 5th gives "...-05 00:00" as the start
     * and "...-05 23:59" as the end, so both boundary days are covered in full.
     */
    private DateFormat sdfInicio = new SimpleDateFormat("yyyy-MM-dd' 00:00'");
    private DateFormat sdfFim = new SimpleDateFormat("yyyy-MM-dd' 23:59'");

    /**
     * Defaults the range to the current month so far. On the 17th the start becomes the 1st of the
     * same month and the end becomes today. Any time of day carried by these dates is dropped
     * later by the formatters.
     */
    private void dataPadrao() {
        GregorianCalendar gc = new GregorianCalendar();

        // Primeiro dia do mês atual
        gc.set(Calendar.DAY_OF_MONTH, 1);

        // Faz a conversão para Date
        txtDataDe.setData(gc.getTime());

        txtDataAte.setData(new Date());

    }

    /**
     * Requires trabalhador to be non-null, which onClick checks before calling. When offline it
     * only shows a message and sends nothing.
     */
    private void gerarFichar() {

        if (!Conectividade.isConnected()) {
            Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.voce_esta_offline));
            return;
        }

        Crashlytics.log("FichaEpiActivity:gerarFicha: trabalhador " + Funcoes.getStringUUID(trabalhador.getId()));

        RelatorioAPI api = BaseAPI.getClient().create(RelatorioAPI.class);

        // Captured as final so the anonymous callback can report the elapsed request time.
        final Long tempo = System.currentTimeMillis();

        Map<String,Object> map = new HashMap<>();
        map.put("CARRAGAR_EPI_OUTRO_PROJETO", "S");
        map.put("DATADE", sdfInicio.format(txtDataDe.getDataBR()));
        map.put("DATAATE", sdfFim.format(txtDataAte.getDataBR()));
        map.put("MOSTRAR_EQUIPAMENTO", "todos");
        map.put("ANEXAR_RETROATIVOS", Boolean.TRUE);
        // The worker id is sent as a string with its hyphens removed.
        map.put("LISTAIDTRABALHADORES", String.format("%s", Funcoes.getStringUUID(trabalhador.getId())).replace("-", ""));


        // enqueue runs the request asynchronously, so this method returns before either callback
        // runs.
        api.gerarFichaEpi(map).enqueue(new Callback<ArquivoDTO>() {
            @Override
            public void onFailure(Call<ArquivoDTO> call, Throwable t) {

                String msg = BaseAPI.handleOnFailure(getActivity(), t);
                mostrarNotificacao(String.format("%s. Falha ao gerar Ficha de EPI", msg));
            }

            @Override
            public void onResponse(Call<ArquivoDTO> call, Response<ArquivoDTO> response) {
                System.out.println(String.format("Carregou em %s ms", (System.currentTimeMillis() - tempo)));


                // Non-success HTTP codes still arrive in onResponse. They are turned into a
                // readable message here and appended to the status instead of opening a file.
                if (!response.isSuccessful()) {
                    String msg = BaseAPI.handleGenericResponse(getActivity(), response);
                    mostrarNotificacao(String.format("%s. Falha ao gerar Ficha de EPI", msg));
                    return;
                }
                ArquivoDTO arquivoDTO = response.body();

                // Appends to the existing status text rather than replacing it, so messages from
                // earlier attempts stay visible.
                txtStatus.setText(String.format("%s\nFicha gerada para %s, verifique sua pasta de downloads", txtStatus.getText(), trabalhador.getNome()));

                // The returned path is parsed as a URI, and the system picks which app opens it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arquivoDTO.getCaminho()));
                startActivity(intent);
            }
        });


    }

    /**
     * Keeps every failure in the scrolling status log and also shows it to the user right away.
     */
    private void mostrarNotificacao(String mensagem) {
        txtStatus.setText(txtStatus.getText().toString() + "\n" + mensagem);
        Funcoes.mostrarMensagem(getActivity(), mensagem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the worker search result is handled. On cancel the previously chosen worker is
        // kept.
        if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            // The search screen returns the selected id as a string in the "idPesquisa" extra.
            UUID idTrabalhador = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));

            TrabalhadorService trabalhadorService = new TrabalhadorService();
            trabalhador = trabalhadorService.localizar(idTrabalhador);
            // A failed lookup still overwrites trabalhador with null, so generation is refused
            // until a worker is picked again.
            if (trabalhador == null) {
                Funcoes.mostrarMensagem(this, R.string.falha_ao_selecionar_trabalhador_tente_novamente);
                return;
            }

            txtFuncionario.setText(trabalhador.getNome());

        }
    }

    @Override
    public void escreverStatus(TipoOperacao tipo, StatusOperacao status, String texto) {

    }

    /**
     * Back is allowed only while the generate button is visible. Otherwise a short notice says an
     * export is in progress and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        if (btnGerar.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.exportacao_em_andamento, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * One listener serves both the button and the worker field, which are told apart by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnGerar) {

            // A missing worker or either empty date field stops generation with a prompt to fill
            // in all fields.
            if (trabalhador == null
                    || Strings.isNullOrEmpty(txtDataDe.getText().toString())
                    || Strings.isNullOrEmpty(txtDataAte.getText().toString()))
            {
                Toast.makeText(getContext(), R.string.preencha_todos_os_campos, Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(getContext(), R.string.gerando_relatorio, Toast.LENGTH_SHORT).show();
            gerarFichar();
        }

        if (v.getId() == R.id.txtFuncionario) {
            Intent intent = new Intent(this, TrabalhadorSearchableActivity.class);
            intent.setAction("trabalhador");
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);


        }

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because the findViewById calls below depend on the layout
        // being in place once it returns.
        contentView = R.layout.activity_ficha_epi;
        super.onCreate(savedInstanceState);

        btnGerar = (Button) findViewById(R.id.btnGerar);
        btnGerar.setOnClickListener(this);

        tilFuncionario = (TextInputLayout) findViewById(R.id.tilFuncionario);
        txtFuncionario = (TextInputEditText) findViewById(R.id.txtFuncionario);
        txtFuncionario.setOnClickListener(this);

        txtDataDe = (DatePickerEditText) findViewById(R.id.txtDataDe);
        txtDataAte = (DatePickerEditText) findViewById(R.id.txtDataAte);
        // Must run after both date fields are bound, since it writes into them.
        dataPadrao();

        svStatus = (ScrollView) findViewById(R.id.svStatus);
        txtStatus = (TextView) findViewById(R.id.txtStatus);

        idObra = Moblean.getIdProjetoSelecionado();


        setTitle("Gerar Ficha de EPI");

    }
}
