/*
 * Shows a worker's protective-equipment delivery records in a RecyclerView and runs the dialogs
 * that edit them and settle earlier deliveries of the same item. A row without a CA is drawn as an
 * add button that opens a search screen; tapping a filled row calls editar, whose confirm handler
 * validates the fields, writes them back, and moves the record to the top through addItem.
 * Depending on the intent action and the chosen reason, earlier deliveries found by
 * ControleEpiService.localizarEpiEntregue are marked for discard, return or keep by
 * salvarEpisTrocados, which may split off an open remainder on a partial return.
 * darBaixaEpisTrocados later saves that queue through ORMLite and records the stock movement. The
 * dialogs and the save step share state through controleEpiEditando,
 * controlesEpiEditandoDevolucoes, tipoSubstituicao and flagEditando.
 */
package br.com.ixvetor.nr18.controle_epi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.CadastroControleEpiActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi.SearchableEpiEmpregadorActivity;
import br.com.ixvetor.nr18.epi_movimentacao.EpiMovimentacaoService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Keeps the displayed list together with the pending-return state that the edit dialog, the
 * earlier-delivery dialog and the final save step pass to each other.
 */
public class ControleEpiEpiAdapter extends RecyclerView.Adapter<ControleEpiEpiAdapter.ControleEpiItemEpiViewHolder> {

    /**
     * The three accepted values of the tipo argument of comparaDataEntregaComAtual; any other
     * string makes it return false.
     */
    public static final String TIPO_COMPARACAO_DATA_IGUAL = "igual";
    public static final String TIPO_COMPARACAO_DATA_MAIOR = "maior";
    public static final String TIPO_COMPARACAO_DATA_MENOR = "menor";
    /**
     * Day-only pattern used for the return forecast shown on each row.
     */
    private static final DateFormat DF = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * Date-and-time pattern used to show when the employer stock figure was last versioned, in the
     * stock info dialog.
     */
    private static final DateFormat DF_HORA = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
    /**
     * When false, tapping a row shows a message instead of opening the edit dialog.
     */
    private boolean enabled = true;
    private CadastroControleEpiActivity activity;
    /**
     * Displayed records, newest first; the list may end with an empty ControleEpi (null CA) that
     * is drawn as the add button.
     */
    private List<ControleEpi> itens = new ArrayList<>();
    /**
     * Sent as a string extra to the equipment search screen when the add button is tapped.
     */
    private UUID idOcupacaoProjeto;
    /**
     * Queue of earlier deliveries marked for discard, return or keep; darBaixaEpisTrocados
     * persists it and then empties it. A setter can replace the instance.
     */
    private List<ControleEpi> controlesEpiDevolucao = new ArrayList<>();
    /** The open remainders split off partial returns (queued in controlesEpiDevolucao too). */
    private final List<ControleEpi> restantesDevolucaoParcial = new ArrayList<>();
    /**
     * Record whose dialog was last opened by editar. Its quantidadeSalva snapshot lets
     * salvarEpisTrocados detect a reduced quantity, and a saved, unsigned value here enables the
     * pending-swap button in trataRenderizacaoBotaoTrocaPendente.
     */
    private ControleEpi controleEpiEditando;
    /**
     * Earlier deliveries found for the current record that are waiting for a discard, return or
     * keep choice; salvarEpisTrocados consumes this list and empties it.
     */
    private List<ControleEpi> controlesEpiEditandoDevolucoes = new ArrayList<>();
    private ControleEpi controleEpiTroca;
    /**
     * Either "descarte" or "devolucao", as picked in the devolutionListener dialog. It is read
     * only for the "Substituição" reason, and any value other than "descarte", null included, is
     * treated as "devolucao".
     */
    private String tipoSubstituicao;
    ControleEpiService controleEpiService = new ControleEpiService();
    /**
     * Read once in the constructor. When true, validarEstoque refuses a quantity that exceeds the
     * employer's stock.
     */
    private boolean bloquearEstoqueNegativo = false;
    /**
     * Set to true when a row is tapped and to false when the add button is tapped. When more than
     * one item is saved, it lets the pending-swap button be considered.
     */
    private boolean flagEditando = false;

    public ControleEpiEpiAdapter(CadastroControleEpiActivity activity) {
        this.activity = activity;
        // The key is scoped per client by Preferencias.getParametroCliente; if the key is absent,
        // the stock block stays off.
        bloquearEstoqueNegativo = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getBoolean(Preferencias.getParametroCliente(ClienteParametro.CONTROLE_EPI_BLOQUEIO_SEM_ESTOQUE), false);

    }

