/*
 * Shows the time-ordered facts of one workplace accident and lets the user add facts through a
 * dialog. carregarCampos loads the accident and its non-deleted facts sorted by dataHora. It also
 * keeps the DAO, the accident and the list in fields that the dialog's save handler uses later. A
 * saved fact gets the hour and minute the user typed and the date of the accident. Saving also
 * updates the accident's versao, marks it as not exported, and re-sorts the list by time. The
 * continue button opens the photos screen for the same accident.
 */
package br.com.ixvetor.nr18.cat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.SequenciaFatosAdapter;
import br.com.ixvetor.nr18.components.TimePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class SequenciaFatosActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView rvItensSequenciaFatos;
    private SequenciaFatosAdapter sequenciaFatosAdapter;
    private UUID idAcidenteTrabalho;
    private FloatingActionButton fabNovo;
    private Button btnContinuar;
    private TextView tvListaVazia;
    private AcidenteTrabalho acidenteTrabalho;
    /**
     * Created in carregarCampos and reused by the dialog's save handler for every new fact.
     */
    Dao<AcidenteSequenciaFato, java.util.UUID> sequenciaFatoDao;
    /**
     * Passed to the adapter by setSequenciaFatosItens. After a save, the new fact is appended
     * here, the list is re-sorted and the adapter is notified.
     */
    List<AcidenteSequenciaFato> acidenteSequenciaFatos;


    public RecyclerView getRvItensSequenciaFatos() {
        return rvItensSequenciaFatos;
    }

    /**
     * Loads the accident itself as well as its facts, because preencherDataAcidente needs the
     * accident's date and every new fact links to it. Only SQLException is caught here.
     */
    private void carregarCampos() {
        QueryBuilder<AcidenteSequenciaFato, UUID> builder;

        try {

            idAcidenteTrabalho = Funcoes.getValorUUID(getIntent().getStringExtra("idAcidenteTrabalho"));

            Dao<AcidenteTrabalho, java.util.UUID> acidenteDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);

            acidenteTrabalho = acidenteDao.queryForId(idAcidenteTrabalho);

            sequenciaFatoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteSequenciaFato.class);

            builder = sequenciaFatoDao.queryBuilder();
            builder.where().eq("idAcidente", idAcidenteTrabalho).and().isNull("excluidoEm");

            // The ascending dataHora order here matches the comparator used after each add, so
            // loaded and added facts share one ordering.
            acidenteSequenciaFatos = builder.orderBy("dataHora", true).query();

            sequenciaFatosAdapter.setSequenciaFatosItens(acidenteSequenciaFatos);
            sequenciaFatosAdapter.notifyDataSetChanged();

            if (acidenteSequenciaFatos.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The positive button is given no listener at build time, because AlertDialog's default
     * handling would dismiss the dialog on any click. The real handler is attached in onShow,
     * since getButton returns the button only once the dialog is shown. This keeps the dialog open
     * when validation or saving fails.
     */
    public void adicionar() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_cadastro_sequencia_fato, null);

        TextInputLayout tilHora = view.findViewById(R.id.tilHora);
        TimePickerEditText txtHora = view.findViewById(R.id.txtHora);

        TextInputLayout tilComentario = view.findViewById(R.id.tilComentario);
        TextInputEditText txtComentario = view.findViewById(R.id.txtComentario);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle("Adicionar Fato")
                .setPositiveButton("Ok", null) //Set to null. We override the onclick
                .setNegativeButton("Cancelar", null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            // Passes whether the comment is non-empty, together with its error string, to
            // Funcoes.validarCampo and returns that result.
            private boolean validarComentario() {
                boolean valido = true;

                valido = (txtComentario.getText().length() > 0);

                return Funcoes.validarCampo(tilComentario, R.string.erro_comentario_vazio, valido);
            }

            private boolean validarHora() {
                boolean valido = true;

                // Checks only that some text is present; the hour and minute values themselves
                // come from txtHora.getHora and getMinuto.
                valido = (txtHora.getText().length() > 0);

                return Funcoes.validarCampo(tilHora, R.string.erro_hora_invalida, valido);
            }

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The comment is validated first; when it fails, the hour is not checked,
                        // so only the comment error is shown.
                        if (!validarComentario())
                            return;

                        if (!validarHora())
                            return;

                        AcidenteSequenciaFato novaSequenciaFato = new AcidenteSequenciaFato();
                        novaSequenciaFato.setId(UuidGenerator.getInstance().generate());

                        novaSequenciaFato.setAcidenteTrabalho(acidenteTrabalho);
                        novaSequenciaFato.setComentario(txtComentario.getText().toString());


                        // Starts from the current moment and replaces only the hour and minute, so
                        // the seconds and milliseconds are those of the click. For example, 14:30
                        // typed becomes today at 14:30, and preencherDataAcidente then moves it to
                        // the accident's day.
                        GregorianCalendar dataHoraFato = new GregorianCalendar();
                        dataHoraFato.set(Calendar.HOUR_OF_DAY, txtHora.getHora());
                        dataHoraFato.set(Calendar.MINUTE, txtHora.getMinuto());

                        novaSequenciaFato.setDataHora(preencherDataAcidente(dataHoraFato.getTime()));

                        novaSequenciaFato.setVersao(System.currentTimeMillis());

                        try {
                            sequenciaFatoDao.createOrUpdate(novaSequenciaFato);

                            // Atualiza a versão do acidente de trabalho.
                            Dao<AcidenteTrabalho, java.util.UUID> acidenteTrabalhoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
                            // This local variable shadows the field: a freshly read row gets the
                            // new versao and exported flag, and the field's instance is left
                            // unchanged.
                            AcidenteTrabalho acidenteTrabalho = acidenteTrabalhoDao.queryForId(novaSequenciaFato.getAcidenteTrabalho().getId());

                            acidenteTrabalho.setVersao(System.currentTimeMillis());
                            acidenteTrabalho.setExportado(false);
                            acidenteTrabalhoDao.update(acidenteTrabalho);

                            acidenteSequenciaFatos.add(novaSequenciaFato);
                            // Re-sorts into ascending dataHora order. A new fact therefore lands
                            // among the facts of the accident's day by its hour and minute; equal
                            // times compare as 0.
                            Collections.sort(acidenteSequenciaFatos, new Comparator<AcidenteSequenciaFato>() {
                                @Override
                                public int compare(AcidenteSequenciaFato lhs, AcidenteSequenciaFato rhs) {
                                    if (lhs.equals(rhs))
                                        return 0;
                                    return lhs.getDataHora().compareTo(rhs.getDataHora());
                                }
                            });

                            tvListaVazia.setVisibility(View.GONE);
                            sequenciaFatosAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Toast.makeText(SequenciaFatosActivity.this, "Não foi possível salvar o fato.", Toast.LENGTH_LONG).show();
                            // Returning here skips the dismiss below, so the user's input stays in
                            // the open dialog for another try.
                            return;
                        }

                        // Runs only after a successful save, so a saved input hides the keyboard
                        // and closes the dialog.
                        InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtComentario.getWindowToken(), 0);
                        dialog.dismiss();
                    }

                    // Keeps the hour, minute, second and millisecond of the argument and takes the
                    // year, month and day from the accident loaded in carregarCampos. For a fact
                    // at 09:15 and an accident on day D, the result is D at 09:15.
                    public Date preencherDataAcidente(Date dataHoraFato) {

                        Calendar dataAcidente = Calendar.getInstance();
                        dataAcidente.setTime(acidenteTrabalho.getDataHoraAcidente());


                        //Atribui a data do acidente, a hora do sequenciafato
                        Calendar dataFatosParcialmentePreenchido = Calendar.getInstance();
                        dataFatosParcialmentePreenchido.setTime(dataHoraFato);

                        dataFatosParcialmentePreenchido.set(Calendar.YEAR, dataAcidente.get(Calendar.YEAR));
                        dataFatosParcialmentePreenchido.set(Calendar.MONTH, dataAcidente.get(Calendar.MONTH));
                        dataFatosParcialmentePreenchido.set(Calendar.DAY_OF_MONTH, dataAcidente.get(Calendar.DAY_OF_MONTH));
                        return dataFatosParcialmentePreenchido.getTime();

                    }
                });
            }
        });

        // Skips showing the dialog while the activity is finishing, because a dialog cannot attach
        // to a window that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnContinuar) {
            Intent i = new Intent(this, RegistrosFotosActivity.class);
            i.putExtra("idAcidenteTrabalho", Funcoes.getStringUUID(idAcidenteTrabalho));
            startActivity(i);
        } else if (v.getId() == R.id.fabNovo) {
            adicionar();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        this.contentView = R.layout.sequencia_fatos_activity;
        super.onCreate(savedInstanceState);

        setTitle("Sequência de fatos");

        rvItensSequenciaFatos = findViewById(R.id.rvItensSequenciaFatos);
        sequenciaFatosAdapter = new SequenciaFatosAdapter(this);
        rvItensSequenciaFatos.setAdapter(sequenciaFatosAdapter);
        rvItensSequenciaFatos.setLayoutManager(new LinearLayoutManager(this));
        rvItensSequenciaFatos.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        btnContinuar = findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);

        fabNovo = findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(this);

        tvListaVazia = findViewById(R.id.tvListaVazia);

        // Runs after the adapter and tvListaVazia are assigned, because carregarCampos uses both.
        carregarCampos();

        setTitle(getResources().getString(R.string.sequencia_de_fatos));
    }

    public static SequenciaFatosActivity newInstance() {
        return new SequenciaFatosActivity();
    }
}
