/*
 * Backs a RecyclerView list of training session dates, where each real entry has a date-time and a
 * duration, and a final placeholder entry is drawn as an "add" row. setItens normalises the list
 * so the placeholder is last and sorted after the dated entries. Clicks on any row are routed
 * through one onClick, which uses the position stored as each view's tag to pick the entry. The
 * click then adds, edits or removes an entry, saves the change through TreinamentoRealizadoService
 * and refreshes the whole list. getItens, getUltimaData and adicionarData all rely on the
 * placeholder always sitting in the last slot.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.components.TimePickerEditText;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MascaraHoraMinuto;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The adapter is also the click listener for every clickable view in each row, so one handler
 * serves all rows and tells them apart by view id and tag.
 */
public class TreinamentoRealizadoDataAdapter extends RecyclerView.Adapter<TreinamentoRealizadoDataAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Formats dates shown in the rows as day/month/year hour:minute, for example 05/03/2024 14:30.
     */
    private static final SimpleDateFormat SDF_DATA_BR = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
    private Activity activity;
    private List<TreinamentoRealizadoData> itens = new ArrayList<>();
    /**
     * Parent training record; it is attached to entries as they become real, and it decides
     * whether the DDS-specific rules apply.
     */
    private TreinamentoRealizado treinamentoRealizado;


    public TreinamentoRealizadoDataAdapter(Activity activity, TreinamentoRealizado treinamentoRealizado) {
        this.activity = activity;
        this.treinamentoRealizado = treinamentoRealizado;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_data_treinamento, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Holds the row views and registers the adapter as their click listener once, when the holder
     * is created; the positions are set later in onBindViewHolder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout view;
        final LinearLayout llData;
        final LinearLayout llDuracao;
        final TextView tvData;
        final TextView tvDuracao;
        final ImageView imgRemover;
        final TextView tvAdicionar;

        public ViewHolder(View v) {
            super(v);
            view = (LinearLayout) v;

            llData = (LinearLayout) v.findViewById(R.id.llData);
            llData.setOnClickListener(TreinamentoRealizadoDataAdapter.this);

            llDuracao = (LinearLayout) v.findViewById(R.id.llDuracao);
            llDuracao.setOnClickListener(TreinamentoRealizadoDataAdapter.this);

            tvData = (TextView) v.findViewById(R.id.tvData);
            tvDuracao = (TextView) v.findViewById(R.id.tvDuracao);

            imgRemover = (ImageView) v.findViewById(R.id.imgRemover);
            imgRemover.setOnClickListener(TreinamentoRealizadoDataAdapter.this);

            tvAdicionar = (TextView) v.findViewById(R.id.tvAdicionar);
            tvAdicionar.setOnClickListener(TreinamentoRealizadoDataAdapter.this);
        }
    }

    /**
     * Opens a dialog prefilled from the entry, and on confirmation writes the new date, time and
     * duration back to the same list position and saves them.
     */
    private void editar(TreinamentoRealizadoData item, Integer posicao) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_cadastro_data_treinamento, null);

        DatePickerEditText txtData = (DatePickerEditText) view.findViewById(R.id.txtData);
        TimePickerEditText txtHora = (TimePickerEditText) view.findViewById(R.id.txtHora);
        TextInputEditText txtDuracao = (TextInputEditText) view.findViewById(R.id.txtDuracao);

        txtData.setData(item.getDataHora());
        txtHora.setHoras(item.getDataHora());
        txtDuracao.setText(MascaraHoraMinuto.format(item.getDuracao()));
        // The mask formats typed digits as hours and minutes, and the focus listener rewrites the
        // text through parse then format so partial input is normalised.
        txtDuracao.addTextChangedListener(new MascaraHoraMinuto());
        txtDuracao.setOnFocusChangeListener((v1, hasFocus) -> {
            txtDuracao.setText(MascaraHoraMinuto.format(MascaraHoraMinuto.parse(txtDuracao.getText().toString())));
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog d = builder.setView(view)
                .setTitle("Alterar informações do treinamento")
                .setPositiveButton("Ok", null)
                .setNegativeButton("Cancelar", null)
                .create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            // Accepts only a chosen date together with a duration that parses to more than zero.
            private boolean validarData() {
                return txtData.getDataBR() != null && txtDuracao.getText() != null &&
                        MascaraHoraMinuto.parse(txtDuracao.getText().toString()) > 0;
            }

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(view -> {
                    try {
                        TreinamentoRealizadoService treinamentoRealizadoService = new TreinamentoRealizadoService();


                        // Returning here skips the dismiss below, so the dialog stays open for
                        // correction.
                        if (!validarData()) return;

                        if (item.getId() == null) item.setId(UuidGenerator.getInstance().generate());

                        // Combines the day from the date field with the hour and minute from the
                        // time field; the other calendar fields come from the picked date.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(txtData.getDataBR());
                        calendar.set(Calendar.HOUR_OF_DAY, txtHora.getHora());
                        calendar.set(Calendar.MINUTE, txtHora.getMinuto());

                        item.setDataHora(calendar.getTime());
                        item.setDuracao(MascaraHoraMinuto.parse(txtDuracao.getText().toString()));
                        item.setTreinamentoRealizado(treinamentoRealizado);

                        itens.set(posicao, item);

                        treinamentoRealizadoService.alterarDataModificandoTrabalhadores(item);
                        treinamentoRealizadoService.atualizaDuracaoTreinamentoRealizado(item, treinamentoRealizado);

                        // Re-sorting is needed because the edited date can move the entry ahead of
                        // or behind its neighbours.
                        ordenar();
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Funcoes.mostrarMensagem(activity, "Erro ao alterar a data");
                    }

                    // The keyboard is hidden and the dialog dismissed even when saving failed; the
                    // error message is shown first.
                    InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtData.getWindowToken(), 0);
                    d.dismiss();
                });
            }
        });

        if (!activity.isFinishing())
            d.show();
    }

    /**
     * Turns the trailing placeholder into a real entry and appends a fresh placeholder. If a real
     * entry precedes it, the new date is one day after that entry, so 10/03 08:00 gives 11/03
     * 08:00; otherwise the current moment is used. An empty list makes get(-1) throw, which ends
     * in the error message.
     */
    public void adicionarData() {
        try {
            TreinamentoRealizadoData ultimaData = itens.get(itens.size() - 1);
            ultimaData.setTreinamentoRealizado(treinamentoRealizado);
            ultimaData.setId(UuidGenerator.getInstance().generate());

            // se possui data anterior a da ultima "caixa" (não contando ela)
            if (itens.size() > 1) {
                Calendar calendar = Calendar.getInstance();
                // +1 dia da data anterior
                calendar.setTime(itens.get(itens.size() - 2).getDataHora());
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                ultimaData.setDataHora(calendar.getTime());
            } else {
                ultimaData.setDataHora(new Date());
            }

            this.itens.add(new TreinamentoRealizadoData());

            new TreinamentoRealizadoService().adicionarData(ultimaData);
            // The batch save receives the whole list, including the new placeholder.
            new TreinamentoRealizadoService().alterarDatasEmLote(this.itens);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarMensagem(activity, "Erro ao adicionar data");
        }
    }

    /*
     * Deve calcular a duração a partir da duração total do treinamento
     * */
    public void atualizarCargaHoraria(Double duracao) {
        // Guards getItens, because subList(0, -1) on an empty list would throw.
        if (this.itens == null || this.itens.isEmpty()) return;

        // Splits the total evenly over the real entries only: 8.0 over two entries gives 4.0 each.
        // When only the placeholder exists, the loop does nothing.
        List<TreinamentoRealizadoData> reais = getItens();
        for (TreinamentoRealizadoData item : reais) {
            item.setDuracao(duracao / reais.size());
        }
    }

    /**
     * A real entry shows its date, duration and remove icon; the placeholder shows only the add
     * text.
     */
    public void alterarVisibilidade(ViewHolder holder, boolean visivel) {
        holder.tvAdicionar.setVisibility(visivel ? View.GONE : View.VISIBLE);
        holder.imgRemover.setVisibility(visivel ? View.VISIBLE : View.GONE);
        holder.llData.setVisibility(visivel ? View.VISIBLE : View.GONE);
        holder.llDuracao.setVisibility(visivel ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TreinamentoRealizadoData item = itens.get(position);

        // Each clickable view carries its adapter position, which onClick reads back to find the
        // entry.
        holder.view.setTag(position);
        holder.llData.setTag(position);
        holder.llDuracao.setTag(position);
        holder.tvAdicionar.setTag(position);
        holder.imgRemover.setTag(position);

        // Only entries linked to a parent record count as real, so the unlinked placeholder is
        // drawn as the add row.
        boolean visivel = item.getTreinamentoRealizado() != null;
        alterarVisibilidade(holder, visivel);

        if (item.getDataHora() != null) holder.tvData.setText(SDF_DATA_BR.format(item.getDataHora()));

        holder.tvDuracao.setText(MascaraHoraMinuto.format(item.getDuracao()));
        // INVISIBLE rather than GONE keeps the first row's layout aligned while preventing removal
        // of the first date.
        if (position == 0) holder.imgRemover.setVisibility(View.INVISIBLE);

        // For DDS trainings, two items means one real date plus the placeholder, so adding a
        // second date is blocked.
        if (isTypeDds() && itens.size() >= 2) {
            holder.tvAdicionar.setEnabled(false);
        }
    }

    /**
     * Sorts by date-time ascending, with entries lacking a date placed after all dated ones so a
     * dateless placeholder stays last.
     */
    private void ordenar() {
        Collections.sort(itens, (o1, o2) -> {
            if (o1.getDataHora() == null && o2.getDataHora() == null) return 0;
            else if (o1.getDataHora() == null) return 1;
            else if (o2.getDataHora() == null) return -1;

            return o1.getDataHora().compareTo(o2.getDataHora());
        });
    }

    @Override
    public int getItemCount() {
        if (itens == null) itens = new ArrayList<>();

        return itens.size();
    }

    /**
     * Returns a view of every entry except the last slot, which is the placeholder. Changes to the
     * returned list write through to the adapter's list.
     */
    public List<TreinamentoRealizadoData> getItens() {
        return itens.subList(0, itens.size() - 1);
    }

    public Date getPrimeiraData() {
        if (itens == null || itens.isEmpty()) return null;

        return itens.get(0).getDataHora();
    }

    /**
     * The last real entry sits one slot before the placeholder; with a single item there is no
     * real entry, and the placeholder's own date is returned.
     */
    public Date getUltimaData() {
        if (itens == null || itens.isEmpty()) {
            return null;
        } else if (itens.size() == 1) {
            return itens.get(0).getDataHora();
        }

        return itens.get(itens.size() - 2).getDataHora();
    }

    /**
     * DDS mode is chosen only when the parent's training code equals 9999; a missing parent or
     * code counts as not DDS.
     */
    public boolean isTypeDds() {
        return this.treinamentoRealizado != null &&
                this.treinamentoRealizado.getTreinamentoCodigo() != null &&
                this.treinamentoRealizado.getTreinamentoCodigo().getCodigo() == 9999;
    }

    /**
     * Keeps the caller's list itself and may append a placeholder to it. The placeholder is added
     * only when the list is empty or its last item is already real.
     */
    public void setItens(List<TreinamentoRealizadoData> itens) {
        this.itens = itens;

        if (this.itens == null) this.itens = new ArrayList<>();
        if (this.itens.isEmpty()) this.itens.add(new TreinamentoRealizadoData());
        if (this.itens.get(this.itens.size() - 1).getTreinamentoRealizado() != null)
            this.itens.add(new TreinamentoRealizadoData());

        ordenar();
    }

    @Override
    public void onClick(View view) {
        // The tag holds the adapter position set during binding.
        Integer tag = (Integer) view.getTag();
        TreinamentoRealizadoData item = itens.get(tag);

        if (view.getId() == R.id.imgRemover) {
            // Removing needs the DDS update permission for DDS trainings and the training-change
            // permission otherwise; on refusal the check shows its own alert.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, isTypeDds() ? Permissao.DDS_UPDATE : Permissao.TREINAMENTO_ALTERAR)) {
                return;
            }
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirmacao_exclusao)
                    .setMessage(R.string.alerta_excluir_registro)
                    .setPositiveButton(R.string.sim, (dialog, which) -> {
                        try {
                            TreinamentoRealizadoService treinamentoRealizadoService = new TreinamentoRealizadoService();

                            // Deletion is a soft delete: the entry is stamped as excluded, marked
                            // as not exported and given a new version before it is saved. Only
                            // after that is it dropped from the list.
                            item.setExcluidoEm(new Date());
                            item.setExportado(false);
                            item.setVersao(System.currentTimeMillis());
                            itens.set(tag, item);

                            new TreinamentoRealizadoService().alterarDataModificandoTrabalhadores(item);
                            itens.remove(item);

                            // The remaining list is saved in a batch, then the parent's total
                            // duration is recalculated using the removed entry.
                            treinamentoRealizadoService.alterarDatasEmLote(itens);
                            treinamentoRealizadoService.atualizaDuracaoTreinamentoRealizado(item, item.getTreinamentoRealizado());

                            notifyDataSetChanged();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Funcoes.mostrarMensagem(activity, "Erro ao excluir o registro");
                        }
                    })
                    .setNegativeButton(R.string.nao, null)
                    .show();
        } else if (view.getId() == R.id.tvAdicionar) {
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, isTypeDds() ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_ALTERAR)) {
                return;
            }
            /*
             * Não deve aceitar nova data se não houver período anterior preenchido
             * */
            if (itens.size() > 1 && itens.get(itens.size() - 2).getDuracao() == 0) {
                Funcoes.mostrarMensagem(activity, "Preencha a duração antes de adicionar uma nova data.");
                return;
            }

            adicionarData();
            notifyDataSetChanged();
        } else if (view.getId() == R.id.llData || view.getId() == R.id.llDuracao) {
            editar(item, tag);
        }
    }
}
