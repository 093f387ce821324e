/*
 * Android screen that creates or edits one work accident record, together with its location and an
 * optional medical certificate, stored through ORMLite DAOs. onCreate binds every view, wires the
 * listeners and sets visibility by permission, then calls carregarCampos. carregarCampos loads the
 * record, or creates and stores an empty one when the intent names none, and copies it into the
 * widgets. Lookup fields open search activities, and onActivityResult writes each result straight
 * into both the model and the field text. On save, salvar validates, copies the widgets back
 * through the preencherObjeto methods, and stores the local, the certificate and the accident in
 * that order; leaving a record that has no worker soft-deletes it.
 */
package br.com.ixvetor.nr18.cat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.cat_tabela.AgenteCausador;
import br.com.ixvetor.nr18.cat_tabela.NaturezaLesao;
import br.com.ixvetor.nr18.cat_tabela.ParteCorpo;
import br.com.ixvetor.nr18.cat_tabela.SearchableAgenteCausadorActivity;
import br.com.ixvetor.nr18.cat_tabela.SearchableNaturezaLesaoActivity;
import br.com.ixvetor.nr18.cat_tabela.SearchableParteCorpoActivity;
import br.com.ixvetor.nr18.cat_tabela.SearchableSituacaoGeradoraActivity;
import br.com.ixvetor.nr18.cat_tabela.SituacaoGeradora;
import br.com.ixvetor.nr18.cat_tabela.TipoAcidente;
import br.com.ixvetor.nr18.cidade.Cidade;
import br.com.ixvetor.nr18.cidade.SearchableCidadeActivity;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.components.TimePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.permissao.PermissaoService;
import br.com.ixvetor.nr18.setor.SearchableSetorActivity;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MascaraCpfCnpj;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * The activity is its own click, spinner-selection and radio-group listener; most onClick branches
 * open a search activity or a follow-up analysis screen for the current accident.
 */
