/*
 * Shows and edits the general data of the IPS record held by the host IpsCadastroActivity, which
 * every method reaches through getIps. onCreateView binds the views and calls carregarCampos to
 * copy the record into them. Picking a sector or an encarregado opens a search screen, and
 * onActivityResult loads the chosen entity by UUID and stores it on the record. preencherObjeto
 * later copies the typed values back into the record. When the client parameter that blocks "meta"
 * entries is on, a weekly quota is derived from the user's monthly goal, and once it is reached
 * the type is forced to "oportunidade". The ApiInterface callbacks are handed to
 * ApiResultDispatcher.
 */
package br.com.ixvetor.nr18.ips;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.EncarregadoSearchableActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.components.AutoCompleteTextViewDropDown;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.components.TimePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.setor.SearchableSetorActivity;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

/**
 * The record itself lives in the activity, so this fragment keeps only view references and the
 * bloqueiaMeta flag.
 */
public class IpsGeralFragment extends Fragment implements View.OnClickListener, ApiInterface {
    private TextInputLayout tilData, tilHora, tilSetor, tilEncarregado, tilAuditor1, tilAuditor2, tilAcompanhantes, tilPontosFortes;
    private DatePickerEditText txtData;
    private TimePickerEditText txtHora;
    private TextInputEditText tvSetor, tvEncarregado, txtAuditor1, txtAcompanhantes, txtPontosFortes;
    private AutoCompleteTextViewDropDown txtAuditor2;

    private TextView tvTipoApontamento;
    private RadioGroup rgTipoApontamento;
    private RadioButton rbMeta;
    private RadioButton rbOportunidade;

    /**
     * Read from shared preferences in onCreateView, with false as the default. When true, the type
     * radio group is shown, the earliest date is the start of the current week, and the weekly
     * meta limit is enforced.
     */
    private boolean bloqueiaMeta = false;


    //<editor-fold desc="Android">

