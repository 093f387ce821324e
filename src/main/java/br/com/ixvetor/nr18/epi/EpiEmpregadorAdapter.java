/*
 * Shows a list of EpiEmpregador rows as RecyclerView cards. A tap on a row either returns the
 * selection to the calling activity or looks the item up on the server by its CA number.
 * onBindViewHolder tags each row and its menu icon with the adapter position, and the view holder
 * reads that tag back to find the item in itens. Rows whose Epi has no local id are tinted, and a
 * tap on them calls consultarNovoCA, which fetches the Epi, saves it through the Epi DAO and asks
 * the host activity to list again. The progress dialog and the pending request are tied together
 * through callConsultarEpi, so cancelling the dialog cancels the request.
 */
package br.com.ixvetor.nr18.epi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;

import com.google.android.material.textfield.TextInputEditText;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides adapting the list, the class is the cancel listener of the progress dialog built in
 * consultarNovoCA.
 */
public class EpiEmpregadorAdapter extends RecyclerView.Adapter<EpiEmpregadorAdapter.EpiEmpregadorViewHolder>
        implements DialogInterface.OnCancelListener {

    private Activity activity;
    private List<EpiEmpregador> itens;
    /**
     * Holds the latest lookup started by consultarNovoCA so that onCancel can cancel it; each new
     * lookup replaces it.
     */
    private Call<Epi> callConsultarEpi;
    private UUID idOcupacaoProjeto;

    public EpiEmpregadorAdapter(Activity activity, UUID idOcupacaoProjeto) {
        this.activity = activity;
        this.idOcupacaoProjeto = idOcupacaoProjeto;
    }

    /**
     * Looks up one CA on the server. When the body is not null, it saves the Epi locally and
     * relists the search screen filtered by that CA. HTTP errors and network failures go to the
     * BaseAPI handlers, and each path ends by dismissing the spinner.
     */
    private void consultarNovoCA(Integer ca) {
        final ProgressDialog barraProgresso = new ProgressDialog(activity);
        barraProgresso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        barraProgresso.setMessage(activity.getString(R.string.carregando_epi_do_servidor_por_favor_aguarde));
        barraProgresso.setIndeterminate(true);
        barraProgresso.setCanceledOnTouchOutside(true);
        // A cancel, from the back key or a touch outside, reaches onCancel, which cancels the
        // request.
        barraProgresso.setCancelable(true);
        barraProgresso.setOnCancelListener(this);
        barraProgresso.show();

        callConsultarEpi = BaseAPI.getClient().create(EpiAPIOld.class).consultarCA(ca);
        callConsultarEpi.enqueue(new Callback<Epi>() {
            @Override
            public void onFailure(Call<Epi> call, Throwable t) {
                BaseAPI.handleOnFailure(activity, t);
                barraProgresso.dismiss();
            }

            @Override
            public void onResponse(Call<Epi> call, Response<Epi> response) {
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                    barraProgresso.dismiss();
                    return;
                }

                Epi epi = response.body();

                if (epi == null) {
                    barraProgresso.setMessage(activity.getString(R.string.epi_nao_encontrado));
                    barraProgresso.dismiss();
                    return;
                }

                barraProgresso.setMessage(activity.getString(R.string.epi_encontrado_salvando_registro));
                try {
                    // Before saving, an accent-free copy of equipamento is stored next to the
                    // original. createOrUpdate then inserts the row or replaces the one with the
                    // same id.
                    EpiDao epiDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class);
                    epi.setEquipamentoNormalizado(FuncoesString.removerAcentuacao(epi.getEquipamento()));
                    epiDao.createOrUpdate(epi);
                } catch (SQLException e) {
                    // A save error is only reported; the relist below still runs. That relist
                    // casts the activity to SearchableEpiEmpregadorActivity, so this adapter must
                    // be hosted by that activity.
                    BaseAPI.handleOnFailure(activity, e);
                }

                ((SearchableEpiEmpregadorActivity) activity).listar(epi.getCa().toString());
                barraProgresso.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Creates an empty list on the first call so the count is 0 when setItens has not been
        // called. After that, getItens also returns a non-null list.
        if (itens == null) itens = new ArrayList<>();
        return itens.size();
    }

    @Override
    public void onBindViewHolder(EpiEmpregadorViewHolder holder, int position) {
        EpiEmpregador item = itens.get(position);

        // Stores the adapter position on the row and on the menu icon. The click handlers read it
        // back to index itens, so the tag is set again on every bind.
        holder.llLista.setTag(position);
        holder.ivMenuMais.setTag(position);

        // An Epi without a local id has not been saved on the device. Its row gets a tint and
        // hides validity and the menu, and a tap on it fetches the Epi by CA instead of selecting
        // it.
        if (item.getEpi().getId() == null) {
            ViewCompat.setBackgroundTintList(holder.llLista, ContextCompat.getColorStateList(activity, R.color.azul_transparente_44));
            holder.tvValidade.setVisibility(View.GONE);
            holder.ivMenuMais.setVisibility(View.GONE);
        } else {
            // Both branches set tint and visibility because a recycled holder keeps the state of
            // the row it showed before.
            ViewCompat.setBackgroundTintList(holder.llLista, null);
            holder.tvValidade.setVisibility(View.VISIBLE);
            holder.ivMenuMais.setVisibility(View.VISIBLE);
        }

        String equipamento = item.getEpi().getEquipamento();
        // For example, equipamento "Luva" with sufixo "G" shows "Luva (G)"; a null or empty sufixo
        // adds nothing.
        if (item.getSufixo() != null && !item.getSufixo().isEmpty())
            equipamento += " (" + item.getSufixo() + ")";
        holder.tvEquipamento.setText(equipamento);

        if (item.getEpi().getFornecedorRazaoSocial() == null || item.getEpi().getFornecedorRazaoSocial().isEmpty()) {
            holder.tvFornecedor.setVisibility(View.GONE);
        } else {
            holder.tvFornecedor.setText(item.getEpi().getFornecedorRazaoSocial());
            holder.tvFornecedor.setVisibility(View.VISIBLE);
        }

        holder.tvReferencia.setText(Funcoes.fromHtml(item.getEpi().getReferencia()));
        holder.tvCa.setText(String.valueOf(item.getEpi().getCa()));
        holder.tvValidade.setText(item.getEpi().getValidade());
        // Colour and typeface are reset to normal before the expiry check, so a recycled row that
        // was red and bold does not stay that way.
        holder.tvValidade.setTextColor(ContextCompat.getColor(activity, R.color.cinza_onsafety_claro));
        holder.tvValidade.setTypeface(null, Typeface.NORMAL);

        if (item.getEpi().getValidade() != null && !item.getEpi().getValidade().isEmpty()) {
            // Validity is parsed with the shared DatePickerEditText format. A date strictly before
            // now turns the text dark red and bold; an unparsable value is logged and keeps the
            // normal style.
            SimpleDateFormat sdf = DatePickerEditText.SDF_DATA_BR;
            Date validade;
            try {
                validade = sdf.parse(item.getEpi().getValidade());
                if (validade.before(new Date())) {
                    holder.tvValidade.setTextColor(ContextCompat.getColor(activity, R.color.vermelho_escuro));
                    holder.tvValidade.setTypeface(null, Typeface.BOLD);
                }
            } catch (ParseException e) {
                Crashlytics.logException(e);
            }
        } else {
            // A null or empty validity is replaced by the sem_validade text, overriding the raw
            // value set above.
            holder.tvValidade.setText(R.string.sem_validade);
        }
    }

    @Override
    public EpiEmpregadorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_epi, parent, false);
        return new EpiEmpregadorViewHolder(v);
    }

    public List<EpiEmpregador> getItens() {
        return itens;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the progress dialog is cancelled and stops the pending CA lookup.
        callConsultarEpi.cancel();
    }

    public void setItens(List<EpiEmpregador> itens) {
        this.itens = itens;
    }

    /**
     * Holds the views of one item_epi row and handles taps on the row and on its menu icon. It
     * takes the position from the view tags set in onBindViewHolder.
     */
    class EpiEmpregadorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        LinearLayout llLista;
        TextView tvEquipamento;
        TextView tvFornecedor;
        TextView tvReferencia;
        TextView tvCa;
        TextView tvValidade;
        ImageView ivMenuMais;

        public EpiEmpregadorViewHolder(View itemView) {
            super(itemView);
            // The click handlers compare the clicked view's id with R.id.llItem, so the root of
            // item_epi is expected to carry that id.
            llLista = (LinearLayout) itemView;
            llLista.setOnClickListener(this);
            llLista.setOnLongClickListener(this);

            tvEquipamento = (TextView) itemView.findViewById(R.id.tvEquipamento);
            tvFornecedor = (TextView) itemView.findViewById(R.id.tvFornecedor);
            tvReferencia = (TextView) itemView.findViewById(R.id.tvReferencia);
            tvCa = (TextView) itemView.findViewById(R.id.tvCa);
            tvValidade = (TextView) itemView.findViewById(R.id.tvValidade);
            ivMenuMais = (ImageView) itemView.findViewById(R.id.ivMenuMais);
            ivMenuMais.setOnClickListener(this);
        }

        /**
         * Asks for confirmation, then fetches the row's CA again through consultarNovoCA, which
         * overwrites the stored Epi.
         */
        private void atualizar(int posicao){
            new AlertDialog.Builder(activity)
                    .setTitle("Atualizar informações do EPI")
                    .setIcon(R.drawable.ic_onsafety)
                    .setMessage(Funcoes.fromHtml(activity, R.string.mensagem_atualizar_dados_epi))
                    .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            consultarNovoCA(itens.get(posicao).getEpi().getCa());
                        }
                    })
                    .setNegativeButton(R.string.nao, null)
                    .show();
        }

        /**
         * Shows the row's data in the dialog_cadastro_epi layout, titled "CA - equipamento". Its
         * Atualizar button chains into atualizar for the same position.
         */
        private void verDetalhes(int posicao){
            final EpiEmpregador epiEmpregador = itens.get(posicao);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_cadastro_epi, null);
            TextView txtSufixo = (TextInputEditText) view.findViewById(R.id.txtSufixo);
            TextView txtVidaUtil = (TextInputEditText) view.findViewById(R.id.txtVidaUtil);
            TextView txtEstoque = (TextInputEditText) view.findViewById(R.id.txtEstoque);
            TextView txtValidadeCa = (TextView) view.findViewById(R.id.txtValidadeCa);
            TextView txtDescricao = (TextView) view.findViewById(R.id.txtDescricao);
            TextView txtFornecedor = (TextView) view.findViewById(R.id.txtFornecedor);
            TextView txtReferencia = (TextView) view.findViewById(R.id.txtReferencia);

            if (epiEmpregador.getSufixo() != null) txtSufixo.setText(epiEmpregador.getSufixo());
            if (epiEmpregador.getVidaUtilDia() != null)
                txtVidaUtil.setText(String.valueOf(epiEmpregador.getVidaUtilDia()));
            // A stock of 0 or less leaves the field empty instead of showing the number.
            if (epiEmpregador.getQuantidadeEstoque() > 0)
                txtEstoque.setText(String.valueOf(epiEmpregador.getQuantidadeEstoque()));
            txtValidadeCa.setText(epiEmpregador.getEpi().getValidade());
            txtDescricao.setText(epiEmpregador.getEpi().getDescricao());
            txtFornecedor.setText(epiEmpregador.getEpi().getFornecedorRazaoSocial());
            txtReferencia.setText(epiEmpregador.getEpi().getReferencia());

            new AlertDialog.Builder(activity)
                    .setView(view)
                    .setTitle(String.format("%s - %s", epiEmpregador.getEpi().getCa(), epiEmpregador.getEpi().getEquipamento()))
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.atualizar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            atualizar(posicao);
                        }
                    })
                    .show();
        }

        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.llItem) {
                // Hides the soft keyboard through the tapped row's window token before any dialog
                // opens or the activity finishes.
                InputMethodManager inputManager = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The tag is the Integer set in onBindViewHolder; this branch reads it through
                // toString and parseInt, while the menu branch casts it.
                final int posicao = Integer.parseInt(v.getTag().toString());
                UUID id = itens.get(posicao).getId();
                Long idEpi = itens.get(posicao).getEpi().getId();
                UUID idEpiEmpregadorOcupacao = itens.get(posicao).getIdEpiEmpregadorOcupacao();
                String validadeEpi = itens.get(posicao).getEpi().getValidade();

                // The Epi is not stored locally yet, so it is fetched by CA and no selection is
                // returned.
                if (idEpi == null) {
                    consultarNovoCA(itens.get(posicao).getEpi().getCa());

                } else {
                    final Intent intent = new Intent();
                    // The caller receives the selection as extras: the EpiEmpregador id and link
                    // id as UUID strings, and the local Epi id as a Long.
                    intent.putExtra("idPesquisa", Funcoes.getStringUUID(id));
                    intent.putExtra("idEpi", idEpi);
                    intent.putExtra("idEpiEmpregadorOcupacao", Funcoes.getStringUUID(idEpiEmpregadorOcupacao));

                    if (!Strings.isNullOrEmpty(validadeEpi)) {
                        // Validity is read as day/month/year. If the date is before now, the user
                        // must confirm, and the return leaves finishing to the dialog's Sim
                        // button.
                        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                        Date dtValidade;
                        try {
                            dtValidade = formatter.parse(validadeEpi);
                            if (dtValidade.before(new Date())) {
                                new AlertDialog.Builder(activity)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle("C.A. Vencido")
                                        .setMessage("Este EPI está com o C.A. vencido. Tem certeza que deseja selecioná-lo?")
                                        .setPositiveButton(activity.getString(R.string.sim), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                activity.setResult(Activity.RESULT_OK, intent);
                                                activity.finish();
                                            }
                                        }).setNegativeButton(activity.getString(R.string.nao_e_voltar), null)
                                        .show();
                                return;
                            }
                        } catch (Exception e) {
                            // validade ilegível: seleciona sem aviso
                        }
                    }

                    // With an empty, future or unparsable validity, the selection is returned at
                    // once and the activity closes.
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            } else if (v.getId() == R.id.ivMenuMais) {
                // Opens the per-row menu: Ver detalhes opens the detail dialog and Atualizar asks
                // to fetch the CA again. The listener returns false, so the click is not marked as
                // consumed.
                final int posicao = (int) v.getTag();
                PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.inflate(R.menu.menu_epi);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_ver_detalhes:
                                verDetalhes(posicao);
                                break;

                            case R.id.menu_atualizar:
                                atualizar(posicao);
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press on the row opens the details; on any other view the event is not
            // consumed.
            int posicao = (int) view.getTag();
            if (view.getId() == R.id.llItem) {
                verDetalhes(posicao);
                return true;
            }
            return false;
        }
    }
}
