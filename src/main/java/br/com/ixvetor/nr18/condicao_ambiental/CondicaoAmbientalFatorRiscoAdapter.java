/*
 * Fills a Fragment's RecyclerView with the risk-factor rows of one environmental condition. The
 * unit table is loaded once in the constructor so each bind can turn a unit code into a label.
 * Binding fills measurement, technique, group and EPC/EPI count texts, and tints an initial-letter
 * badge by the factor's group name. A tap on a row starts the editing activity for a result.
 * Callers hand over the rows through setCondicaoAmbientalFatoresRisco; until they do, getItemCount
 * treats the list as empty.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CondicaoAmbientalFatorRiscoAdapter extends RecyclerView.Adapter<CondicaoAmbientalFatorRiscoAdapter.CondicaoAmbientalFatorRiscoViewHolder>
        implements View.OnClickListener {
    /**
     * Host Fragment. It supplies the context, the resources and startActivityForResult, so the
     * result comes back to it.
     */
    private Fragment fragment;
    private List<CondicaoAmbientalFatorRisco> fatoresRisco;
    private List<UnidadeMedida> unidadesMedida;

    public CondicaoAmbientalFatorRiscoAdapter(Fragment fragment) {
        this.fragment = fragment;
        try {
            // Every UnidadeMedida row is read once. If the query fails, an empty list is used
            // instead, so units show as blank text and the adapter still builds.
            unidadesMedida = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), UnidadeMedida.class).queryForAll();
        } catch (SQLException ex) {
            unidadesMedida = new ArrayList<>();
            Crashlytics.logException(ex);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is replaced with an empty one, so the adapter reports zero rows. After this
        // call getCondicaoAmbientalFatoresRisco also returns a non-null list.
        if (fatoresRisco == null) {
            fatoresRisco = new ArrayList<>();
        }
        return fatoresRisco.size();
    }

    /**
     * Sends the risk factor id of every row, with 0 in each slot whose factor matches the tapped
     * row's, the tapped row included. Example: factor ids [5, 7, 5], tap position 0 → [0, 7, 0].
     * A row without a FatorRisco sends 0. The result comes back under request code 202.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llItem) {
            // The position stored as the tag in onBindViewHolder.
            int pos = (int) v.getTag();
            Intent intent = new Intent(fragment.getContext(), CadastroCondicaoAmbientalFatorRiscoActivity.class);
            long[] ids = new long[getItemCount()];
            for (int i = 0; i < getItemCount(); i++) {
                if (getCondicaoAmbientalFatoresRisco().get(i).getFatorRisco() == null) {
                    ids[i] = 0;
                } else if (getCondicaoAmbientalFatoresRisco().get(pos).getFatorRisco() != null
                        && getCondicaoAmbientalFatoresRisco().get(pos).getFatorRisco().getId().equals(getCondicaoAmbientalFatoresRisco().get(i).getFatorRisco().getId())) {
                    ids[i] = 0;
                } else {
                    ids[i] = getCondicaoAmbientalFatoresRisco().get(i).getFatorRisco().getId();
                }
            }
            intent.putExtra("parametro_ids_registros_selecionados", ids);
            // The tapped row's UUID is sent as a string so the activity can load that row.
            intent.putExtra("parametro_id_condicao_ambiental_fator_risco", Funcoes.getStringUUID(fatoresRisco.get(pos).getId()));
            fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_FATOR_RISCO);
        }
    }

    @Override
    public void onBindViewHolder(CondicaoAmbientalFatorRiscoViewHolder holder, int pos) {
        // The tag is set again on each bind, so a recycled view always carries the position it
        // currently shows.
        holder.llItem.setTag(pos);
        holder.llItem.setOnClickListener(this);
        CondicaoAmbientalFatorRisco condicaoAmbientalFatorRisco = fatoresRisco.get(pos);
        if (condicaoAmbientalFatorRisco.isQualitativo()) {
            holder.tvIntensidadeLt.setText(R.string.analise_qualitativa);
        } else {
            // A probe UnidadeMedida holds only the code, so indexOf finds a match through
            // UnidadeMedida.equals. With no match, the unit text is empty; for example, a code
            // absent from the loaded table renders the intensity and limit with no unit.
            UnidadeMedida unidadeMedida = new UnidadeMedida();
            unidadeMedida.setCodigo(condicaoAmbientalFatorRisco.getUnidadeMedida());
            holder.tvIntensidadeLt.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.intensidade_lt_variavel,
                    condicaoAmbientalFatorRisco.getIntensidadeConcentracao(),
                    unidadesMedida.indexOf(unidadeMedida) >= 0 ? unidadesMedida.get(unidadesMedida.indexOf(unidadeMedida)).getUnidade() : "",
                    condicaoAmbientalFatorRisco.getLimiteTolerancia())));
        }
        holder.tvTecnica.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.tecnica_variavel, condicaoAmbientalFatorRisco.getTecnicaMedicao())));
        holder.tvRisco.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.risco_variavel,
                condicaoAmbientalFatorRisco.getFatorRisco() != null ? condicaoAmbientalFatorRisco.getFatorRisco().getNomeGrupo() : "")));
        // size() on the lazy collections reads the join rows from the database on every bind. The
        // count also picks the plural form, so 1 and 2 can use different wording.
        holder.tvEpc.setText(Funcoes.fromHtml(fragment.getResources().getQuantityString(R.plurals.variavel_epc, condicaoAmbientalFatorRisco.getEpcs().size(),
                condicaoAmbientalFatorRisco.getEpcs().size())));
        holder.tvEpi.setText(Funcoes.fromHtml(fragment.getResources().getQuantityString(R.plurals.variavel_epi, condicaoAmbientalFatorRisco.getEpis().size(),
                condicaoAmbientalFatorRisco.getEpis().size())));

        // A row with no factor gets the badge letter "S", the no-factor text and the default green
        // tint.
        if (condicaoAmbientalFatorRisco.getFatorRisco() == null) {
            holder.tvInicial.setText("S");
            holder.tvFatorRisco.setText(R.string.sem_fator_de_risco);
            ViewCompat.setBackgroundTintList(holder.tvInicial, ContextCompat.getColorStateList(fragment.getContext(), R.color.verde_onsafety));
        } else {
            // The badge shows the first character of the factor's name.
            holder.tvInicial.setText(condicaoAmbientalFatorRisco.getFatorRisco().getNome().substring(0, 1));
            holder.tvFatorRisco.setText(String.format("%s - %s", condicaoAmbientalFatorRisco.getFatorRisco().getCodigo(), condicaoAmbientalFatorRisco.getFatorRisco().getNome()));
            // The group name is lowercased with Locale.ROOT and passed through removerAcentuacao
            // before the substring tests. The tests run in order and the first match wins, so a
            // group containing both "fisico" and "quimico" gets the physical colour.
            String tipoAgente = FuncoesString.removerAcentuacao(condicaoAmbientalFatorRisco.getFatorRisco().getNomeGrupo().toLowerCase(Locale.ROOT));
            int cor;
            if (tipoAgente.contains("fisico")) {
                cor = R.color.verde_onsafety_escuro;
            } else if (tipoAgente.contains("quimico")) {
                cor = R.color.vermelho_escuro;
            } else if (tipoAgente.contains("biologico")) {
                cor = R.color.marrom;
            } else if (tipoAgente.contains("ergonomico")) {
                cor = R.color.amarelo_ixvetor_escuro;
            } else if (tipoAgente.contains("mecanico") || tipoAgente.contains("acidente") || tipoAgente.contains("periculoso")
                    || tipoAgente.contains("penoso") || tipoAgente.contains("associacao")) {
                cor = R.color.azul_claro;
            } else if (tipoAgente.contains("ausencia")) {
                cor = R.color.verde_onsafety;
            } else {
                cor = R.color.verde_onsafety;
            }
            ViewCompat.setBackgroundTintList(holder.tvInicial, ContextCompat.getColorStateList(fragment.getContext(), cor));
        }
    }

    @Override
    public CondicaoAmbientalFatorRiscoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated against the parent for layout params, but not attached, because
        // RecyclerView attaches it itself.
        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.item_condicao_ambiental_fator_risco, parent, false);
        return new CondicaoAmbientalFatorRiscoViewHolder(view);
    }

    public List<CondicaoAmbientalFatorRisco> getCondicaoAmbientalFatoresRisco() {
        return fatoresRisco;
    }

    public void setCondicaoAmbientalFatoresRisco(List<CondicaoAmbientalFatorRisco> fatoresRisco) {
        this.fatoresRisco = fatoresRisco;
    }

    class CondicaoAmbientalFatorRiscoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItem;
        AppCompatTextView tvInicial;
        TextView tvFatorRisco, tvIntensidadeLt, tvTecnica, tvRisco, tvEpc, tvEpi;

        public CondicaoAmbientalFatorRiscoViewHolder(View itemView) {
            super(itemView);
            // The item layout's root is cast to LinearLayout, so it has to be one.
            llItem = (LinearLayout) itemView;
            tvInicial = itemView.findViewById(R.id.tvInicial);
            tvFatorRisco = itemView.findViewById(R.id.tvFatorRisco);
            tvIntensidadeLt = itemView.findViewById(R.id.tvIntensidadeLt);
            tvTecnica = itemView.findViewById(R.id.tvTecnica);
            tvRisco = itemView.findViewById(R.id.tvRisco);
            tvEpc = itemView.findViewById(R.id.tvEpc);
            tvEpi = itemView.findViewById(R.id.tvEpi);
        }
    }
}