public class CadastroAcidenteTrabalhoActivity extends BaseActivityCadastro implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Extra key under which the accident id, as a UUID string, is passed to the analysis screens
     * opened from the floating buttons.
     */
    public static final String CAMPO_ID_ACIDENTE_TRABALHO = "idAcidenteTrabalho";

    /**
     * Record being edited; carregarCampos loads or creates it, and salvar replaces it with the
     * instance the service returns. Most methods use it without a null check, so it must be set
     * before any listener that reads it runs.
     */
    private AcidenteTrabalho acidenteTrabalho;

    private RadioGroup rgGravidadeAcidente;
    private RadioButton rbAcidente;
    private RadioButton rbQuaseAcidente;
    private TextInputLayout tilTrabalhador;
    private TextInputEditText tvTrabalhador;
    private LinearLayout fabPreAnalise;
    private LinearLayout fabSequenciaFatos;
    private LinearLayout fabRegistroFotos;
    private LinearLayout fabAnaliseCausaRaiz;
    private LinearLayout fabEquipeAnalise;
    private TextView lblSeveridade;
    private MaterialSpinner spSeveridadePotencial;
    private MaterialSpinner spSeveridadeReal;
    private RadioButton rbHouveAfastamento;
    private RadioButton rbNaoHouveAfastamento;
    private TextInputLayout tilData;
    private DatePickerEditText txtData;
    private TextInputLayout tilHora;
    private TimePickerEditText txtHora;
    private MaterialSpinner spTipoAcidente;
    private RadioGroup rgTipoAcidenteTransito;
    private RadioButton rbAtropelamento;
    private RadioButton rbColisao;
    private RadioButton rbOutros;
    private TextInputLayout tilHorasAntes;
    private TimePickerEditText txtHoraAntes;
    private DatePickerEditText txtUltimoDiaTrabalhado;
    private SwitchCompat scObito;
    private TextInputLayout tilDataObito;
    private DatePickerEditText txtDataObito;
    private SwitchCompat scComunicacaoPolicia;
    private TextInputEditText tvSituacaoGeradora;
    private TextInputEditText txtObservacao;
    private TextInputEditText tvAgenteCausador;
    private TextInputEditText tvParteCorpo;
    private MaterialSpinner spLateralidade;
    private View lblAtestado;
    private View lblSeparadorAtestado;
    private SwitchCompat scAtestado;
    private TextInputLayout tilDataAtestado;
    private DatePickerEditText txtDataAtestado;
    private TextInputLayout tilHoraAtestado;
    private TimePickerEditText txtHoraAtestado;
    private SwitchCompat scInternacao;
    private TextInputLayout tilDuracaoTratamento;
    private TextInputEditText txtDuracaoTratamento;
    private SwitchCompat scIndicadoAfastamento;
    private TextInputLayout tilNaturezaLesao;
    private TextInputEditText txtNaturezaLesao;
    private TextInputLayout tilDiagnostico;
    private TextInputEditText txtDiagnostico;
    private TextInputLayout tilCid;
    private TextInputEditText txtCid;
    private TextInputLayout tilObservacaoAtestado;
    private TextInputEditText txtObservacaoAtestado;
    private TextInputLayout tilEmitente;
    private TextInputEditText txtEmitente;
    private TextInputLayout tilCodigoCnes;
    private TextInputEditText txtCodigoCnes;
    private MaterialSpinner spTipoLocal;
    private TextInputEditText txtAmbiente;
    private TextInputEditText txtDescricaoLocal;
    private MaterialSpinner spTipoLogradouro;
    private TextInputEditText txtEndereco;
    private TextInputEditText txtNumero;
    private TextInputEditText txtComplemento;
    private TextInputEditText txtBairro;
    private TextInputLayout tilCep;
    private TextInputEditText txtCep;
    private TextInputLayout tilCidade;
    private TextInputEditText txtCidade;
    private TextInputLayout tilCodigoPais;
    private TextInputEditText txtCodigoPais;
    private TextInputLayout tilCodigoPostalEstrangeiro;
    private TextInputEditText txtCodigoPostalEstrangeiro;
    private TextInputLayout tilNumeroInscricao;
    private TextInputEditText txtNumeroInscricao;
    private RadioGroup rgTipoInscricao;

    /**
     * Input masks for the inscription number, built once in onCreate; onCheckedChanged keeps at
     * most one of them attached to txtNumeroInscricao at a time.
     */
    private TextWatcher mascaraCnpj;
    private TextWatcher mascaraCaepf;
    private TextWatcher mascaraCno;
    /**
     * Certificate edited on this screen, kept apart from the accident's own certificate until
     * preencherObjetoAtestado links them; the natureza and emitente lookups write into this object
     * directly.
     */
    private AcidenteTrabalhoAtestado acidenteTrabalhoAtestado;

    /**
     * Loads the accident named by the intent extra, or creates one, and then pushes every stored
     * value into the widgets, followed by the certificate block. Database errors are only logged,
     * so a failed load leaves acidenteTrabalho holding whatever it already held.
     */
    private void carregarCampos() {
        final UUID idAcidenteTrabalho = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_acidente_trabalho"));
        try {
            // With no id in the intent, an empty record is written to the database at once, so the
            // follow-up screens and the localizar call below have a stored row to use;
            // onBackPressed soft-deletes it again if no worker is ever chosen.
            if (idAcidenteTrabalho==null) {
                acidenteTrabalho = new AcidenteTrabalho();
                // The local is stored before the accident, the same order salvar uses.
                DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalhoLocal.class).createOrUpdate(acidenteTrabalho.getLocal());
                Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
                dao.createOrUpdate(acidenteTrabalho);
                MyFirebaseAnalytics.logEventoFirebase("evt_acidente_trabalho_criou");
                dao.refresh(acidenteTrabalho);
            }

            // Both paths reload through the service, so a freshly created record is replaced by
            // its stored form as the service returns it.
            acidenteTrabalho = new AcidenteTrabalhoService().localizar(idAcidenteTrabalho==null?acidenteTrabalho.getId():idAcidenteTrabalho);

        } catch (SQLException erro) {
            Crashlytics.logException(erro);
        }

        // Empty text when no worker is linked, which is also the state validarTrabalhador rejects
        // on save.
        tvTrabalhador.setText(acidenteTrabalho.getTrabalhador() != null ? acidenteTrabalho.getTrabalhador().getNome() : "");
        if (acidenteTrabalho.getAcidente()) {
            rbAcidente.setChecked(true);
        } else {
            rbQuaseAcidente.setChecked(true);
        }
        // A record without an accident date shows the current date and time in both pickers, and
        // that is what gets saved unless the user changes it.
        txtData.setData(acidenteTrabalho.getDataHoraAcidente() != null ? acidenteTrabalho.getDataHoraAcidente() : new Date());
        txtHora.setHoras(acidenteTrabalho.getDataHoraAcidente() != null ? acidenteTrabalho.getDataHoraAcidente() : new Date());
        // TipoAcidente.getIndice turns the stored code into a spinner position;
        // carregarTipoAcidenteTransito then restores the transit sub-option.
        spTipoAcidente.setSelection(TipoAcidente.getIndice(acidenteTrabalho.getCodigoTipoAcidente()));
        carregarTipoAcidenteTransito();
        txtUltimoDiaTrabalhado.setData(acidenteTrabalho.getUltimoDiaTrabalhado());
        txtHoraAntes.setHoras(acidenteTrabalho.getHorasMinutosTrabalhadosAntes());
        // A null value leaves both afastamento buttons as the layout sets them, which
        // preencherObjetoAcidente reads back as null when neither is checked.
        if (acidenteTrabalho.getHouveAfastamento() != null) {
            rbHouveAfastamento.setChecked(acidenteTrabalho.getHouveAfastamento());
            rbNaoHouveAfastamento.setChecked(!acidenteTrabalho.getHouveAfastamento());
        }
        scObito.setChecked(acidenteTrabalho.getObito());
        txtDataObito.setData(acidenteTrabalho.getDataObito());
        scComunicacaoPolicia.setChecked(acidenteTrabalho.getComunicacaoPolicia());
        tvSituacaoGeradora.setText(acidenteTrabalho.getSituacaoGeradora() != null ? acidenteTrabalho.getSituacaoGeradora().getDescricao() : null);
        tvAgenteCausador.setText(acidenteTrabalho.getAgenteCausador() != null ? acidenteTrabalho.getAgenteCausador().getDescricao() : null);
        tvParteCorpo.setText(acidenteTrabalho.getParteCorpo() != null ? acidenteTrabalho.getParteCorpo().getDescricao() : null);
        txtObservacao.setText(acidenteTrabalho.getObservacao());

        // Atestado
        scAtestado.setChecked(acidenteTrabalho.getAtestado() != null);
        // The switch first follows whether the accident has a stored certificate; the certificate
        // block below may set it again. callOnClick runs only the attached listener without
        // toggling the death switch, so onClick reaches mostrarObito and the death-date field
        // matches the value just loaded.
        scObito.callOnClick();

        // Lateralidade
        if (acidenteTrabalho.getParteCorpoLateralidade() != null) {
            // Same one-position shift as the severities below: a stored side of 0 selects position
            // 1, leaving position 0 for the hint.
            spLateralidade.setSelection(acidenteTrabalho.getParteCorpoLateralidade() + 1);
        }

        // Severidades (posição 0 do spinner é a dica, por isso o deslocamento de 1)
        if (acidenteTrabalho.getSeveridadePotencial() != null)
            spSeveridadePotencial.setSelection(acidenteTrabalho.getSeveridadePotencial() + 1);
        if (acidenteTrabalho.getSeveridadeReal() != null)
            spSeveridadeReal.setSelection(acidenteTrabalho.getSeveridadeReal() + 1);

        // Local
        spTipoLocal.setSelection(TipoLocal.getIndice(getLocal().getTipoLocal()));
        txtAmbiente.setText(getLocal().getSetor() != null ? getLocal().getSetor().getNomeCodigo() : "");
        txtDescricaoLocal.setText(getLocal().getDescricaoLocal());
        spTipoLogradouro.setSelection(TipoLogradouro.getIndice(getLocal().getTipoLogradouro()));
        txtEndereco.setText(getLocal().getLogradouro());
        txtNumero.setText(getLocal().getNumero());
        txtComplemento.setText(getLocal().getComplemento());
        txtBairro.setText(getLocal().getBairro());
        txtCep.setText(getLocal().getCep());
        // Shows the city as its name, a dash and the state abbreviation; with no city the field
        // stays empty.
        txtCidade.setText(getLocal().getCidade() != null ? String.format("%s - %s", getLocal().getCidade().getNome(), getLocal().getCidade().getEstado().getSigla()) : null);
        // The country code is numeric in the model and shown as text; preencherObjetoLocal parses
        // it back.
        txtCodigoPais.setText(getLocal().getCodigoPais() != null ? String.valueOf(getLocal().getCodigoPais()) : "");
        txtCodigoPostalEstrangeiro.setText(getLocal().getCodigoPostalEstrangeiro());
        // Runs before the number is written, so when the check changes, onCheckedChanged has
        // already attached the mask for that type and the stored number passes through it.
        carregarTipoInscricao();
        txtNumeroInscricao.setText(getLocal().getNumeroInscricao());

        // Atestado informado pela intent, ou um novo atestado
        final UUID idAcidenteTrabalhoAtestado = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_acidente_trabalho_atestado"));
        // The certificate comes from the second intent extra; it is loaded separately from
        // acidenteTrabalho.getAtestado().
        try {
            // With no certificate id, a fresh certificate with a generated id is made; it only
            // becomes the accident's certificate when preencherObjetoAtestado runs on save.
            if (idAcidenteTrabalhoAtestado==null) {
                acidenteTrabalhoAtestado = new AcidenteTrabalhoAtestado();
                acidenteTrabalhoAtestado.setId(UuidGenerator.getInstance().generate());
            } else {
                Dao<AcidenteTrabalhoAtestado, UUID> daoAtestado = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalhoAtestado.class);
                acidenteTrabalhoAtestado = daoAtestado.queryForId(idAcidenteTrabalhoAtestado);
            }
        } catch (SQLException erro) {
            Crashlytics.logException(erro);
        }

        // Reached when the lookup found no row or the DAO could not be created; the certificate
        // fields then keep their layout defaults.
        if (acidenteTrabalhoAtestado==null) {
            return;
        }

        // Overrides the switch state set earlier from the stored certificate: only a certificate
        // named by the intent turns it on here, and mostrarAtestado then shows or hides the block
        // to match.
        scAtestado.setChecked(idAcidenteTrabalhoAtestado != null);
        mostrarAtestado();

        // Atestado
        txtCodigoCnes.setText(acidenteTrabalhoAtestado.getCodigoCnes());
        // The date and hour pickers both read the single attendance timestamp;
        // preencherObjetoAtestado combines them again on save.
        txtDataAtestado.setData(acidenteTrabalhoAtestado.getDataHoraAtendimento());
        txtHoraAtestado.setHoras(acidenteTrabalhoAtestado.getDataHoraAtendimento());
        scInternacao.setChecked(acidenteTrabalhoAtestado.getInternacao());
        // A null duration shows as an empty field, which validarDiasDuracaoTratamento rejects
        // while the certificate switch is on.
        txtDuracaoTratamento.setText(acidenteTrabalhoAtestado.getDiasDuracaoTratamento() == null ? "" : String.valueOf(acidenteTrabalhoAtestado.getDiasDuracaoTratamento()));
        scIndicadoAfastamento.setChecked(acidenteTrabalhoAtestado.getAfastamento());
        if (acidenteTrabalhoAtestado.getNaturezaLesao() != null) {
            txtNaturezaLesao.setText(acidenteTrabalhoAtestado.getNaturezaLesao().getDescricao());
        }
        txtDiagnostico.setText(acidenteTrabalhoAtestado.getDiagnosticoProvavel());
        txtCid.setText(acidenteTrabalhoAtestado.getCodigoCid());
        txtObservacaoAtestado.setText(acidenteTrabalhoAtestado.getObservacao());
        txtEmitente.setText(acidenteTrabalhoAtestado.getEmitente() != null ? acidenteTrabalhoAtestado.getEmitente().getNome() : "");
    }

    /**
     * Checks the radio button for the stored transit code. Null, or any code other than 1, 2 or 3,
     * leaves all three unchecked, which preencherObjetoAcidente reads back as null.
     */
    private void carregarTipoAcidenteTransito() {
        if (acidenteTrabalho.getTipoAcidenteTransito() != null) {
            // 1 = atropelamento, 2 = colisão, 3 = outros
            switch (acidenteTrabalho.getTipoAcidenteTransito()) {
                case 1:
                    rbAtropelamento.setChecked(true);
                    break;
                case 2:
                    rbColisao.setChecked(true);
                    break;
                case 3:
                    rbOutros.setChecked(true);
                    break;
            }
        }
    }

    /**
     * A local without an inscription type is defaulted to 1 in the model, not only on screen.
     * Checking a button fires onCheckedChanged, which swaps the mask and stores the matching code
     * again.
     */
    private void carregarTipoInscricao() {
        if (getLocal().getTipoInscricao()==null) {
            getLocal().setTipoInscricao(1);
        }

        // 1 = CNPJ, 3 = CAEPF, 4 = CNO
        switch (getLocal().getTipoInscricao()) {
            case 1:
                rgTipoInscricao.check(R.id.rbTipoPj);
                break;
            case 3:
                rgTipoInscricao.check(R.id.rbTipoCaepf);
                break;
            case 4:
                rgTipoInscricao.check(R.id.rbTipoCno);
                break;
        }
    }

    /**
     * Soft delete: the row stays in the table but is flagged inactive with a deletion time, marked
     * not exported, and given a version equal to the current time in milliseconds, as every save
     * does. Failures are only logged, and callers still finish the screen afterwards.
     */
    private void excluir() {
        try {
            Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
            acidenteTrabalho.setAtivo(false);
            acidenteTrabalho.setExcluidoEm(new Date());
            acidenteTrabalho.setExportado(false);
            acidenteTrabalho.setVersao(System.currentTimeMillis());
            dao.update(acidenteTrabalho);
        } catch (SQLException erro) {
            Crashlytics.logException(erro);
        }
    }

    /**
     * Attaches a new local with a generated id when none exists. Code that reads
     * acidenteTrabalho.getLocal() directly relies on a getLocal call having run first, as
     * preencherObjetoLocal does in its first statement.
     */
    private AcidenteTrabalhoLocal getLocal() {
        // Garantir que sempre terá um local vinculado ao objeto
        if (acidenteTrabalho.getLocal() == null) {
            AcidenteTrabalhoLocal local = new AcidenteTrabalhoLocal();
            local.setId(UuidGenerator.getInstance().generate());
            acidenteTrabalho.setLocal(local);
        }
        return acidenteTrabalho.getLocal();
    }

    /**
     * Hiding also clears the death date, so a record switched back to no death saves whatever an
     * empty date field yields rather than the old date.
     */
    private void mostrarObito() {
        if (scObito.isChecked()) {
            tilDataObito.setVisibility(View.VISIBLE);
        } else {
            tilDataObito.setVisibility(View.GONE);
            txtDataObito.setText("");
        }
    }

    /**
     * Copies the accident's own widgets into the model. It does no validation, so salvar calls it
     * only after every check has passed.
     */
    private void preencherObjetoAcidente() {
        // Every save stamps a new version from the clock and clears the exported flag, the same
        // two steps excluir takes.
        acidenteTrabalho.setVersao(System.currentTimeMillis());
        acidenteTrabalho.setExportado(false);

        // Date and time come from separate pickers. The calendar starts from the picked day and
        // only the hour and minute are overwritten; for example, day 10 with 14:30 in the hour
        // picker gives day 10 at 14:30.
        Calendar calDataHora = new GregorianCalendar();
        calDataHora.setTime(txtData.getDataBR());
        calDataHora.set(Calendar.HOUR_OF_DAY, txtHora.getHora());
        calDataHora.set(Calendar.MINUTE, txtHora.getMinuto());

        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, txtHoraAntes.getHora());
        calendar.set(Calendar.MINUTE, txtHoraAntes.getMinuto());

        acidenteTrabalho.setDataHoraAcidente(calDataHora.getTime());
        // Position 0 of the type spinner counts as no type and would store null;
        // validarTipoAcidente rejects it before this runs.
        acidenteTrabalho.setCodigoTipoAcidente(spTipoAcidente.getSelectedItemPosition() > 0 ? ((TipoAcidente) spTipoAcidente.getSelectedItem()).getCodigo() : null);
        acidenteTrabalho.setCodigoTipoAcidente(spTipoAcidente.getSelectedItemPosition()>0?((TipoAcidente) spTipoAcidente.getSelectedItem()).getCodigo():null);
        // Maps the checked transit button back to its code, 1, 2 or 3, or to null when none is
        // checked, matching carregarTipoAcidenteTransito.
        if (rbAtropelamento.isChecked()) {
            acidenteTrabalho.setTipoAcidenteTransito(1);
        } else if (rbColisao.isChecked()) {
            acidenteTrabalho.setTipoAcidenteTransito(2);
        } else if (rbOutros.isChecked()) {
            acidenteTrabalho.setTipoAcidenteTransito(3);
        } else {
            acidenteTrabalho.setTipoAcidenteTransito(null);
        }
        if (rbAcidente.isChecked()) {
            acidenteTrabalho.setAcidente(true);
        } else {
            acidenteTrabalho.setAcidente(false);
        }
        acidenteTrabalho.setUltimoDiaTrabalhado(txtUltimoDiaTrabalhado.getDataBR());
        // Hours worked before the accident are stored as the picker's text, not as a parsed time.
        acidenteTrabalho.setHorasMinutosTrabalhadosAntes(txtHoraAntes.getText().toString());
        // Three states are kept: yes, no, or null when neither button was checked, mirroring
        // carregarCampos, which leaves both unchecked for null.
        if (rbHouveAfastamento.isChecked() || rbNaoHouveAfastamento.isChecked()) {
            acidenteTrabalho.setHouveAfastamento(rbHouveAfastamento.isChecked());
        } else{
            acidenteTrabalho.setHouveAfastamento(null);
        }
        acidenteTrabalho.setObito(scObito.isChecked());
        acidenteTrabalho.setDataObito(txtDataObito.getDataBR());
        acidenteTrabalho.setComunicacaoPolicia(scComunicacaoPolicia.isChecked());
        acidenteTrabalho.setObservacao(txtObservacao.getText().toString());
        // Positions are shifted down by one to undo the hint offset: position 3 stores 2, and
        // position 0 stores null.
        acidenteTrabalho.setParteCorpoLateralidade(spLateralidade.getSelectedItemPosition() > 0 ? spLateralidade.getSelectedItemPosition() - 1 : null);
        acidenteTrabalho.setSeveridadePotencial(spSeveridadePotencial.getSelectedItemPosition() > 0 ? spSeveridadePotencial.getSelectedItemPosition() - 1 : null);
        acidenteTrabalho.setSeveridadeReal(spSeveridadeReal.getSelectedItemPosition() > 0 ? spSeveridadeReal.getSelectedItemPosition() - 1 : null);
    }

    /**
     * Builds the attendance timestamp the same way as the accident date, copies the certificate
     * widgets into acidenteTrabalhoAtestado and links it to the accident. Natureza and emitente
     * are not read here; their lookups already set them.
     */
    private void preencherObjetoAtestado() {
        Calendar calDataHora = new GregorianCalendar();
        calDataHora.setTime(txtDataAtestado.getDataBR());
        calDataHora.set(Calendar.HOUR_OF_DAY, txtHoraAtestado.getHora());
        calDataHora.set(Calendar.MINUTE, txtHoraAtestado.getMinuto());
        this.acidenteTrabalhoAtestado.setDataHoraAtendimento(calDataHora.getTime());
        this.acidenteTrabalhoAtestado.setInternacao(scInternacao.isChecked());
        // The parse relies on salvar having run validarDiasDuracaoTratamento first, which requires
        // the field to be non-empty.
        this.acidenteTrabalhoAtestado.setDiasDuracaoTratamento(Integer.parseInt(txtDuracaoTratamento.getText().toString()));
        this.acidenteTrabalhoAtestado.setAfastamento(scIndicadoAfastamento.isChecked());
        this.acidenteTrabalhoAtestado.setDiagnosticoProvavel(txtDiagnostico.getText().toString());
        this.acidenteTrabalhoAtestado.setCodigoCid(txtCid.getText().toString());
        this.acidenteTrabalhoAtestado.setObservacao(txtObservacaoAtestado.getText().toString());
        this.acidenteTrabalhoAtestado.setCodigoCnes(txtCodigoCnes.getText().toString());
        acidenteTrabalho.setAtestado(acidenteTrabalhoAtestado);
    }

    /**
     * Copies the location widgets into the local. Fields hidden for the chosen location type are
     * stored blank or null instead of their stale text, so values entered under another type are
     * dropped on save.
     */
    private void preencherObjetoLocal() {
        // The cast assumes a real type is selected; salvar only gets here after validarTipo has
        // required a position above 0.
        getLocal().setTipoLocal(((TipoLocal)spTipoLocal.getSelectedItem()).getCodigo());
        acidenteTrabalho.getLocal().setDescricaoLocal(txtDescricaoLocal.getText().toString());
        // The instanceof check stores null when the selected entry is not a TipoLogradouro, as
        // with the hint.
        acidenteTrabalho.getLocal().setTipoLogradouro(spTipoLogradouro.getSelectedItem() instanceof TipoLogradouro ? ((TipoLogradouro)spTipoLogradouro.getSelectedItem()).getCodigo() : null);
        acidenteTrabalho.getLocal().setLogradouro(txtEndereco.getText().toString());
        acidenteTrabalho.getLocal().setNumero(txtNumero.getText().toString());
        acidenteTrabalho.getLocal().setComplemento(txtComplemento.getText().toString());
        acidenteTrabalho.getLocal().setBairro(txtBairro.getText().toString());
        acidenteTrabalho.getLocal().setCep(txtCep.getVisibility()==View.VISIBLE?txtCep.getText().toString():"");
        // The city object is set only by the lookup in onActivityResult; here it is dropped when
        // the field is hidden, as for an establishment abroad.
        if (txtCidade.getVisibility()!=View.VISIBLE) {
            acidenteTrabalho.getLocal().setCidade(null);
        }
        // The country code is parsed only when its field is visible and non-empty; otherwise null
        // is stored.
        acidenteTrabalho.getLocal().setCodigoPais(((txtCodigoPais.getVisibility()==View.VISIBLE && !txtCodigoPais.getText().toString().isEmpty())?Integer.parseInt(txtCodigoPais.getText().toString()):null));
        acidenteTrabalho.getLocal().setCodigoPostalEstrangeiro((txtCodigoPostalEstrangeiro.getVisibility()==View.VISIBLE?txtCodigoPostalEstrangeiro.getText().toString():""));
        // Inscription type and number are cleared when the location type hides them. The setor
        // chosen through the lookup is kept whatever the type.
        if (rgTipoInscricao.getVisibility()!=View.VISIBLE) {
            getLocal().setTipoInscricao(null);
        }
        acidenteTrabalho.getLocal().setNumeroInscricao(txtNumeroInscricao.getVisibility()==View.VISIBLE?txtNumeroInscricao.getText().toString():null);
    }

    /**
     * Accepts any non-empty CID text; no format check is made here.
     */
    private boolean validarCodigoCid() {
        boolean valida = txtCid.getText().length() > 0;
        return Funcoes.validarCampo(tilCid, br.com.ixvetor.nr18.R.string.erro_codigo_invalido, valida);
    }

    /**
     * Only the accident date field is tested, and the same outcome goes to both the date and hour
     * layouts; the result of the first call is not used.
     */
    private boolean validarDataHoraAtendimento() {
        boolean valida = txtData.getDataBR() != null;
        Funcoes.validarCampo(tilData, R.string.erro_data_invalida, valida);
        return Funcoes.validarCampo(tilHora, R.string.erro_hora_invalida, valida);
    }

    private boolean validarDiasDuracaoTratamento() {
        boolean valida = txtDuracaoTratamento.getText().length() > 0;
        return Funcoes.validarCampo(tilDuracaoTratamento, R.string.erro_duracao_invalida, valida);
    }

    /**
     * Passes only once the doctor or dentist lookup has stored an emitente on the certificate
     * being edited.
     */
    private boolean validarEmitente() {
        boolean valida = acidenteTrabalhoAtestado.getEmitente() != null;
        return Funcoes.validarCampo(tilEmitente, R.string.erro_medico_dentista_invalido, valida);
    }

    /**
     * Position 0 counts as no location type selected.
     */
    private boolean validarTipo() {
        boolean valida = spTipoLocal.getSelectedItemPosition()>0;
        return Funcoes.validarCampo(spTipoLocal, R.string.erro_selecione_tipo_local, valida);
    }

    /**
     * Shows or hides the eleven certificate views together, following the switch. Hiding keeps
     * their contents, and salvar neither validates nor copies them while the switch is off.
     */
    public void mostrarAtestado() {
        View[] atestado = {tilDataAtestado, tilHoraAtestado, scInternacao, tilDuracaoTratamento, scIndicadoAfastamento, tilNaturezaLesao, tilDiagnostico, tilCid, tilObservacaoAtestado, tilEmitente, tilCodigoCnes};
        if (scAtestado.isChecked()) {
            for (View componente : atestado) {
                componente.setVisibility(View.VISIBLE);
            }
        } else {
            for (View componente : atestado) {
                componente.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the results of the lookups started in onClick. Entities keyed by UUID come back as
     * a string extra and table entries as a long extra, both under idPesquisa; the certificate
     * screen instead uses idCadastro. Each branch updates the field text and the model together so
     * the two stay in step. Database errors are logged, and the super call follows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case Preferencias.REQUEST_CODE_CADASTRO_ATESTADO: // atestado
                    if (resultCode==RESULT_OK){
                        Dao<AcidenteTrabalhoAtestado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalhoAtestado.class);
                        String idStringAcidenteAtestado = data.getStringExtra("idCadastro");
                        UUID idAcidenteAtestado = Funcoes.getValorUUID(idStringAcidenteAtestado);
                        // A missing id clears the accident's certificate.
                        AcidenteTrabalhoAtestado atestado = idAcidenteAtestado!=null?dao.queryForId(idAcidenteAtestado):null;
                        this.acidenteTrabalho.setAtestado(atestado);
                    }
                    break;
                case Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR: // trabalhador
                    if (resultCode==RESULT_OK){
                        UUID idTrabalhador = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));
                        Dao<Trabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
                        Trabalhador trabalhador = dao.queryForId(idTrabalhador);
                        tvTrabalhador.setText(trabalhador.getNome());
                        this.acidenteTrabalho.setTrabalhador(trabalhador);
                        // Running validarTrabalhador again right after a worker is chosen
                        // refreshes that field's validation state.
                        validarTrabalhador();
                    }
                    break;
                case Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE: // setor
                    if (resultCode==RESULT_OK){
                        String idSetor = data.getStringExtra("idPesquisa");
                        Dao<Setor, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
                        Setor setor = dao.queryForId(Funcoes.getValorUUID(idSetor));
                        txtAmbiente.setText(setor.getNomeCodigo());
                        getLocal().setSetor(setor);
                    }
                    break;
                case Preferencias.REQUEST_CODE_PESQUISA_NATUREZA_LESAO: // natureza da lesão
                    // The natureza and emitente branches return directly when cancelled, so
                    // super.onActivityResult is not reached for them.
                    if (resultCode!=RESULT_OK){
                        return;
                    }
                    Dao<NaturezaLesao, Long> daoNaturezaLesao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), NaturezaLesao.class);
                    // A missing extra gives id 0.
                    Long idNaturezalesao = data.getLongExtra("idPesquisa", 0l);
                    NaturezaLesao naturezaLesao = daoNaturezaLesao.queryForId(idNaturezalesao);
                    txtNaturezaLesao.setText(naturezaLesao.getDescricao());
                    // Written into the certificate being edited, not into acidenteTrabalho; it
                    // reaches the accident when preencherObjetoAtestado links the two on save.
                    this.acidenteTrabalhoAtestado.setNaturezaLesao(naturezaLesao);
                    break;
                case Preferencias.REQUEST_CODE_PESQUISA_MEDICO: // médico ou dentista emitente
                    if (resultCode!=RESULT_OK){
                        return;
                    }
                    String idStringEmitente = data.getStringExtra("idPesquisa");
                    UUID id = Funcoes.getValorUUID(idStringEmitente);
                    Dao<Trabalhador, UUID> daoEmitente = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
                    Trabalhador emitente = daoEmitente.queryForId(id);

                    txtEmitente.setText(emitente.getNome());
                    // Like natureza, the emitente is stored on the certificate being edited, which
                    // is what validarEmitente checks.
                    this.acidenteTrabalhoAtestado.setEmitente(emitente);
                    break;
                case Preferencias.REQUEST_CODE_PESQUISA_CIDADE: // cidade
                    if (resultCode == RESULT_OK) {
                        Dao<Cidade, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cidade.class);
                        Long idCidade = data.getLongExtra("idPesquisa", 0L);
                        Cidade cidade = dao.queryForId(idCidade);
                        txtCidade.setText(String.format("%s - %s", cidade.getNome(), cidade.getEstado().getSigla()));
                        // The model city is set along with the visible text; preencherObjetoLocal
                        // drops it later if the city field is hidden.
                        getLocal().setCidade(cidade);

                    }
                    break;
                case Preferencias.REQUEST_CODE_PESQUISA_SITUACAO_GERADORA: // situação geradora
                    if(resultCode==RESULT_OK) {
                        Long idSituacaoGeradora = data.getLongExtra("idPesquisa", 0L);
                        Dao<SituacaoGeradora, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), SituacaoGeradora.class);
                        SituacaoGeradora situacaoGeradora = dao.queryForId(idSituacaoGeradora);
                        tvSituacaoGeradora.setText(situacaoGeradora.getDescricao());
                        acidenteTrabalho.setSituacaoGeradora(situacaoGeradora);
                    }
                    break;
                case Preferencias.REQUEST_CODE_PESQUISA_AGENTE_CAUSADOR: // agente causador
                    if(resultCode==RESULT_OK) {
                        Long idAgenteCausador = data.getLongExtra("idPesquisa", 0L);
                        Dao<AgenteCausador, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AgenteCausador.class);
                        AgenteCausador agenteCausador = dao.queryForId(idAgenteCausador);
                        tvAgenteCausador.setText(agenteCausador.getDescricao());
                        acidenteTrabalho.setAgenteCausador(agenteCausador);
                    }
                    break;
                case Preferencias.REQUEST_CODE_PESQUISA_PARTE_CORPO: // parte do corpo
                    if(resultCode==RESULT_OK) {
                        Long idParteCorpo = data.getLongExtra("idPesquisa", 0L);
                        Dao<ParteCorpo, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ParteCorpo.class);
                        ParteCorpo parteCorpo = dao.queryForId(idParteCorpo);
                        tvParteCorpo.setText(parteCorpo.getDescricao());
                        acidenteTrabalho.setParteCorpo(parteCorpo);
                    }
                    break;
            }
        } catch (SQLException erro) {
            Crashlytics.logException(erro);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pairs with carregarCampos, which stores a new record at once: a record still without a
     * worker is soft-deleted on the way out. salvar also ends here, but only after
     * validarTrabalhador has passed, so a saved record is kept.
     */
    @Override
    public void onBackPressed() {
        if (acidenteTrabalho.getTrabalhador()==null) {
            excluir();
        }
        super.onBackPressed();
    }

    /**
     * Only the inscription-type group is handled. All three masks are removed first so watchers
     * never stack, then the one for the chosen type is attached and the text is rewritten without
     * its mask, so the new pattern formats it again; for example, a number typed under the CNPJ
     * mask is stripped and re-masked as CAEPF.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.rgTipoInscricao:
                txtNumeroInscricao.removeTextChangedListener(mascaraCnpj);
                txtNumeroInscricao.removeTextChangedListener(mascaraCaepf);
                txtNumeroInscricao.removeTextChangedListener(mascaraCno);
                switch (checkedId){
                    case R.id.rbTipoPj:
                        // The codes written here, 1, 3 and 4, are the ones carregarTipoInscricao
                        // maps back to these buttons.
                        getLocal().setTipoInscricao(1);
                        tilNumeroInscricao.setHint("CNPJ");
                        txtNumeroInscricao.addTextChangedListener(mascaraCnpj);
                        txtNumeroInscricao.setText(MascaraCpfCnpj.removerMarcara(txtNumeroInscricao.getText().toString()));
                        break;
                    case R.id.rbTipoCaepf:
                        getLocal().setTipoInscricao(3);
                        tilNumeroInscricao.setHint("CAEPF");
                        txtNumeroInscricao.addTextChangedListener(mascaraCaepf);
                        txtNumeroInscricao.setText(MascaraCpfCnpj.removerMarcara(txtNumeroInscricao.getText().toString()));
                        break;
                    case R.id.rbTipoCno:
                        getLocal().setTipoInscricao(4);
                        tilNumeroInscricao.setHint("CNO");
                        txtNumeroInscricao.addTextChangedListener(mascaraCno);
                        txtNumeroInscricao.setText(MascaraCpfCnpj.removerMarcara(txtNumeroInscricao.getText().toString()));
                        break;
                }
                break;
        }
    }

    /**
     * Dispatches by view id. Lookup fields start a search activity for a result, the two switches
     * only refresh the visibility of their dependent fields, and the floating buttons open the
     * analysis screens for the current accident without waiting for a result.
     */
    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.txtNaturezaLesao){
            Intent intent = new Intent(this, SearchableNaturezaLesaoActivity.class);
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_NATUREZA_LESAO);

        } else if (v.getId()==R.id.txtEmitente) {
            Intent intent = new Intent(this, TrabalhadorSearchableActivity.class);
            // The emitente lookup uses the same search activity as the worker lookup; only the
            // action string and the all-clients flag differ.
            intent.setAction("medico");
            intent.putExtra("parametro_todos_clientes", true);
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_MEDICO);

        } else if (v.getId() == R.id.tvTrabalhador) {
            Intent intent = new Intent(this, TrabalhadorSearchableActivity.class);
            intent.setAction("trabalhador");
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);

        } else if (v.getId() == R.id.tvSituacaoGeradora) {
            startActivityForResult(new Intent(this, SearchableSituacaoGeradoraActivity.class), Preferencias.REQUEST_CODE_PESQUISA_SITUACAO_GERADORA);
        } else if (v.getId() == R.id.tvAgenteCausador) {
            startActivityForResult(new Intent(this, SearchableAgenteCausadorActivity.class), Preferencias.REQUEST_CODE_PESQUISA_AGENTE_CAUSADOR);
        } else if (v.getId() == R.id.tvParteCorpo) {
            startActivityForResult(new Intent(this, SearchableParteCorpoActivity.class), Preferencias.REQUEST_CODE_PESQUISA_PARTE_CORPO);
        } else if (v.getId() == R.id.scObito) {
            mostrarObito();
        } else if (v.getId() == R.id.scAtestado) {
            mostrarAtestado();
        } else if (v.getId() == R.id.txtCidade) {
            Intent intent = new Intent(this, SearchableCidadeActivity.class);
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_CIDADE);
        } else if (v.getId() == R.id.txtAmbiente) {
            startActivityForResult(new Intent(this, SearchableSetorActivity.class), Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE);
        } else if (v.getId() == R.id.fabPreAnalise) {
            Intent intent = new Intent(this, PreAnaliseActivity.class);
            // Follow-up screens get the id of the stored accident; carregarCampos stores new
            // records at once, so the id already exists in the database before the first save.
            intent.putExtra(CadastroAcidenteTrabalhoActivity.CAMPO_ID_ACIDENTE_TRABALHO, Funcoes.getStringUUID(acidenteTrabalho.getId()));
            startActivity(intent);
        } else if(v.getId() == R.id.fabSequenciaFatos) {
            Intent intent = new Intent(this, SequenciaFatosActivity.class);
            intent.putExtra(CadastroAcidenteTrabalhoActivity.CAMPO_ID_ACIDENTE_TRABALHO, Funcoes.getStringUUID(acidenteTrabalho.getId()));
            startActivity(intent);
        }else if(v.getId() == R.id.fabRegistroFotos) {
            Intent intent = new Intent(this, RegistrosFotosActivity.class);
            intent.putExtra(CadastroAcidenteTrabalhoActivity.CAMPO_ID_ACIDENTE_TRABALHO, Funcoes.getStringUUID(acidenteTrabalho.getId()));
            startActivity(intent);
        }else if(v.getId() == R.id.fabAnaliseCausaRaiz) {
            Intent intent = new Intent(this, AnaliseCausaRaizActivity.class);
            intent.putExtra(CadastroAcidenteTrabalhoActivity.CAMPO_ID_ACIDENTE_TRABALHO, Funcoes.getStringUUID(acidenteTrabalho.getId()));
            startActivity(intent);
        }else if(v.getId() == R.id.fabEquipeAnalise) {
            Intent intent = new Intent(this, EquipeAnaliseActivity.class);
            intent.putExtra(CadastroAcidenteTrabalhoActivity.CAMPO_ID_ACIDENTE_TRABALHO, Funcoes.getStringUUID(acidenteTrabalho.getId()));
            // The team screen also gets the id under a second key, the same key this screen reads
            // in carregarCampos.
            intent.putExtra("parametro_id_acidente_trabalho", Funcoes.getStringUUID(acidenteTrabalho.getId()));
            startActivity(intent);
        }
    }

    /**
     * Binds the views in layout order and calls carregarCampos last. Listeners that touch views
     * bound further down are only triggered later, by carregarCampos, after every field is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is chosen through the inherited contentView field before super.onCreate runs.
        contentView = R.layout.activity_cadastro_acidente_trabalho;
        super.onCreate(savedInstanceState);

        rgGravidadeAcidente = findViewById(R.id.rgGravidadeAcidente);
        // Without the investigation view permission, the accident or near-miss choice, the five
        // analysis buttons and the severity widgets are hidden; the model values behind them are
        // still loaded and saved.
        rgGravidadeAcidente.setVisibility(Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.INVESTIGACAO_ACIDENTE_VER) ?  View.VISIBLE : View.GONE);
        rbAcidente = findViewById(R.id.rbAcidente);
        rbQuaseAcidente = findViewById(R.id.rbQuaseAcidente);
        tilTrabalhador = findViewById(R.id.tilTrabalhador);
        tvTrabalhador = findViewById(R.id.tvTrabalhador);
        tvTrabalhador.setOnClickListener(this);

        fabPreAnalise = findViewById(R.id.fabPreAnalise);
        fabPreAnalise.setOnClickListener(this);
        fabSequenciaFatos = findViewById(R.id.fabSequenciaFatos);
        fabSequenciaFatos.setOnClickListener(this);
        fabRegistroFotos = findViewById(R.id.fabRegistroFotos);
        fabRegistroFotos.setOnClickListener(this);
        fabAnaliseCausaRaiz = findViewById(R.id.fabAnaliseCausaRaiz);
        fabAnaliseCausaRaiz.setOnClickListener(this);
        fabEquipeAnalise = findViewById(R.id.fabEquipeAnalise);
        fabEquipeAnalise.setOnClickListener(this);
        if(!Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.INVESTIGACAO_ACIDENTE_VER)){
            fabPreAnalise.setVisibility(View.GONE);
            fabSequenciaFatos.setVisibility(View.GONE);
            fabRegistroFotos.setVisibility(View.GONE);
            fabAnaliseCausaRaiz.setVisibility(View.GONE);
            fabEquipeAnalise.setVisibility(View.GONE);
        }

        rbHouveAfastamento = findViewById(R.id.rbHouveAfastamento);
        rbNaoHouveAfastamento = findViewById(R.id.rbNaoHouveAfastamento);
        tilData = findViewById(R.id.tilData);
        txtData = findViewById(R.id.txtData);
        tilHora = findViewById(R.id.tilHora);
        txtHora = findViewById(R.id.txtHora);
        spTipoAcidente = findViewById(R.id.spTipoAcidente);
        ArrayAdapter<TipoAcidente> adapterTipoAcidente = Funcoes.preencheArrayAdapterFiltro(this, TipoAcidente.TIPOS_ACIDENTE);
        spTipoAcidente.setAdapter(adapterTipoAcidente);
        rgTipoAcidenteTransito = findViewById(R.id.rgTipoAcidenteTransito);
        rbAtropelamento = findViewById(R.id.rbAtropelamento);
        rbColisao = findViewById(R.id.rbColisao);
        rbOutros = findViewById(R.id.rbOutros);
        // Near-miss unchecks, disables and hides the death and certificate switches and their
        // label; accident enables and shows them again. This listener uses scObito, scAtestado and
        // the labels, which are bound further down, so it relies on the first check change coming
        // from carregarCampos.
        rgGravidadeAcidente.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (rbQuaseAcidente.isChecked()) {
                    scObito.setChecked(false);
                    scObito.setEnabled(false);
                    scObito.setVisibility(View.GONE);
                    scAtestado.setChecked(false);
                    scAtestado.setEnabled(false);
                    scAtestado.setVisibility(View.GONE);

                    lblAtestado.setVisibility(View.GONE);
                    lblSeparadorAtestado.setVisibility(View.GONE);
                } else {
                    scObito.setEnabled(true);
                    scObito.setVisibility(View.VISIBLE);
                    scAtestado.setEnabled(true);
                    scAtestado.setVisibility(View.VISIBLE);

                    lblAtestado.setVisibility(View.VISIBLE);
                    lblSeparadorAtestado.setVisibility(View.VISIBLE);
                }
                // Runs after either branch so the death date and certificate fields follow the
                // switches' new state.
                mostrarObito();
                mostrarAtestado();
            }
        });
        // The trajeto type reveals the transit sub-options; any other type hides them and unchecks
        // all three.
        spTipoAcidente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spTipoAcidente.getSelectedItem()!=null && TipoAcidente.TIPO_TRAJETO.equals(((TipoAcidente)spTipoAcidente.getSelectedItem()).getCodigo())) {
                    rgTipoAcidenteTransito.setVisibility(View.VISIBLE);
                } else {
                    // Doença is refused for a near-miss: a message is shown and the selection
                    // steps back one position, which fires this listener again with the entry one
                    // position above.
                    if (rbQuaseAcidente.isChecked() && TipoAcidente.TIPO_DOENCA.equals(((TipoAcidente)spTipoAcidente.getSelectedItem()).getCodigo())){
                        Funcoes.mostrarMensagem(CadastroAcidenteTrabalhoActivity.this, "Não é possível selecionar a opção 'Doença' em um 'Quase acidente'");
                        spTipoAcidente.setSelection(spTipoAcidente.getSelectedItemPosition()-1);
                    }
                    limpar();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                limpar();
            }

            // Unchecking here makes preencherObjetoAcidente store a null transit type for any type
            // other than trajeto.
            private void limpar() {
                rgTipoAcidenteTransito.setVisibility(View.GONE);
                rbAtropelamento.setChecked(false);
                rbColisao.setChecked(false);
                rbOutros.setChecked(false);
            }
        });
        tilHorasAntes = findViewById(R.id.tilHorasAntes);
        txtHoraAntes = findViewById(R.id.txtHoraAntes);
        txtUltimoDiaTrabalhado = findViewById(R.id.txtUltimoDiaTrabalhado);
        scObito = findViewById(R.id.scObito);
        scObito.setOnClickListener(this);
        tilDataObito = findViewById(R.id.tilDataObito);
        txtDataObito = findViewById(R.id.txtDataObito);
        scComunicacaoPolicia = findViewById(R.id.scComunicacaoPolicia);
        tvSituacaoGeradora = findViewById(R.id.tvSituacaoGeradora);
        tvSituacaoGeradora.setOnClickListener(this);
        txtObservacao = findViewById(R.id.txtObservacao);
        tvAgenteCausador = findViewById(R.id.tvAgenteCausador);
        tvAgenteCausador.setOnClickListener(this);
        tvParteCorpo = findViewById(R.id.tvParteCorpo);
        tvParteCorpo.setOnClickListener(this);
        spLateralidade = findViewById(R.id.spLateralidade);
        ArrayAdapter adapterLateralidade = Funcoes.preencheArrayAdapterFiltro(this, ParteCorpo.LATERALIDADES);
        spLateralidade.setAdapter(adapterLateralidade);
        lblAtestado = findViewById(R.id.lblAtestado);
        lblSeparadorAtestado = findViewById(R.id.lblSeparadorAtestado);
        scAtestado = findViewById(R.id.scAtestado);
        scAtestado.setOnClickListener(this);
        lblSeveridade = findViewById(R.id.lblSeveridade);
        lblSeveridade.setVisibility(Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.INVESTIGACAO_ACIDENTE_VER) ?  View.VISIBLE : View.GONE);
        spSeveridadePotencial = findViewById(R.id.spSeveridadePotencial);
        List<TipoSeveridade> tiposSeveridade = TipoSeveridade.TIPOS_SEVERIDADE;
        ArrayAdapter<TipoSeveridade> adapterSeveridadePotencial = Funcoes.preencheArrayAdapterFiltro(this, tiposSeveridade);
        spSeveridadePotencial.setAdapter(adapterSeveridadePotencial);
        spSeveridadePotencial.setVisibility(Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.INVESTIGACAO_ACIDENTE_VER) ?  View.VISIBLE : View.GONE);
        spSeveridadeReal = findViewById(R.id.spSeveridadeReal);
        ArrayAdapter<TipoSeveridade> adapterSeveridadeReal = Funcoes.preencheArrayAdapterFiltro(this, tiposSeveridade);
        spSeveridadeReal.setAdapter(adapterSeveridadeReal);
        spSeveridadeReal.setVisibility(Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.INVESTIGACAO_ACIDENTE_VER) ?  View.VISIBLE : View.GONE);
        spTipoLocal = findViewById(R.id.spTipoLocal);
        ArrayAdapter<TipoLocal> adapterTipoLocal = Funcoes.preencheArrayAdapterFiltro(this, TipoLocal.TIPOS_LOCAL);
        spTipoLocal.setAdapter(adapterTipoLocal);
        // Changes in location type decide which address and inscription fields are visible,
        // through onItemSelected and onNothingSelected.
        spTipoLocal.setOnItemSelectedListener(this);
        txtAmbiente = findViewById(R.id.txtAmbiente);
        txtAmbiente.setOnClickListener(this);
        txtDescricaoLocal = findViewById(R.id.txtDescricaoLocal);
        spTipoLogradouro = findViewById(R.id.spTipoLogradouro);
        ArrayAdapter<TipoLogradouro> adapterTipoLogradouro = Funcoes.preencheArrayAdapterFiltro(this, TipoLogradouro.TIPOS_LOGRADOURO);
        spTipoLogradouro.setAdapter(adapterTipoLogradouro);
        txtEndereco = findViewById(R.id.txtEndereco);
        txtNumero = findViewById(R.id.txtNumero);
        txtComplemento = findViewById(R.id.txtComplemento);
        txtBairro = findViewById(R.id.txtBairro);
        tilCep = findViewById(R.id.tilCep);
        txtCep = findViewById(R.id.txtCep);
        tilCidade = findViewById(R.id.tilCidade);
        txtCidade = findViewById(R.id.txtCidade);
        txtCidade.setOnClickListener(this);
        tilCodigoPais = findViewById(R.id.tilCodigoPais);
        txtCodigoPais = findViewById(R.id.txtCodigoPais);
        tilCodigoPostalEstrangeiro = findViewById(R.id.tilCodigoPostalEstrangeiro);
        txtCodigoPostalEstrangeiro = findViewById(R.id.txtCodigoPostalEstrangeiro);
        tilNumeroInscricao = findViewById(R.id.tilNumeroInscricao);
        txtNumeroInscricao = findViewById(R.id.txtNumeroInscricao);
        // The masks are built here but only attached by onCheckedChanged when an inscription type
        // is checked.
        mascaraCnpj = MascaraCpfCnpj.insert("##.###.###/####-##", txtNumeroInscricao);
        mascaraCaepf = MascaraCpfCnpj.insert("###.###.###/###-##", txtNumeroInscricao);
        mascaraCno = MascaraCpfCnpj.insert("##.###.#####/##", txtNumeroInscricao);
        rgTipoInscricao = findViewById(R.id.rgTipoInscricao);
        // Registered before carregarCampos, so the first check made by carregarTipoInscricao
        // already attaches a mask.
        rgTipoInscricao.setOnCheckedChangeListener(this);

        tilDataAtestado = findViewById(R.id.tilDataAtestado);
        txtDataAtestado = findViewById(R.id.txtDataAtestado);
        tilHoraAtestado = findViewById(R.id.tilHoraAtestado);
        txtHoraAtestado = findViewById(R.id.txtHoraAtestado);
        scInternacao = findViewById(R.id.scInternacao);
        tilDuracaoTratamento = findViewById(R.id.tilDuracaoTratamento);
        txtDuracaoTratamento = findViewById(R.id.txtDuracaoTratamento);
        scIndicadoAfastamento = findViewById(R.id.scIndicadoAfastamento);
        tilNaturezaLesao = findViewById(R.id.tilNaturezaLesao);
        txtNaturezaLesao = findViewById(R.id.txtNaturezaLesao);
        txtNaturezaLesao.setOnClickListener(this);
        tilDiagnostico = findViewById(R.id.tilDiagnostico);
        txtDiagnostico = findViewById(R.id.txtDiagnostico);
        tilCid = findViewById(R.id.tilCid);
        txtCid = findViewById(R.id.txtCid);
        tilObservacaoAtestado = findViewById(R.id.tilObservacaoAtestado);
        txtObservacaoAtestado = findViewById(R.id.txtObservacaoAtestado);
        tilEmitente = findViewById(R.id.tilEmitente);
        txtEmitente = findViewById(R.id.txtEmitente);
        txtEmitente.setOnClickListener(this);
        tilCodigoCnes = findViewById(R.id.tilCodigoCnes);
        txtCodigoCnes = findViewById(R.id.txtCodigoCnes);
        // Sets the certificate block's visibility from the switch before any record is loaded.
        mostrarAtestado();
        setTitle(getResources().getString(R.string.cat_beta));
        carregarCampos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the delete action that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.excluir, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Only the location-type spinner is handled. Abroad shows the country code and foreign postal
     * code in place of CEP and city; an establishment in Brazil or of third parties shows the
     * inscription type and number. Any other type leaves the inscription fields hidden.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        if (adapter.getId() == R.id.spTipoLocal) {
            if (position<0) {
                onNothingSelected(adapter);
                return;
            }

            // The spinner position is used directly as an index into TIPOS_LOCAL.
            Integer tipo = TipoLocal.TIPOS_LOCAL.get(position).getCodigo();
            boolean exterior = TipoLocal.TIPO_LOCAL_ESTABELECIMENTO_EXTERIOR.equals(tipo);
            txtCep.setVisibility(exterior ? View.GONE : View.VISIBLE);
            tilCep.setVisibility(exterior ? View.GONE : View.VISIBLE);
            txtCidade.setVisibility(exterior ? View.GONE : View.VISIBLE);
            tilCidade.setVisibility(exterior ? View.GONE : View.VISIBLE);
            txtCodigoPais.setVisibility(exterior ? View.VISIBLE : View.GONE);
            tilCodigoPais.setVisibility(exterior ? View.VISIBLE : View.GONE);
            txtCodigoPostalEstrangeiro.setVisibility(exterior ? View.VISIBLE : View.GONE);
            tilCodigoPostalEstrangeiro.setVisibility(exterior ? View.VISIBLE : View.GONE);

            boolean tipoInscricao = TipoLocal.TIPO_LOCAL_ESTABELECIMENTO_BRASIL.equals(tipo) ||
                    TipoLocal.TIPO_LOCAL_ESTABELECIMENTO_TERCEIROS.equals(tipo);

            rgTipoInscricao.setVisibility(tipoInscricao ? View.VISIBLE : View.GONE);
            txtNumeroInscricao.setVisibility(tipoInscricao ? View.VISIBLE : View.GONE);
            tilNumeroInscricao.setVisibility(tipoInscricao ? View.VISIBLE : View.GONE);
            if (tipoInscricao) {
                // Applies the stored inscription type again, defaulting to 1, whenever the
                // inscription fields become visible.
                carregarTipoInscricao();
            }
        }
    }

    /**
     * With no location type, every address-variant and inscription field is hidden.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        if (adapterView.getId() == R.id.spTipoLocal) {
            txtCep.setVisibility(View.GONE);
            tilCep.setVisibility(View.GONE);
            txtCidade.setVisibility(View.GONE);
            tilCidade.setVisibility(View.GONE);
            txtCodigoPais.setVisibility(View.GONE);
            tilCodigoPais.setVisibility(View.GONE);
            txtCodigoPostalEstrangeiro.setVisibility(View.GONE);
            tilCodigoPostalEstrangeiro.setVisibility(View.GONE);
            rgTipoInscricao.setVisibility(View.GONE);
            txtNumeroInscricao.setVisibility(View.GONE);
            tilNumeroInscricao.setVisibility(View.GONE);
        }
    }

    /**
     * Deleting needs either of the two delete permissions; with neither, false is returned and the
     * item is not consumed. A record without a worker is deleted at once; otherwise a confirmation
     * dialog asks first, and only yes deletes and closes with RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_excluir) {

            if(PermissaoService.userHasAnyWithAlert(this, Permissao.ACIDENTE_EXCLUIR, Permissao.INVESTIGACAO_ACIDENTE_EXCLUIR)){
                if (acidenteTrabalho.getTrabalhador()==null) {
                    excluir();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setIcon(android.R.drawable.ic_dialog_info);
                    dialog.setTitle(R.string.confirmacao_exclusao);
                    dialog.setMessage(R.string.alerta_excluir_registro);
                    dialog.setPositiveButton(R.string.sim, (d, w) -> {
                        excluir();
                        setResult(RESULT_OK);
                        finish();
                    });
                    dialog.setNegativeButton(R.string.nao, null);
                    dialog.show();
                }
                return true;
            }
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validations short-circuit: once one fails, the later checks are skipped and their fields
     * keep their previous error state. The certificate checks run only while the switch is on.
     */
    @Override
    protected void salvar() {
        boolean camposValidos = validarDataHoraAtendimento();
        camposValidos = camposValidos && validarTrabalhador();
        camposValidos = camposValidos && validarTipoAcidente();
        camposValidos = camposValidos && validarLocal();
        camposValidos = scAtestado.isChecked() ?
                camposValidos &&
                        Funcoes.validarCampo(tilDataAtestado, R.string.erro_data_invalida, txtDataAtestado.getDataBR() != null) &&
                        validarDiasDuracaoTratamento() &&
                        validarCodigoCid() &&
                        validarEmitente()
                : camposValidos;
        // The model changes only after every check passes, so a failed save leaves it as it was.
        if (camposValidos) {
            preencherObjetoAcidente();
            preencherObjetoLocal();
            if (scAtestado.isChecked()) {
                preencherObjetoAtestado();
            }

            try {
                // The local and the certificate are written before the accident.
                DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalhoLocal.class).createOrUpdate(acidenteTrabalho.getLocal());
                DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalhoAtestado.class).createOrUpdate(acidenteTrabalho.getAtestado());
                Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
                // The service registers the editors on the accident and returns the instance that
                // is stored and kept from here on.
                acidenteTrabalho = new AcidenteTrabalhoService().registrarEditoresAcidenteTrabalho(acidenteTrabalho);
                dao.createOrUpdate(acidenteTrabalho);

                // On success the screen shows a message, flags the app-rating prompt, logs the
                // analytics event, sets RESULT_OK and closes through onBackPressed.
                Funcoes.mostrarMensagem(CadastroAcidenteTrabalhoActivity.this, R.string.sucesso_alteracao);
                AvaliarAppUtil.getInstance().marcarApresentar();
                MyFirebaseAnalytics.logEventoFirebase("evt_acidente_trabalho_criou");
                setResult(RESULT_OK);
                onBackPressed();
            } catch (SQLException erro) {
                Crashlytics.logException(erro);
                Funcoes.mostrarMensagem(this, erro.getMessage());
            }
        } else {
            Funcoes.mostrarMensagem(this, getString(R.string.erro_campos_obrigatorios));
        }
    }

    /**
     * Position 0 of the type spinner is the no-type entry, so position 1 or above is needed.
     */
    protected boolean validarTipoAcidente() {
        boolean valida = spTipoAcidente.getSelectedItemPosition()>0;
        return Funcoes.validarCampo(spTipoAcidente, R.string.erro_selecione_tipo_acidente, valida);
    }

    /**
     * Passes once a worker has been chosen through the lookup or loaded with the record.
     */
    protected boolean validarTrabalhador() {
        boolean valida = acidenteTrabalho.getTrabalhador()!=null;
        return Funcoes.validarCampo(tilTrabalhador, R.string.erro_selecione_trabalhador, valida);
    }

    /**
     * Returns the live instance, which salvar may replace.
     */
    public AcidenteTrabalho getAcidenteTrabalho() {
        return acidenteTrabalho;
    }

    /**
     * Only the location type is required; the address fields are optional.
     */
    protected boolean validarLocal() {
        return validarTipo();
    }
}