    @Override
    public ControleEpiItemEpiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false lets the item take its layout params
        // from the RecyclerView while the RecyclerView attaches it itself.
        View v = LayoutInflater.from(activity).inflate(R.layout.controle_epi_epi_item, parent, false);
        return new ControleEpiItemEpiViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ControleEpiItemEpiViewHolder holder, int position) {
        // The adapter position is stored as a tag so the shared click handler can find the item.
        // The tags stay correct because confirming an edit calls notifyDataSetChanged, which
        // rebinds every row.
        holder.llEpi.setTag(position);
        ControleEpi controleEpi = itens.get(position);
        // A record with a null CA is the placeholder, so only the add button is shown.
        if (controleEpi.getCa() == null) {
            holder.llEpi.setVisibility(View.GONE);
            holder.btnAdicionar.setVisibility(View.VISIBLE);
        } else {
            holder.llEpi.setVisibility(View.VISIBLE);
            holder.btnAdicionar.setVisibility(View.GONE);
            holder.txtEpi.setText(String.format("%s - %s", controleEpi.getCa(), controleEpi.getNomeEquipamento()));
            holder.txtValidade.setText(String.format("Validade CA: %s", controleEpi.getValidade()));
            holder.txtVidaUtil.setText(String.format("Vida útil (dias): %s", controleEpi.getVidaUtil()));
            holder.txtQuantidade.setText(String.format("Quantidade: %s", controleEpi.getQuantidade()));
            holder.txtMotivo.setText(controleEpi.getMotivo());
            holder.txtPrevisaoTroca.setText(DF.format(controleEpi.getPrevisaoDevolucao()));
            // Pending deliveries and deliveries dated before today never offer the swap button.
            // Example: a delivery dated yesterday gives a negative compare result, so the MENOR
            // test is true and the button is hidden.
            if ("pendente".equals(controleEpi.getStatusEntrega()) || comparaDataEntregaComAtual(controleEpi.getDataEntrega(), TIPO_COMPARACAO_DATA_MENOR)) {
                holder.btnTrocaPendente.setVisibility(View.GONE);
            } else if ((!activity.isNovo() && !"actionDarBaixaEpi".equals(activity.getIntent().getAction()))) {
                trataRenderizacaoBotaoTrocaPendente(holder, controleEpi);
            }
            // The swap button gets the same position tag so its click can find its record.
            holder.btnTrocaPendente.setTag(position);
        }
    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    /**
     * The swap button is shown only when one of the gates below passes and localizarEpiEntregue
     * returns at least one earlier delivery for this record's worker, CA, employer item and
     * delivery date; in every other case it is hidden.
     */
    private void trataRenderizacaoBotaoTrocaPendente(ControleEpiItemEpiViewHolder holder, ControleEpi controleEpi) {
        boolean possuiEpiDevolucao = false;
        // The record is treated as already queued when the queue holds an entry with the same
        // equipment id, the same CA (nulls compare equal) and the same equipment name. This blocks
        // only the first gate below.
        if (!controlesEpiDevolucao.isEmpty()) {
            for (ControleEpi epi : controlesEpiDevolucao) {
                if (epi.getEpi().getId().equals(controleEpi.getEpi().getId()) && Objects.equals(epi.getCa(), controleEpi.getCa()) && epi.getNomeEquipamento().equals(controleEpi.getNomeEquipamento())) {
                    possuiEpiDevolucao = true;
                    break;
                }
            }
        }

        // Counts only saved records (non-null id). The placeholder and new unsaved records are
        // left out.
        int episValidos = 0;
        for (ControleEpi epi : itens) {
            if (epi.getId() != null) {
                episValidos++;
            }
        }

        // True when the record opened by editar is saved and not yet signed.
        boolean isEpiEditando = (controleEpiEditando != null && controleEpiEditando.getId() != null && controleEpiEditando.getAssinadoEm() == null);

        // First gate: either the user is editing a list that holds at least two saved records, or
        // the record comes from a scheduled delivery and no edit is open. In both cases the record
        // must not already be queued for return.
        if (((episValidos > 1 && flagEditando) || (controleEpi.isDeAgendadamentoParaEntrega() && controleEpiEditando == null)) && !possuiEpiDevolucao) {
            List<ControleEpi> controlesEpiRealizados = new ControleEpiService().localizarEpiEntregue(controleEpi.getId(), controleEpi.getTrabalhador().getId(), controleEpi.getCa(), controleEpi.getEpiEmpregador(), controleEpi.getDataEntrega());
            if (controlesEpiRealizados != null && !controlesEpiRealizados.isEmpty()) {
                holder.btnTrocaPendente.setVisibility(View.VISIBLE);
            } else {
                holder.btnTrocaPendente.setVisibility(View.GONE);
            }

        } else if (isEpiEditando) {
            List<ControleEpi> controlesEpiRealizados = new ControleEpiService().localizarEpiEntregue(controleEpi.getId(), controleEpi.getTrabalhador().getId(), controleEpi.getCa(), controleEpi.getEpiEmpregador(), controleEpi.getDataEntrega());
            if (controlesEpiRealizados != null && !controlesEpiRealizados.isEmpty()) {
                holder.btnTrocaPendente.setVisibility(View.VISIBLE);
            } else {
                holder.btnTrocaPendente.setVisibility(View.GONE);
            }
        } else {
            holder.btnTrocaPendente.setVisibility(View.GONE);
        }
    }

    public List<ControleEpi> getItens() {
        return itens;
    }

    /**
     * Removing first, by equals, moves an existing record to the top instead of duplicating it. A
     * placeholder is appended only when the action is non-null and is neither "actionDarBaixaEpi"
     * nor "actionTrocarEpi", and only when the last item has a CA. Example: [A, placeholder] plus
     * new B gives [B, A, placeholder], with no second placeholder because the last CA is null.
     */
    public void addItem(ControleEpi item) {
        this.itens.remove(item);
        this.itens.add(0, item);
        String action = activity.getIntent().getAction();
        if (action != null && !"actionDarBaixaEpi".equals(action) && !"actionTrocarEpi".equals(action)) {
            if (itens.get(itens.size() - 1).getCa() != null) {
                this.itens.add(new ControleEpi());
            }
        }
    }

    /**
     * Both dates are truncated to local midnight, so only the calendar day is compared. Example: a
     * delivery today at 15:00 checked at 09:00 compares as 0, so IGUAL is true and MAIOR is false.
     * A null date or a null tipo returns false.
     */
    public boolean comparaDataEntregaComAtual(Date dataEntrega, String tipo) {
        if (dataEntrega != null && tipo != null) {
            Calendar calendarAtual = Calendar.getInstance();
            calendarAtual.set(Calendar.HOUR_OF_DAY, 0);
            calendarAtual.set(Calendar.MINUTE, 0);
            calendarAtual.set(Calendar.SECOND, 0);
            calendarAtual.set(Calendar.MILLISECOND, 0);

            Calendar calendarDataEntrega = Calendar.getInstance();
            calendarDataEntrega.setTime(dataEntrega);
            calendarDataEntrega.set(Calendar.HOUR_OF_DAY, 0);
            calendarDataEntrega.set(Calendar.MINUTE, 0);
            calendarDataEntrega.set(Calendar.SECOND, 0);
            calendarDataEntrega.set(Calendar.MILLISECOND, 0);

            int result = calendarDataEntrega.compareTo(calendarAtual);

            switch (tipo) {
                case TIPO_COMPARACAO_DATA_IGUAL:
                    return result == 0;
                case TIPO_COMPARACAO_DATA_MAIOR:
                    return result > 0;
                case TIPO_COMPARACAO_DATA_MENOR:
                    return result < 0;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Queued records with a return type, and the open remainder split off a partial return, are
     * saved and moved in stock. "manter" entries, with tipoDevolucao null, are left alone. The
     * queue is emptied afterwards.
     */
    public void darBaixaEpisTrocados() {
        if (!controlesEpiDevolucao.isEmpty()) {
            for (ControleEpi controleEpi : controlesEpiDevolucao) {
                // Entries marked "manter" have a null tipoDevolucao and are skipped, unless they
                // are a partial-return remainder, which also has a null type but must still be
                // saved.
                if (controleEpi.getTipoDevolucao() != null || restantesDevolucaoParcial.contains(controleEpi)) {
                    try {
                        // A DAO is created for each record from the shared connection source of
                        // BaseHelper.
                        Dao<ControleEpi, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
                        dao.createOrUpdate(controleEpi);
                    } catch (SQLException e) {
                        Funcoes.mostrarMensagem(activity, activity.getString(R.string.falha_dar_baixa_epi_encontrado));
                        Crashlytics.logException(e);
                        // If the save fails, the stock movement for that record is skipped and the
                        // loop moves on to the next queued record.
                        continue;
                    }

                    // The stock movement is recorded only after the record has been saved.
                    EpiMovimentacaoService epiMovimentacaoService = new EpiMovimentacaoService(null);
                    epiMovimentacaoService.inserir(activity, controleEpi);
                }
            }
            // Both lists are emptied together, so the remainder list only ever holds entries that
            // are also in the queue.
            controlesEpiDevolucao.clear();
            restantesDevolucaoParcial.clear();
        }
    }

    /**
     * The dialog's confirm button is bound in onShow rather than through the builder, so
     * validation failures can keep the dialog open.
     */
    public void editar(final ControleEpi controleEpi) {
        this.controleEpiEditando = controleEpi;
        // Records the quantity at the moment the dialog opens. salvarEpisTrocados compares it with
        // the confirmed quantity to split a partial return. Example: saved 5, confirmed 3.
        controleEpi.setQuantidadeSalva(controleEpi.getQuantidade());
        // Clicking the "Substituição" or "Outros" reason opens a dialog that asks whether the
        // replaced item is discarded or returned to stock.
        View.OnClickListener onClickListener = devolutionListener();
        // An early return still leaves controleEpiEditando and quantidadeSalva set for this
        // record.
        if (controleEpi.getCa() == null) {
            Funcoes.mostrarMensagem(activity, "EPI inválido...");
            return;
        } else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.controle_epi_epi_dialog, null);
            final MaterialSpinner spMotivoPersonalizado = v.findViewById(R.id.spMotivoPersonalizado);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
            List<String> motivos = new ArrayList<>();
            // Custom reasons come from a comma-separated client preference. String.split keeps
            // surrounding spaces, so "A, B" yields "A" and " B".
            String motivosAux = sp.getString(Preferencias.getParametroCliente(ClienteParametro.OUTROS_MOTIVOS_TROCA_EPI), "");
            if (!Strings.isNullOrEmpty(motivosAux)) {
                motivos.addAll(Arrays.asList(motivosAux.split(",")));
            }
            spMotivoPersonalizado.setAdapter(Funcoes.preencheArrayAdapterFiltro(getActivity(), motivos));
            spMotivoPersonalizado.setVisibility(View.GONE);
            final TextInputLayout tilQuantidade = v.findViewById(R.id.tilQuantidade);
            final TextInputEditText txtQuantidade = v.findViewById(R.id.txtQuantidade);
            final TextInputEditText txtEstoque = v.findViewById(R.id.txtEstoque);
            final ImageView imgInfoEstoque = v.findViewById(R.id.imgInfoEstoque);
            final RadioGroup rgMotivo = v.findViewById(R.id.rgMotivo);
            final RadioButton rbEntrega = v.findViewById(R.id.rbEntrega);
            final RadioButton rbSubstituicao = v.findViewById(R.id.rbSubstituicao);
            final RadioButton rbOutros = v.findViewById(R.id.rbOutros);
            // The "Outros" option appears only when at least one custom reason is configured.
            if (!Strings.isNullOrEmpty(motivosAux)) {

                rbOutros.setVisibility(View.VISIBLE);
            } else {

                rbOutros.setVisibility(View.GONE);
            }
            // The custom-reason spinner is visible only while "Outros" is checked.
            rbOutros.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    spMotivoPersonalizado.setVisibility(View.VISIBLE);
                } else {
                    spMotivoPersonalizado.setVisibility(View.GONE);
                }
            });
            rbSubstituicao.setOnClickListener(onClickListener);
            rbOutros.setOnClickListener(onClickListener);

            final TextInputEditText txtVidaUtil = v.findViewById(R.id.txtVidaUtil);
            final TextInputLayout tilPrevisaoDevolucao = v.findViewById(R.id.tilPrevisaoDevolucao);
            final DatePickerEditText txtPrevisaoDevolucao = v.findViewById(R.id.txtPrevisaoDevolucao);
            // This minimum is replaced further down by the delivery date, which is the one the
            // open dialog ends up with.
            txtPrevisaoDevolucao.setMinDate(new Date().getTime());
            // DatePicker months are zero-based, like Calendar.MONTH, so they are set unchanged.
            // The useful life is then recomputed from the delivery date to the picked date, and
            // the field's focus guard keeps this setText from moving the date back.
            txtPrevisaoDevolucao.setOnDateSetListener((datePicker, year, month, dayOfMonth) -> {
                Calendar dataDevolucao = new GregorianCalendar();
                dataDevolucao.set(Calendar.YEAR, year);
                dataDevolucao.set(Calendar.MONTH, month);
                dataDevolucao.set(Calendar.DATE, dayOfMonth);
                txtPrevisaoDevolucao.setData(dataDevolucao.getTime());
                txtVidaUtil.setText(String.valueOf(controleEpi.calcularVidaUtil(controleEpi.getDataEntrega(), dataDevolucao.getTime())));
            });
            String action = activity.getIntent().getAction();
            // In the trade action the "Entrega" reason is hidden. The setData and setMinDate calls
            // further down run after these and take precedence.
            if ("actionTrocarEpi".equals(action)) {
                rbEntrega.setVisibility(View.GONE);
                txtPrevisaoDevolucao.setData(new Date());
                txtPrevisaoDevolucao.setMinDate(new Date().getTime());
            }

            txtVidaUtil.setText(String.valueOf(controleEpi.getVidaUtil()));
            txtQuantidade.setText(String.valueOf(controleEpi.getQuantidade()));

            // Stock info is shown only when the record has an employer item. The info icon formats
            // that item's versao as epoch milliseconds to tell when the figure was updated.
            if (controleEpi.getEpiEmpregador() != null) {
                txtEstoque.setText(String.valueOf(controleEpi.getEpiEmpregador().getQuantidadeEstoque()));
                imgInfoEstoque.setVisibility(View.VISIBLE);
                imgInfoEstoque.setOnClickListener(view -> new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.estoque_de_epi)
                        .setMessage(activity.getResources().getText(R.string.estoque_de_epi_informacao_atualizacao_data_variavel, DF_HORA.format(new Date(controleEpi.getEpiEmpregador().getVersao())))).show());
                txtEstoque.setVisibility(View.VISIBLE);
            } else {
                txtEstoque.setText("");
                imgInfoEstoque.setVisibility(View.GONE);
                // The whole field goes: a TextInputLayout whose EditText alone is gone asks for a new layout on every measure.
                v.findViewById(R.id.tilEstoque).setVisibility(View.GONE);
            }

            txtPrevisaoDevolucao.setData(controleEpi.getPrevisaoDevolucao());
            // A missing delivery date is set to now on the record itself. This must happen before
            // it is used as the picker minimum and as the base of the useful-life calculation.
            if (controleEpi.getDataEntrega() == null) {
                controleEpi.setDataEntrega(new Date());
            }
            txtPrevisaoDevolucao.setMinDate(controleEpi.getDataEntrega().getTime());

            // A switch on a null String throws NullPointerException, so a null reason is replaced
            // with an empty one first.
            if (controleEpi.getMotivo() == null) {
                controleEpi.setMotivo("");
            }
            // Confirming stores the checked button's label as the reason. These literals must
            // therefore match the layout labels for a saved reason to reselect its button.
            switch (controleEpi.getMotivo()) {
                case "Entrega":
                    rgMotivo.check(R.id.rbEntrega);
                    break;
                case "Substituição":
                    rgMotivo.check(R.id.rbSubstituicao);
                    break;
                case "Dano":
                    rgMotivo.check(R.id.rbDano);
                    break;
                case "Perda":
                    rgMotivo.check(R.id.rbPerda);
                    break;
                default:
                    // A stored custom reason reselects "Outros" and its spinner entry, with the
                    // list index shifted by one. Example: the first custom reason, at index 0, is
                    // selected as position 1.
                    if (motivos.contains(controleEpi.getMotivo())) {
                        rgMotivo.check(R.id.rbOutros);
                        spMotivoPersonalizado.setVisibility(View.VISIBLE);
                        spMotivoPersonalizado.setSelection(motivos.indexOf(controleEpi.getMotivo()) + 1);
                    } else {
                        if (!"actionTrocarEpi".equals(action)) {
                            rgMotivo.check(R.id.rbEntrega);
                        }
                    }
            }

            // Typing a useful life moves the forecast to the delivery date plus that many days.
            // Example: delivery on March 1 with 30 typed gives March 31.
            txtVidaUtil.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Programmatic setText calls, from the date picker and the prefill above,
                    // happen without focus and are ignored here, so the two fields do not keep
                    // updating each other.
                    if (!txtVidaUtil.hasFocus()) {
                        return;
                    }
                    Calendar dataDevolucao = new GregorianCalendar();
                    dataDevolucao.setTime(controleEpi.getDataEntrega());
                    int vidaUtil = 1;
                    try {
                        if (txtVidaUtil.getText() != null) {
                            // Empty or non-numeric text throws NumberFormatException and falls
                            // back to 1 day. A negative number is clamped to 0, which puts the
                            // forecast on the delivery date.
                            vidaUtil = Integer.parseInt(txtVidaUtil.getText().toString());
                        }
                    } catch (Exception e) {
                        vidaUtil = 1;
                    }
                    dataDevolucao.add(Calendar.DATE, Math.max(0, vidaUtil));
                    txtPrevisaoDevolucao.setData(dataDevolucao.getTime());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    //do nothing
                }
            });

            // %n puts the CA validity on a second title line.
            String titulo = String.format("%s - %s%nValidade CA: %s", controleEpi.getCa(), controleEpi.getNomeEquipamento(), controleEpi.getValidade());
            // The positive button gets a null listener here; its real click handler is installed
            // once the dialog is shown.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(v)
                    .setTitle(titulo)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancelar, null).create();

            // AlertDialog buttons exist only after the dialog is shown, so the confirm handler is
            // attached from the show listener.
            dialog.setOnShowListener(new EditarDialogShowListener(this, dialog, txtPrevisaoDevolucao, tilPrevisaoDevolucao, txtQuantidade, tilQuantidade, v, rgMotivo, rbOutros, spMotivoPersonalizado, controleEpi, txtVidaUtil, action));
            dialog.show();
        }
    }

    /**
     * Forwards the dialog's widgets and the edited record to configurarBotaoConfirmar on the given
     * adapter.
     */
    public static void bindConfirmClick(ControleEpiEpiAdapter controleEpiEpiAdapter, AlertDialog dialog, DatePickerEditText txtPrevisaoDevolucao, TextInputLayout tilPrevisaoDevolucao, TextInputEditText txtQuantidade, TextInputLayout tilQuantidade, View v, RadioGroup rgMotivo, RadioButton rbOutros, MaterialSpinner spMotivoPersonalizado, ControleEpi controleEpi, TextInputEditText txtVidaUtil, String action, DialogInterface dialogInterface) {
        controleEpiEpiAdapter.configurarBotaoConfirmar(dialog, txtPrevisaoDevolucao, tilPrevisaoDevolucao, txtQuantidade, tilQuantidade, v, rgMotivo, rbOutros, spMotivoPersonalizado, controleEpi, txtVidaUtil, action, dialogInterface);
    }

    /**
     * Replacing the positive button's own click listener stops the automatic dismiss, so the
     * dialog closes only through the explicit dismiss after all checks pass.
     */
    private void configurarBotaoConfirmar(AlertDialog dialog, DatePickerEditText txtPrevisaoDevolucao, TextInputLayout tilPrevisaoDevolucao, TextInputEditText txtQuantidade, TextInputLayout tilQuantidade, View view, RadioGroup rgMotivo, RadioButton rbOutros, MaterialSpinner spMotivoPersonalizado, ControleEpi controleEpi, TextInputEditText txtVidaUtil, String tipoAlteracao, DialogInterface dialogInterface) {
        Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOK.setOnClickListener(new View.OnClickListener() {
            private boolean validarPrevisaoDevolucao() {
                // A forecast counts as valid when the picker holds a date.
                boolean validacaoPrevisaoDevolucaoOK = txtPrevisaoDevolucao.getDataBR() != null;
                return Funcoes.validarCampo(tilPrevisaoDevolucao, R.string.erro_previsao_devolucao_invalida, validacaoPrevisaoDevolucaoOK);

            }

            // Accepts 1 to 250. Example: 0 shows the minimum-1 error, 251 shows the maximum-250
            // error, and 250 passes. Empty text or the literal "null" shows the generic error.
            private boolean validarQuantidade() {
                if (txtQuantidade.getText() == null || txtQuantidade.getText().toString().equals("") || txtQuantidade.getText().toString().equals("null")) {
                    return Funcoes.validarCampo(tilQuantidade, R.string.erro_quantidade_invalida, false);
                }
                else if (Integer.parseInt(txtQuantidade.getText().toString()) > 250) {
                    return Funcoes.validarCampo(tilQuantidade, R.string.erro_quantidade_invalida_max_250, false);
                } else if (Integer.parseInt(txtQuantidade.getText().toString()) <= 0) {
                    return Funcoes.validarCampo(tilQuantidade, R.string.erro_quantidade_invalida_min_1, false);
                }
                return Funcoes.validarCampo(tilQuantidade, R.string.erro_quantidade_invalida, true);
            }

            private boolean validarMotivo() {
                // With nothing checked the id is -1 and findViewById returns null. A checked
                // button that is hidden, such as "Entrega" in the trade action, also counts as no
                // choice.
                boolean validacaoMotivoOK = view.findViewById(rgMotivo.getCheckedRadioButtonId()) != null && view.findViewById(rgMotivo.getCheckedRadioButtonId()).getVisibility() != View.GONE;
                if (!validacaoMotivoOK) {
                    Funcoes.mostrarMensagem(getActivity(), "Selecione um motivo de entrega");
                }
                // "Outros" additionally needs a spinner selection, and this failure overrides the
                // result above.
                if (view.findViewById(rgMotivo.getCheckedRadioButtonId()) == rbOutros && spMotivoPersonalizado.getSelectedItem() == null) {
                    Funcoes.validarCampo(spMotivoPersonalizado, R.string.selecione_um_motivo, false);
                    return false;
                } else {
                    return validacaoMotivoOK;
                }
            }

            // Adds up everything that would leave this employer's stock for the same equipment and
            // name. Example: stock 10, the edited saved record R holds 4 and another saved record
            // S holds 3. Typing 6 gives 6 - 4 + 4 + 3 = 9, which passes; typing 8 gives 11, which
            // is refused.
            private boolean validarEstoque() {
                if (!bloquearEstoqueNegativo) {
                    return true;
                }
                if (controleEpi.getEpiEmpregador() == null) {
                    return true;
                }
                Integer quantidadePPEInformadaPeloUsuario = Integer.parseInt(txtQuantidade.getText().toString());
                boolean isNovoPPE = !itens.contains(controleEpi);
                // The sum over the list is taken only when the list has at least two entries, the
                // placeholder included.
                if (!itens.isEmpty() && itens.size() > 1) {
                    // The record still holds its old quantity at this point, because the new one
                    // is written only after validation. Subtracting it cancels its own entry in
                    // the loop below.
                    if (!isNovoPPE && controleEpi.getId() != null) {//caso seja uma edicao, para descontar a quantidade usada da informada.
                        quantidadePPEInformadaPeloUsuario = quantidadePPEInformadaPeloUsuario - controleEpi.getQuantidade();
                    }
                    for (ControleEpi controleEpiExistente : itens) {
                        if (controleEpiExistente.getId() != null && controleEpiExistente.getEpiEmpregador() != null
                                && controleEpiExistente.getEpiEmpregador().getEpi().getId()
                                .equals(controleEpi.getEpiEmpregador().getEpi().getId())) {
                            if (controleEpiExistente.getNomeEquipamento().equals(controleEpi.getNomeEquipamento())) {
                                quantidadePPEInformadaPeloUsuario += controleEpiExistente.getQuantidade();
                            }
                        }
                    }
                }
                // The check fails only when stock is strictly below the total, so using the exact
                // remaining stock is allowed.
                if (controleEpi.getEpiEmpregador().getQuantidadeEstoque() < quantidadePPEInformadaPeloUsuario) {
                    Funcoes.mostrarMensagem(getActivity(), activity.getResources().getText(R.string.error_ppe_with_empty_stock_variable_ca, controleEpi.getCa().toString()).toString());
                    return false;
                }
                return true;
            }

            @Override
            public void onClick(View viewNonUsed) {
                // All three field validators run before the result is tested, validarMotivo
                // included because it is the left operand, so every field shows its error at once.
                boolean validarPrevisaoDevolucao = validarPrevisaoDevolucao();
                boolean validarQuantidade = validarQuantidade();
                boolean validacaoOK = validarQuantidade && validarPrevisaoDevolucao;
                validacaoOK = validarMotivo() && validacaoOK;
                if (!validacaoOK) {
                    return;
                }
                // The stock check parses the quantity, so it runs only after the quantity has
                // passed validation.
                if (!validarEstoque()) {
                    return;
                }

                controleEpi.setQuantidade(Integer.parseInt(txtQuantidade.getText().toString()));
                // The checked button is non-null here because validarMotivo has already passed.
                RadioButton rbMotivo = view.findViewById(rgMotivo.getCheckedRadioButtonId());
                if (rbMotivo == rbOutros) {
                    controleEpi.setMotivo(spMotivoPersonalizado.getSelectedItem().toString());
                } else {
                    controleEpi.setMotivo(rbMotivo.getText().toString());
                }
                // An empty useful life, or the literal "null", is stored as 0.
                controleEpi.setVidaUtil(txtVidaUtil.getText() == null || txtVidaUtil.getText().toString().isEmpty() || txtVidaUtil.getText().toString().equals("null") ? 0 : Integer.parseInt(txtVidaUtil.getText().toString()));
                controleEpi.setPrevisaoDevolucao(txtPrevisaoDevolucao.getDataBR());
                // A delivery dated after today is stored as "pendente"; today or earlier is stored
                // as "realizada".
                controleEpi.setStatusEntrega(comparaDataEntregaComAtual(controleEpi.getDataEntrega(), TIPO_COMPARACAO_DATA_MAIOR) ? "pendente" : "realizada");
                // addItem reorders the list and may append a placeholder, so every row is rebound
                // to refresh its contents and position tags.
                addItem(controleEpi);
                // The delivery date field is enabled only when editing an existing control.
                activity.findViewById(R.id.tilDataEntrega).setEnabled(!getActivity().isNovo());
                notifyDataSetChanged();

                dialog.dismiss();

                // Earlier deliveries are looked up only with no intent action or in the two copy
                // actions.
                if (tipoAlteracao == null || "actionCopiarEpi".equals(tipoAlteracao) || "actionCopiarTrabalhadorEpi".equals(tipoAlteracao)) {
                    // The list is emptied first so that a lookup left from a previous dialog is
                    // not reused when the record has no worker or is pending.
                    controlesEpiEditandoDevolucoes.clear();
                    if (controleEpi.getTrabalhador() != null && !"pendente".equals(controleEpi.getStatusEntrega())) {
                        controlesEpiEditandoDevolucoes = controleEpiService.localizarEpiEntregue(controleEpi.getId(), controleEpi.getTrabalhador().getId(), controleEpi.getCa(), controleEpi.getEpiEmpregador(), controleEpi.getDataEntrega());
                    }
                    if (!controlesEpiEditandoDevolucoes.isEmpty() && !"pendente".equals(controleEpi.getStatusEntrega())) {
                        // Loss and damage discard earlier deliveries without asking. Substitution
                        // uses the choice from the devolutionListener dialog. Any other reason
                        // asks the user through verificarEpiEntregue.
                        if ("Perda".equals(controleEpi.getMotivo()) || "Dano".equals(controleEpi.getMotivo())) {
                            salvarEpisTrocados(new Date(), "descarte");
                        } else if ("Substituição".equals(controleEpi.getMotivo())) {
                            salvarEpisTrocados(new Date(), "descarte".equals(tipoSubstituicao) ? "descarte" : "devolucao");
                        } else {
                            verificarEpiEntregue(controlesEpiEditandoDevolucoes);
                        }
                    }
                }
            }

        });
    }

    /**
     * Asks what to do with earlier deliveries of this item. The plural message uses only the first
     * record's worker, and the singular one names its CA and equipment. Back can still cancel the
     * dialog, which leaves controlesEpiEditandoDevolucoes untouched.
     */
    public void verificarEpiEntregue(final List<ControleEpi> controlesEpi) {
        if (controlesEpi.isEmpty()) {
            return;
        }
        ControleEpi controleEpi = controlesEpi.get(0);
        String mensagem = controlesEpi.size() > 1 ? activity.getString(R.string.alguns_epis_ja_entregues_dar_baixa, controleEpi.getTrabalhador().getNome())
                : activity.getString(R.string.epi_entregue_anteriormente_dar_baixa, controleEpi.getCa(), controleEpi.getEpi().getEquipamento(), controleEpi.getTrabalhador().getNome());

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View v = layoutInflater.inflate(R.layout.controle_epi_entrega_existente_dialog, null);

        TextView tvMensagemEpiExistente = v.findViewById(R.id.tvMensagemEpiExistente);
        tvMensagemEpiExistente.setText(mensagem);

        RadioButton rbManterEpiSemAlteracao = v.findViewById(R.id.rbManterEpiSemAlteracao);
        RadioButton rbDevolverEpiEntregaExistente = v.findViewById(R.id.rbDevolverEpiEntregaExistente);
        RadioButton rbDescartarEpiEntregaExistente = v.findViewById(R.id.rbDescartarEpiEntregaExistente);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(v)
                .setTitle(R.string.devolucao_epi_entrega_existente)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(dialogInterface -> {
            Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnOk.setOnClickListener(view -> {
                // OK with no option checked shows a message and keeps the dialog open.
                if (!rbDevolverEpiEntregaExistente.isChecked() && !rbManterEpiSemAlteracao.isChecked() && !rbDescartarEpiEntregaExistente.isChecked()) {
                    Funcoes.mostrarMensagem(activity, activity.getString(R.string.necessario_marcar_opcao_devolucao));
                    return;
                }
                // Every choice is dated now and handled by salvarEpisTrocados.
                if (rbManterEpiSemAlteracao.isChecked()) {
                    salvarEpisTrocados(new Date(), "manter");
                } else if (rbDescartarEpiEntregaExistente.isChecked()) {
                    salvarEpisTrocados(new Date(), "descarte");
                } else {
                    salvarEpisTrocados(new Date(), "devolucao");
                }
                dialog.dismiss();

            });
        });
        dialog.show();
    }

    /**
     * Marks every pending earlier delivery and queues it in controlesEpiDevolucao. Nothing is
     * written to the database here. A tipoDevolucao other than the three handled values queues
     * nothing, but the pending list is still emptied.
     */
    public void salvarEpisTrocados(Date dataRealizadaAssinatura, String tipoDevolucao) {
        if ("devolucao".equals(tipoDevolucao) || "descarte".equals(tipoDevolucao)) {
            for (ControleEpi controleEpi : controlesEpiEditandoDevolucoes) {
                controleEpi.setDataBaixa(dataRealizadaAssinatura);
                controleEpi.setTipoDevolucao(tipoDevolucao);
                // Each closed record gets the current time as its version and has exportado reset
                // to false.
                controleEpi.setVersao(System.currentTimeMillis());
                controleEpi.setExportado(false);

                // This uses controleEpiEditando, set by editar; with none, nothing is split. If the
                // quantity dropped since the dialog opened, the record is split. Example: saved 5, now 3. A
                // copy with a new id, no baixa date and quantity 2 stays open (darBaixaEpisTrocados
                // saves it), and the original is closed with 3.
                if (controleEpiEditando != null && controleEpiEditando.getQuantidadeSalva() != null && controleEpiEditando.getQuantidade() < controleEpiEditando.getQuantidadeSalva()) {
                    ControleEpi controleEpiDev = new ControleEpi();
                    Funcoes.copyProperties(controleEpiDev, controleEpi);
                    controleEpiDev.setId(UuidGenerator.getInstance().generate());
                    controleEpiDev.setDataBaixa(null);
                    controleEpiDev.setQuantidade(controleEpiEditando.getQuantidadeSalva() - controleEpiEditando.getQuantidade());
                    controleEpi.setQuantidade(controleEpiEditando.getQuantidade());
                    controleEpiDev.setTipoDevolucao(null);
                    this.controlesEpiDevolucao.add(controleEpiDev);
                    this.restantesDevolucaoParcial.add(controleEpiDev);

                }

                // Replacing a record that is already queued, by equals, keeps its position and
                // prevents duplicates.
                if (this.controlesEpiDevolucao.contains(controleEpi)) {
                    int index = this.controlesEpiDevolucao.indexOf(controleEpi);
                    this.controlesEpiDevolucao.set(index, controleEpi);
                } else {
                    this.controlesEpiDevolucao.add(controleEpi);
                }
            }
        } else if ("manter".equals(tipoDevolucao)) {
            // Kept records are queued with a null type, and darBaixaEpisTrocados skips them.
            for (ControleEpi controleEpi : controlesEpiEditandoDevolucoes) {
                controleEpi.setTipoDevolucao(null);
                if (this.controlesEpiDevolucao.contains(controleEpi)) {
                    int index = this.controlesEpiDevolucao.indexOf(controleEpi);
                    this.controlesEpiDevolucao.set(index, controleEpi);
                } else {
                    this.controlesEpiDevolucao.add(controleEpi);
                }
            }
        }
        // The list is emptied on every path, so the same pending deliveries cannot be queued
        // twice.
        controlesEpiEditandoDevolucoes.clear();
    }

    /**
     * Each click opens a dialog that cannot be cancelled and offers a single choice. Index 0 sets
     * "descarte" and index 1 sets "devolucao", so the option order matters. Confirming with
     * nothing selected leaves tipoSubstituicao unchanged. The one-element array gives the lambdas
     * a mutable holder for the selection.
     */
    private View.OnClickListener devolutionListener() {
        return view -> {
            String[] options =
                    {"Descartar", "Devolver para o estoque"};
            final int[] selected = new int[1];
            selected[0] = -1;
            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("O que deseja fazer com o epi substituido?");

            builder.setSingleChoiceItems(options, selected[0], (dialogInterface, which) -> selected[0] = which);
            builder.setPositiveButton(R.string.confirmar, (dialogInterface, which) -> {
                int selectedPosition = selected[0];
                if (selectedPosition == 0) {
                    setTipoSubstituicao("descarte");
                } else if (selectedPosition == 1) {
                    setTipoSubstituicao("devolucao");
                }
            });
            dialog = builder.create();
            dialog.show();
        };
    }

    public void setFlagEditando(boolean flagEditando) {
        this.flagEditando = flagEditando;
    }

    public CadastroControleEpiActivity getActivity() {
        return activity;
    }

    public void setActivity(CadastroControleEpiActivity activity) {
        this.activity = activity;
    }

    /**
     * One click handler serves the add button, the row and the swap button, and tells them apart
     * by view id.
     */
    class ControleEpiItemEpiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView btnAdicionar;

        private LinearLayout llEpi;

        private TextView txtEpi;
        private TextView txtValidade;
        private TextView txtVidaUtil;
        private TextView txtQuantidade;
        private TextView txtMotivo;
        private TextView txtPrevisaoTroca;
        private Button btnTrocaPendente;

        public ControleEpiItemEpiViewHolder(View itemView) {
            super(itemView);
            btnAdicionar = itemView.findViewById(R.id.btnAdicionar);
            btnAdicionar.setOnClickListener(this);
            llEpi = itemView.findViewById(R.id.llEpi);
            llEpi.setOnClickListener(this);

            txtEpi = itemView.findViewById(R.id.txtEpi);
            txtValidade = itemView.findViewById(R.id.txtValidade);
            txtVidaUtil = itemView.findViewById(R.id.txtVidaUtil);
            txtQuantidade = itemView.findViewById(R.id.txtQuantidade);
            txtMotivo = itemView.findViewById(R.id.txtMotivo);
            txtPrevisaoTroca = itemView.findViewById(R.id.txtPrevisaoTroca);
            btnTrocaPendente = itemView.findViewById(R.id.btnTrocaPendente);
            btnTrocaPendente.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btnAdicionar) {
                // The search screen's result comes back to the activity under
                // REQUEST_CODE_PESQUISA_EPI.
                flagEditando = false;
                Intent i = new Intent(activity, SearchableEpiEmpregadorActivity.class);
                i.putExtra("parametro_id_ocupacao_projeto", Funcoes.getStringUUID(idOcupacaoProjeto));
                activity.startActivityForResult(i, Preferencias.REQUEST_CODE_PESQUISA_EPI);
            } else if (view.getId() == R.id.llEpi) {
                if (enabled) {
                    flagEditando = true;
                    // The position comes from the tag set in onBindViewHolder.
                    int position = (Integer) view.getTag();
                    editar(itens.get(position));
                } else {
                    Funcoes.mostrarMensagem(activity, "Você não pode editar o EPI na devolução");
                }
            }
            // This is a separate if rather than an else-if, but the three ids differ, so at most
            // one branch runs per click.
            if (view.getId() == R.id.btnTrocaPendente) {
                int position = (Integer) view.getTag();
                ControleEpi controleEpi = itens.get(position);
                // Earlier deliveries are looked up again at click time, and the button is hidden
                // even when none are found.
                controlesEpiEditandoDevolucoes = controleEpiService.localizarEpiEntregue(controleEpi.getId(), controleEpi.getTrabalhador().getId(), controleEpi.getCa(), controleEpi.getEpiEmpregador(), controleEpi.getDataEntrega());
                if (controlesEpiEditandoDevolucoes != null && !controlesEpiEditandoDevolucoes.isEmpty()) {
                    verificarEpiEntregue(controlesEpiEditandoDevolucoes);
                }
                btnTrocaPendente.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Being static, the class holds no implicit reference to the adapter; the adapter is passed in
     * explicitly together with the dialog widgets.
     */
    static class EditarDialogShowListener implements android.content.DialogInterface.OnShowListener {

        private final ControleEpiEpiAdapter controleEpiEpiAdapter;

        private final AlertDialog dialog;

        private final DatePickerEditText txtPrevisaoDevolucao;

        private final TextInputLayout tilPrevisaoDevolucao;

        private final TextInputEditText txtQuantidade;

        private final TextInputLayout tilQuantidade;

        private final View v;

        private final RadioGroup rgMotivo;

        private final RadioButton rbOutros;

        private final MaterialSpinner spMotivoPersonalizado;

        private final ControleEpi controleEpi;

        private final TextInputEditText txtVidaUtil;

        private final String action;

        public EditarDialogShowListener(ControleEpiEpiAdapter controleEpiEpiAdapter, AlertDialog dialog, DatePickerEditText txtPrevisaoDevolucao, TextInputLayout tilPrevisaoDevolucao, TextInputEditText txtQuantidade, TextInputLayout tilQuantidade, View v, RadioGroup rgMotivo, RadioButton rbOutros, MaterialSpinner spMotivoPersonalizado, ControleEpi controleEpi, TextInputEditText txtVidaUtil, String action) {
            this.controleEpiEpiAdapter = controleEpiEpiAdapter;
            this.dialog = dialog;
            this.txtPrevisaoDevolucao = txtPrevisaoDevolucao;
            this.tilPrevisaoDevolucao = tilPrevisaoDevolucao;
            this.txtQuantidade = txtQuantidade;
            this.tilQuantidade = tilQuantidade;
            this.v = v;
            this.rgMotivo = rgMotivo;
            this.rbOutros = rbOutros;
            this.spMotivoPersonalizado = spMotivoPersonalizado;
            this.controleEpi = controleEpi;
            this.txtVidaUtil = txtVidaUtil;
            this.action = action;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Runs once the dialog is showing, when getButton can return the positive button.
            ControleEpiEpiAdapter.bindConfirmClick(controleEpiEpiAdapter, dialog, txtPrevisaoDevolucao, tilPrevisaoDevolucao, txtQuantidade, tilQuantidade, v, rgMotivo, rbOutros, spMotivoPersonalizado, controleEpi, txtVidaUtil, action, dialogInterface);
        }
    }

    /**
     * Returns the queue itself, so changes made by the caller affect what darBaixaEpisTrocados
     * saves.
     */
    public List<ControleEpi> getControlesEpiDevolucao() {
        return controlesEpiDevolucao;
    }

    public List<ControleEpi> getControlesEpiEditandoDevolucoes() {
        return controlesEpiEditandoDevolucoes;
    }

    public boolean isFlagEditando() {
        return flagEditando;
    }

    public String getTipoSubstituicao() {
        return tipoSubstituicao;
    }

    /**
     * Unlike editar, this setter does not snapshot quantidadeSalva, and the split check in
     * salvarEpisTrocados needs that snapshot.
     */
    public void setControleEpiEditando(ControleEpi controleEpiEditando) {
        this.controleEpiEditando = controleEpiEditando;
    }

    public void setControleEpiTroca(ControleEpi controleEpiTroca) {
        this.controleEpiTroca = controleEpiTroca;
    }

    /**
     * salvarEpisTrocados later empties whichever list is set here.
     */
    public void setControlesEpiEditandoDevolucoes(List<ControleEpi> controlesEpiEditandoDevolucoes) {
        this.controlesEpiEditandoDevolucoes = controlesEpiEditandoDevolucoes;
    }

    public void setTipoSubstituicao(String tipoSubstituicao) {
        this.tipoSubstituicao = tipoSubstituicao;
    }

    /**
     * restantesDevolucaoParcial is not replaced along with the queue, so a remainder is saved only
     * while the same instance is also in the new queue.
     */
    public void setControlesEpiDevolucao(List<ControleEpi> controlesEpiDevolucao) {
        this.controlesEpiDevolucao = controlesEpiDevolucao;
    }

    public ControleEpi getControleEpiEditando() {
        return controleEpiEditando;
    }

    public ControleEpi getControleEpiTroca() {
        return controleEpiTroca;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIdOcupacaoProjeto(UUID idOcupacaoProjeto) {
        this.idOcupacaoProjeto = idOcupacaoProjeto;
    }
}
