/*
 * Shows the checklist items of a work accident's pre-analysis and saves each change as the user
 * makes it. Each row offers four toggles for the item's value (0 for btnNA, 1 for btnOK, 2 for
 * btnIN, 3 for btnNOK), plus an observation that is edited in a dialog or cleared with an icon.
 * onBindViewHolder stores the row position as the tag of the clickable views. The view holder's
 * click handler reads that tag and updates the item through the ORMLite DAO with a new version
 * timestamp. It then stamps the parent accident as changed and unexported, and rebinds the row.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.cat.AcidentePreAnaliseItem;
import br.com.ixvetor.nr18.cat.AcidenteTrabalho;
import br.com.ixvetor.nr18.cat.PreAnaliseActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PreAnaliseAdapter extends RecyclerView.Adapter<PreAnaliseAdapter.ItemPreAnaliseViewHolder> {

    /**
     * Created in onCreateViewHolder and shared by all rows; if creation fails it stays null and
     * the click handlers cannot save.
     */
    Dao<AcidentePreAnaliseItem, UUID> preAnaliseDao;

    /**
     * Null until setAcidentePreAnaliseItens is called; getItemCount replaces null with an empty
     * list.
     */
    private List<AcidentePreAnaliseItem> acidentePreAnaliseItens;
    private PreAnaliseActivity activity;

    public PreAnaliseAdapter(PreAnaliseActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        if (acidentePreAnaliseItens == null) {
            acidentePreAnaliseItens = new ArrayList<>();
        }
        return acidentePreAnaliseItens.size();
    }

    @Override
    public void onBindViewHolder(ItemPreAnaliseViewHolder holder, int position) {
        // The item's code and description come from its linked checklist entry.
        AcidentePreAnaliseItem preAnaliseItem = acidentePreAnaliseItens.get(position);

        holder.llChecklistPreAnalise.setTag(position);
        holder.tvCodigoNr.setText(preAnaliseItem.getChecklist().getIdNr());
        holder.tvDescricao.setText(preAnaliseItem.getChecklist().getDescricao());

        // Tags carry the adapter position because listeners are attached once per holder and must
        // find the item the holder currently shows.
        holder.btnMostrarObservacao.setTag(position);
        holder.ivLimparObs.setTag(position);
        // An empty observation shows a prompt and hides the clear icon; a filled one shows its
        // text and the icon.
        if (Strings.isNullOrEmpty(preAnaliseItem.getObservacao())) {
            holder.btnMostrarObservacao.setText(activity.getResources().getString(R.string.observacao_variavel, activity.getResources().getString(R.string.clique_para_digitar)));
            holder.ivLimparObs.setVisibility(View.GONE);
        } else {
            holder.btnMostrarObservacao.setText(activity.getResources().getString(R.string.observacao_variavel, String.format("%s", preAnaliseItem.getObservacao())));
            holder.ivLimparObs.setVisibility(View.VISIBLE);
        }

        // Exactly one toggle is checked for values 0 to 3; any other value leaves all four
        // unchecked.
        holder.btnNA.setChecked(preAnaliseItem.getValor() == 0);
        holder.btnOK.setChecked(preAnaliseItem.getValor() == 1);
        holder.btnIN.setChecked(preAnaliseItem.getValor() == 2);
        holder.btnNOK.setChecked(preAnaliseItem.getValor() == 3);

        // The checked toggle gets white text, the others keep their own color.
        holder.btnNA.setTextColor(ContextCompat.getColor(activity, preAnaliseItem.getValor() == 0 ? R.color.branco : R.color.cinza_onsafety_claro));
        holder.btnOK.setTextColor(ContextCompat.getColor(activity, preAnaliseItem.getValor() == 1 ? R.color.branco : R.color.verde_onsafety_escuro));
        holder.btnIN.setTextColor(ContextCompat.getColor(activity, preAnaliseItem.getValor() == 2 ? R.color.branco : R.color.amarelo_ixvetor_escuro));
        holder.btnNOK.setTextColor(ContextCompat.getColor(activity, preAnaliseItem.getValor() == 3 ? R.color.branco : R.color.vermelho));

        holder.btnNA.setTag(position);
        holder.btnOK.setTag(position);
        holder.btnIN.setTag(position);
        holder.btnNOK.setTag(position);
    }

    @Override
    public ItemPreAnaliseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_checklist_pre_analise, parent, false);
        // A DAO is fetched again for every holder created; on SQLException the error is only
        // logged and the holder is still returned.
        try {
            preAnaliseDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidentePreAnaliseItem.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return new ItemPreAnaliseViewHolder(view);
    }

    public List<AcidentePreAnaliseItem> getAcidentePreAnaliseItens() {
        return acidentePreAnaliseItens;
    }

    public void setAcidentePreAnaliseItens(List<AcidentePreAnaliseItem> acidentePreAnaliseItens) {
        this.acidentePreAnaliseItens = acidentePreAnaliseItens;
    }

    /**
     * Listeners are set once here; the item each click refers to is found by the tag set at bind
     * time.
     */
    class ItemPreAnaliseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvCodigoNr;
        TextView tvDescricao;
        TextView btnMostrarObservacao;
        ImageView ivLimparObs;

        LinearLayout llChecklistPreAnalise;

        ToggleButton btnNA;
        ToggleButton btnOK;
        ToggleButton btnIN;
        ToggleButton btnNOK;

        public ItemPreAnaliseViewHolder(View itemView) {
            super(itemView);
            tvCodigoNr = (TextView) itemView.findViewById(R.id.tvCodigoNr);
            tvDescricao = (TextView) itemView.findViewById(R.id.tvDescricao);
            llChecklistPreAnalise = (LinearLayout) itemView.findViewById(R.id.llChecklistPreAnalise);
            btnNA = (ToggleButton) itemView.findViewById(R.id.btnNA);
            btnOK = (ToggleButton) itemView.findViewById(R.id.btnOK);
            btnIN = (ToggleButton) itemView.findViewById(R.id.btnIN);
            btnNOK = (ToggleButton) itemView.findViewById(R.id.btnNOK);
            btnMostrarObservacao = (TextView) itemView.findViewById(R.id.btnMostrarObservacao);
            ivLimparObs = itemView.findViewById(R.id.ivLimparObs);

            btnNA.setOnClickListener(this);
            btnOK.setOnClickListener(this);
            btnIN.setOnClickListener(this);
            btnNOK.setOnClickListener(this);

            btnMostrarObservacao.setOnClickListener(this);
            tvCodigoNr.setOnClickListener(this);
            ivLimparObs.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                // The four toggles share one path; the value they set is decided from their text,
                // not their id.
                case R.id.btnNA:
                case R.id.btnOK:
                case R.id.btnIN:
                case R.id.btnNOK:
                    alterarConformidade(v);
                    break;
                case R.id.btnMostrarObservacao:
                    // The position is read now and kept for the dialog callback, so the confirm
                    // writes to the item that was tapped.
                    int posicao = (int) v.getTag();
                    final TextInputEditText input = new TextInputEditText(activity);
                    AcidentePreAnaliseItem preAnaliseItem = acidentePreAnaliseItens.get(posicao);
                    // Multi-line text with up to five visible lines, prefilled with the current
                    // observation.
                    input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    input.setSingleLine(false);
                    input.setMaxLines(5);
                    input.setText(preAnaliseItem.getObservacao());

                    TextInputLayout inputLayout = new TextInputLayout(activity);
                    inputLayout.addView(input, 0, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Padding is in pixels, indenting the field inside the dialog.
                    inputLayout.setPadding(20, 0, 20, 0);
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.observacao_pre_analise)
                            .setMessage("Digite a observação para o item " + preAnaliseItem.getChecklist().getIdNr())
                            .setView(inputLayout)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String novaObs = input.getText().toString();
                                        // Empty text is rejected with a toast rather than saved;
                                        // clearing goes through ivLimparObs instead.
                                        if (!Strings.isNullOrEmpty(novaObs)) {
                                            preAnaliseItem.setObservacao(novaObs);
                                            // The item gets a new version in milliseconds before
                                            // it is written, and the parent accident is bumped
                                            // afterwards, so a failure there leaves the item
                                            // already saved.
                                            preAnaliseItem.setVersao(System.currentTimeMillis());
                                            preAnaliseDao.update(preAnaliseItem);
                                            updateVersaoAcidenteTrabalho(preAnaliseItem);
                                            // Rebinding the row shows the new text and makes the
                                            // clear icon visible.
                                            notifyItemChanged(posicao);
                                        } else {
                                            Toast.makeText(activity.getApplicationContext(), "Observação não foi preenchida", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (SQLException e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancelar, null)
                            .show();
                    break;
                // Clearing needs no confirmation and writes at once; a failure is logged and
                // reported with a toast.
                case R.id.ivLimparObs:
                    try {
                        int posicaoLimparObs = (int) v.getTag();
                        AcidentePreAnaliseItem preAnaliseItemLimparObs = acidentePreAnaliseItens.get(posicaoLimparObs);
                        // An empty string counts as no observation on rebind, so the prompt
                        // returns and the icon is hidden.
                        preAnaliseItemLimparObs.setObservacao("");
                        preAnaliseItemLimparObs.setVersao(System.currentTimeMillis());
                        preAnaliseDao.update(preAnaliseItemLimparObs);
                        updateVersaoAcidenteTrabalho(preAnaliseItemLimparObs);
                        notifyItemChanged(posicaoLimparObs);
                    } catch (SQLException e) {
                        Crashlytics.logException(e);
                        Toast.makeText(activity.getApplicationContext(), "Ocorreu algum problema em limpar a observação", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }

        private void alterarConformidade(View v) {
            // The value comes from comparing the button's current text with the ok, in and nok
            // strings; e.g. text equal to R.string.in gives 2, while any other text, including the
            // NA button's, leaves 0.
            String conformidadeTexto = ((Button) v).getText().toString();
            int posicao = (int) v.getTag();
            int valor = 0;
            if (conformidadeTexto.equals(activity.getResources().getString(R.string.ok))) {
                valor = 1;
            } else if (conformidadeTexto.equals(activity.getResources().getString(R.string.in))) {
                valor = 2;
            } else if (conformidadeTexto.equals(activity.getResources().getString(R.string.nok))) {
                valor = 3;
            }
            AcidentePreAnaliseItem preAnaliseItem = acidentePreAnaliseItens.get(posicao);

            // The hint appears only when the item moves to OK from another value while it still
            // has an observation; the value is saved either way.
            if (valor == 1 && preAnaliseItem.getValor() != 1 && !Strings.isNullOrEmpty(preAnaliseItem.getObservacao())) {
                if (preAnaliseItem.getValor() != 1 && !Strings.isNullOrEmpty(preAnaliseItem.getObservacao())) {
                    Funcoes.mostrarMensagem(activity, "Este item agora está OK, talvez você queira remover a observação...");
                }
            }

            // Saves even when the value is unchanged, which still renews both version stamps.
            try {
                preAnaliseItem.setValor(valor);
                preAnaliseItem.setVersao(System.currentTimeMillis());
                preAnaliseDao.update(preAnaliseItem);
                updateVersaoAcidenteTrabalho(preAnaliseItem);
                notifyItemChanged(posicao);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                Funcoes.mostrarMensagem(activity, "Erro em atualizar a conformidade");
            }

        }

        /**
         * Loads the parent accident by id through its own DAO, sets its version to the current
         * time and marks it as not exported, so every item change also changes the accident's
         * state.
         */
        private void updateVersaoAcidenteTrabalho(AcidentePreAnaliseItem preAnaliseItem) throws SQLException {
            Dao<AcidenteTrabalho, UUID> acidenteTrabalhoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
            AcidenteTrabalho acidenteTrabalho = acidenteTrabalhoDao.queryForId(preAnaliseItem.getAcidenteTrabalho().getId());
            acidenteTrabalho.setVersao(System.currentTimeMillis());
            acidenteTrabalho.setExportado(false);
            acidenteTrabalhoDao.update(acidenteTrabalho);
        }
    }
}