    @Override
    public void onClick(View view) {
        // Both fields are set up as click targets in onCreateView instead of being typed into. The
        // chosen id comes back through onActivityResult under the request code used here.
        switch (view.getId()){
            case R.id.tvSetor :
                Intent intencaoSetor = new Intent(getContext(), SearchableSetorActivity.class);
                intencaoSetor.putExtra("parametro_rota_ips", true);
                startActivityForResult(intencaoSetor, Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE);
                break;
            case R.id.tvEncarregado :
                Intent intencao = new Intent(getContext(), EncarregadoSearchableActivity.class);
                // The project id is passed as a string so the search can be limited to that
                // project. This needs the record to already have a project.
                intencao.putExtra("parametro_id_projeto", Funcoes.getStringUUID(this.getIps().getProjeto().getId()));
                startActivityForResult(intencao, Preferencias.REQUEST_CODE_PESQUISA_ENCARREGADO);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Cancelled searches leave the record untouched, and the result
        // intent must carry the chosen UUID as a string under "idPesquisa".
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_PESQUISA_ENCARREGADO:
                if(resultCode == Activity.RESULT_OK){
                    try {
                        String idEncarregado = data.getStringExtra("idPesquisa");
                        Encarregado encarregado = DaoManager.<Dao<Encarregado, UUID>, Encarregado>createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class).queryForId(Funcoes.getValorUUID(idEncarregado));
                        tvEncarregado.setText(encarregado.getNome());
                        // When a different encarregado replaces an existing one, the stored
                        // signature path and id are cleared so the record does not keep the
                        // previous person's signature. Choosing the same person again, or setting
                        // the first one, keeps them.
                        if(this.getIps().getEncarregado() != null && !this.getIps().getEncarregado().getId().equals(encarregado.getId())){
                            this.getIps().setCaminhoAssinaturaEncarregado(null);
                            this.getIps().setIdAssinaturaEncarregado(null);
                        }
                        this.getIps().setEncarregado(encarregado);
                        // validarGeral only checks the sector, so calling it here refreshes the
                        // sector error shown on tilSetor.
                        this.validarGeral(getIps());
                    } catch (SQLException e) {
                        // A database failure is only logged. The field and the record keep their
                        // previous values.
                        Crashlytics.logException(e);
                    }
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE:
                if(resultCode == Activity.RESULT_OK){
                    try {
                        String idSetor = data.getStringExtra("idPesquisa");
                        Setor setor = DaoManager.<Dao<Setor, UUID>, Setor>createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class).queryForId(Funcoes.getValorUUID(idSetor));
                        tvSetor.setText(setor.getNomeCodigo());
                        this.getIps().setSetor(setor);
                        this.validarGeral(getIps());
                    } catch (SQLException e) {
                        Crashlytics.logException(e);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ips_geral_fragment, container, false);
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // The preference key is built from the client parameter name. Without a stored value,
        // blocking stays off.
        bloqueiaMeta = shared.getBoolean(Preferencias.getParametroCliente(ClienteParametro.IPS_BLOQUEAR_LANCAMENTO_COM_META), false);

        tvTipoApontamento = view.findViewById(R.id.tvTipoApontamento);
        rgTipoApontamento = view.findViewById(R.id.rgTipoApontamento);
        rbMeta = view.findViewById(R.id.rbMeta);
        rbOportunidade = view.findViewById(R.id.rbOportunidade);

        tilData = view.findViewById(R.id.tilData);
        txtData = view.findViewById(R.id.txtData);

        tilHora = view.findViewById(R.id.tilHora);
        txtHora = view.findViewById(R.id.txtHora);

        tilSetor = view.findViewById(R.id.tilSetor);
        tvSetor = view.findViewById(R.id.tvSetor);
        tvSetor.setOnClickListener(this);

        tilEncarregado = view.findViewById(R.id.tilEncarregado);
        tvEncarregado = view.findViewById(R.id.tvEncarregado);
        tvEncarregado.setOnClickListener(this);

        tilAuditor1 = view.findViewById(R.id.tilAuditor1);
        txtAuditor1 = view.findViewById(R.id.txtAuditor1);

        tilAuditor2 = view.findViewById(R.id.tilAuditor2);
        txtAuditor2 = view.findViewById(R.id.txtAuditor2);

        tilAcompanhantes = view.findViewById(R.id.tilAcompanhantes);
        txtAcompanhantes = view.findViewById(R.id.txtAcompanhantes);

        tilPontosFortes = view.findViewById(R.id.tilPontosFortes);
        txtPontosFortes = view.findViewById(R.id.txtPontosFortes);

        // Must run after every view above is bound, because carregarCampos writes into all of
        // them.
        carregarCampos();

        return view;
    }

    //</editor-fold>

    //<editor-fold desc="Utils">
    private void carregarCampos() {
        // With no record in the activity, the fields stay empty and no quota check runs.
        if (getIps() == null) {
            return;
        }

        if (bloqueiaMeta) {
            tvTipoApontamento.setVisibility(View.VISIBLE);
            rgTipoApontamento.setVisibility(View.VISIBLE);
            // Any tipo other than "meta", including null, selects "oportunidade".
            rbMeta.setChecked("meta".equals(getIps().getTipo()));
            rbOportunidade.setChecked(!"meta".equals(getIps().getTipo()));
            // In blocking mode, no date before the start of the current week can be picked. The
            // time of day from new Date() is kept in that limit.
            txtData.setMinDate(getPrimeiroDiaSemana(new Date()).getTime());
            verificarTipo();
        } else {
            tvTipoApontamento.setVisibility(View.GONE);
            rgTipoApontamento.setVisibility(View.GONE);
            // Without blocking, a fixed constant is used as the lower limit instead of the week
            // start.
            txtData.setMinDate(-2208977612000l);
        }


        this.tvSetor.setText(getIps().getSetor() != null ? getIps().getSetor().getNomeCodigo() : "");
        txtData.setData(getIps().getDataHora());
        txtHora.setHoras(getIps().getDataHora());
        this.tvEncarregado.setText(getIps().getEncarregado() != null ? getIps().getEncarregado().getNome() : "");
        if(getIps().getUsuarioAuditorPrincipal() == null){
            // Loading a record with no principal auditor assigns the logged-in user to it, so the
            // record changes even if nothing is edited.
            getIps().setUsuarioAuditorPrincipal(Moblean.getUsuarioLogado());
        }
        this.txtAuditor1.setText(getIps().getUsuarioAuditorPrincipal().getNome());

        List<Usuario> usuarios = new ArrayList<>();
        // Without a client on the project, the second-auditor list stays empty. Otherwise the
        // logged-in user is removed through Usuario equality so they cannot also be the second
        // auditor.
        if(getIps().getProjeto().getCliente() != null) {
            usuarios = new UsuarioService().listByEmployerId(getIps().getProjeto().getCliente().getId());
            usuarios.remove(Moblean.getUsuarioLogado());
        }
        this.txtAuditor2.inicializar(null, usuarios);
        this.txtAuditor2.setText(getIps().getUsuarioAuditorAcompanhante() != null ? getIps().getUsuarioAuditorAcompanhante().getNome() : "");
        this.txtAcompanhantes.setText(getIps().getAcompanhantes());
        this.txtPontosFortes.setText(getIps().getPontosFortesSugestoes());
    }


    /**
     * Returns the goal for one month from the current user's goal configuration. A missing
     * configuration or a SQLException shows a message and returns null. Callers pass
     * Calendar.MONTH + 1, and the value is matched against the IpsMetaMes month constants; no
     * match also yields null.
     */
    private Integer getMesMeta(int mesAtual) {
        IpsMetaMes metaMes = new IpsMetaMes();
        try {
            IpsMetaMesService service = new IpsMetaMesService();
            metaMes = service.localizarPorIdUsuario();

            if (metaMes == null) {
                Funcoes.mostrarMensagem(getActivity(), "Configuração de meta de IPS não localizada.");
                return null;
            }
        } catch (SQLException e) {
            Funcoes.mostrarMensagem(getActivity(), "Falha ao carregar metas de IPS. Tente novamente");
            return null;
        }

        switch (mesAtual) {
            case IpsMetaMes.META_JAN:
                return metaMes.getMetaJan();
            case IpsMetaMes.META_FEV:
                return metaMes.getMetaFev();
            case IpsMetaMes.META_MAR:
                return metaMes.getMetaMar();
            case IpsMetaMes.META_ABR:
                return metaMes.getMetaAbr();
            case IpsMetaMes.META_MAI:
                return metaMes.getMetaMai();
            case IpsMetaMes.META_JUN:
                return metaMes.getMetaJun();
            case IpsMetaMes.META_JUL:
                return metaMes.getMetaJul();
            case IpsMetaMes.META_AGO:
                return metaMes.getMetaAgo();
            case IpsMetaMes.META_SET:
                return metaMes.getMetaSet();
            case IpsMetaMes.META_OUT:
                return metaMes.getMetaOut();
            case IpsMetaMes.META_NOV:
                return metaMes.getMetaNov();
            case IpsMetaMes.META_DEZ:
                return metaMes.getMetaDez();
        }
        return null;
    }

    /**
     * Moves to the Sunday of the same calendar week and keeps the time of day. Which week that is
     * depends on the default locale's first day of week. With a Sunday start, a Wednesday goes
     * back three days; with a Monday start, the Sunday after it is returned.
     */
    private Date getPrimeiroDiaSemana(Date data){
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);    // first day of week
        return c.getTime();
    }


    /**
     * Splits the monthly goal across the weeks the month spans, using the current year. For
     * example, a goal of 10 with the month running from week 14 to week 18 gives 18 - 14 = 4 weeks
     * and Math.round(2.5) = 3 meta entries per week.
     */
    private int numeroMaximoApontamentosSemanais( int monthInt){
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.MONTH, monthInt - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        Integer metaMes = getMesMeta(monthInt);

        // No goal means a maximum of 0, so validarTipoApontamentoMeta reports the limit as
        // reached.
        if(metaMes == null){
           return 0;
        }

        int weekStart = cal.get(Calendar.WEEK_OF_YEAR);
        cal.set(Calendar.DAY_OF_MONTH,cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        int weekEnd=cal.get(Calendar.WEEK_OF_YEAR);

        // the first days of January may belong to the last week of the previous year
        if (monthInt == 1 && weekStart > weekEnd) {
            // If the 1st of January counts as week 52 or 53 of the previous year, starting from 0
            // keeps the difference positive. For example, weekEnd 5 gives 5 weeks.
            weekStart = 0;
        }
        // the last week of December may belong to week 1 of the next year
        weekEnd = weekStart > weekEnd ? 52 : weekEnd;

        int numeroSemanas = weekEnd - weekStart;

        return Math.round((float) metaMes / numeroSemanas);
    }

    /**
     * Returns true while the user's meta entries in the week of the record's date are still below
     * the weekly maximum. For example, a maximum of 3 with 2 counted returns true, and with 3
     * counted returns false. On a SQLException it shows and logs the error and returns false,
     * which callers treat like a reached limit.
     */
    private boolean validarTipoApontamentoMeta(final Ips ips) {
        int numeroMetaApontamento = 0;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(ips.getDataHora());
            int mesAtual = cal.get(Calendar.MONTH) + 1;

            numeroMetaApontamento = numeroMaximoApontamentosSemanais(mesAtual);

            Date primeiroDiaSemana = getPrimeiroDiaSemana(ips.getDataHora());
            // Counts from the start of the record's week up to now, and also passes the record's
            // own id to the query.
            int totalApontamentosMeta = new IpsService().numeroIpsMetaEntreDataPorUsuario(ips.getId(), primeiroDiaSemana, new Date());

            return totalApontamentosMeta < numeroMetaApontamento;

        } catch (SQLException e) {
            Funcoes.mostrarMensagem(getActivity(), String.format("%s. Falha ao validar o tipo do apontamento", e.getMessage()));
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * The goal is looked up for the current month here, while the quota check uses the month of
     * the record's date. A missing goal only shows a message and leaves both radio buttons
     * enabled.
     */
    private void verificarTipo() {

        if (!bloqueiaMeta) {
            return;
        }

        GregorianCalendar calendar = new GregorianCalendar();
        int month = calendar.get(Calendar.MONTH);

        Integer metaMes = getMesMeta(month + 1);

        if (metaMes == null) {
            Funcoes.mostrarMensagem(getActivity(), "Meta de IPS Mensal não configurada para esse Usuário");
            return;
        }


        if(!validarTipoApontamentoMeta(getIps())){
            Funcoes.mostrarMensagem(getActivity(), "Usuário cadastrou o máximo de metas para essa semana");
            rbMeta.setChecked(false);
            rbOportunidade.setChecked(true);
            // Both buttons are disabled, so the type stays "oportunidade" for this record while
            // the fragment is shown.
            rbMeta.setEnabled(false);
            rbOportunidade.setEnabled(false);
        }

    }

    /**
     * Builds the date and time from the date field plus the hour and minute fields, with seconds
     * and milliseconds set to zero. Without blocking, carregarCampos never sets the radio buttons,
     * so tipo comes from their state as inflated.
     */
    protected void preencherObjeto() {
        Calendar c = Calendar.getInstance();
        c.setTime(txtData.getDataBR());
        c.set(Calendar.HOUR_OF_DAY, txtHora.getHora());
        c.set(Calendar.MINUTE, txtHora.getMinuto());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        this.getIps().setDataHora(c.getTime());
        this.getIps().setUsuarioAuditorAcompanhante(this.txtAuditor2.getObjeto() != null ? (Usuario) this.txtAuditor2.getObjeto() : null);
        this.getIps().setAcompanhantes(this.txtAcompanhantes.getText().toString());
        this.getIps().setPontosFortesSugestoes(this.txtPontosFortes.getText().toString());
        this.getIps().setTipo(rbOportunidade.isChecked() ? "oportunidade" : "meta");
    }

    /**
     * The record is valid only when it exists and has a sector. Otherwise the activity's pager
     * goes back to page 0, and the result from Funcoes.validarCampo, which also handles the
     * tilSetor error message, is returned.
     */
    protected boolean validarGeral(Ips entidade) {
        boolean isValid = entidade != null && entidade.getSetor() != null;

        if (!isValid) {
            ((IpsCadastroActivity) getActivity()).getVpIps().setCurrentItem(0);
        }

        return Funcoes.validarCampo(tilSetor, R.string.erro_selecione_rota, isValid);
    }

    /**
     * Each ApiInterface callback is handed to ApiResultDispatcher with this fragment as its
     * target.
     */
    @Override
    public void escreverStatus(TipoOperacao pTipoOperacao, StatusOperacao pStatus, String pMensagem ) {
        ApiResultDispatcher.dispatchStatus(this, pTipoOperacao, pStatus, pMensagem);
    }

    @Override
    public void onError(final Throwable e, final Response pResposta) {
        ApiResultDispatcher.handleResponseOrError(this, e, pResposta);
    }

    @Override
    public void onProgress(final int pProgresso, final String pMensagem) {
        ApiResultDispatcher.handleProgress(this, pProgresso, pMensagem);
    }

    @Override
    public void onResult(String pJSON) {
        ApiResultDispatcher.logResponseBody(this, pJSON);
    }

    /**
     * Must only be called while the fragment is attached to an IpsCadastroActivity, because it
     * casts getActivity() to that class.
     */
    private Ips getIps() {
        return ((IpsCadastroActivity) this.getActivity()).getIps();
    }

    //</editor-fold>
}
