/*
 * Shows the work-accident records held in memory as a RecyclerView list, one row per record with
 * the worker's initial and name, accident date, last-change time, causing agent, injured body
 * part, an accident or near-miss label and an icon for records not yet exported. The adapter is
 * the click listener for every row: onBindViewHolder stores the row's position as the view tag,
 * and onClick reads it back to pick the record, checks permissions and opens the edit screen for a
 * result through the hosting fragment. setAcidentesTrabalho only swaps the list reference and
 * starts no refresh.
 */
package br.com.ixvetor.nr18.cat;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.permissao.PermissaoService;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AcidenteTrabalhoAdapter extends RecyclerView.Adapter<AcidenteTrabalhoAdapter.AcidenteTrabalhoViewHolder> implements View.OnClickListener {

    /**
     * Supplies the activity context, the resources and startActivityForResult, so the edit
     * screen's result goes back to this fragment.
     */
    private final Fragment fragment;
    /**
     * Stays null until setAcidentesTrabalho is called; getItemCount turns null into an empty list,
     * so a missing list shows zero rows.
     */
    private List<AcidenteTrabalho> acidentesTrabalho;
    /**
     * Two-digit year with 24-hour time; the dash placeholders used for missing dates follow the
     * same layout, "--/--/-- --:--".
     */
    private DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);

    public AcidenteTrabalhoAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // Lazily replaces a null list so the count is 0 and the RecyclerView binds nothing.
        if (acidentesTrabalho == null) {
            acidentesTrabalho = new ArrayList<>();
        }
        return acidentesTrabalho.size();
    }

    @Override
    public void onClick(View v) {
        // Only the row root gets this listener, and that root must have the id llItem for the
        // click to do anything.
        if (v.getId() == R.id.llItem) {
            // The user needs at least one of the two edit permissions; otherwise the click returns
            // without opening anything.
            if (!PermissaoService.userHasAnyWithAlert(fragment.getActivity(), Permissao.ACIDENTE_ALTERAR, Permissao.INVESTIGACAO_ACIDENTE_ALTERAR)) {
                return;
            }
            Intent intent = new Intent(fragment.getActivity(), CadastroAcidenteTrabalhoActivity.class);
            // The tag is the position written at bind time, unboxed from Integer.
            int position = (Integer) v.getTag();
            AcidenteTrabalho acidente = acidentesTrabalho.get(position);
            intent.putExtra("parametro_id_acidente_trabalho", Funcoes.getStringUUID(acidente.getId()));
            // The attestation id is added as an extra only when the record has an attestation;
            // otherwise only the accident id is sent.
            if (acidente.getAtestado() != null) {
                intent.putExtra("parametro_id_acidente_trabalho_atestado", Funcoes.getStringUUID(acidente.getAtestado().getId()));
            }
            // The request code lets the fragment recognise this screen's result among others.
            fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_ACIDENTE);
        }
    }

    @Override
    public void onBindViewHolder(AcidenteTrabalhoViewHolder holder, int position) {
        // Tag and listener are set again on each bind because holders are recycled across
        // positions.
        holder.llItem.setTag(position);
        holder.llItem.setOnClickListener(this);
        // The initial is the first character of the worker's name; with no worker it shows "D",
        // matching "Desconhecido" on the next line.
        holder.tvInicial.setText(acidentesTrabalho.get(position).getTrabalhador() != null ? acidentesTrabalho.get(position).getTrabalhador().getNome().substring(0, 1) : "D");
        holder.tvTrabalhador.setText(acidentesTrabalho.get(position).getTrabalhador() != null ? acidentesTrabalho.get(position).getTrabalhador().getNome() : "Desconhecido");
        holder.tvData.setText(fragment.getResources().getString(R.string.data_variavel, acidentesTrabalho.get(position).getDataHoraAcidente() != null ? df.format(acidentesTrabalho.get(position).getDataHoraAcidente()) : "--/--/-- --:--"));
        // DateFormat.format(Object) accepts either a Date or a Number of epoch milliseconds, so
        // versao formats either way; the export worker sets it to System.currentTimeMillis() after
        // a successful upload.
        holder.tvAlteradoEm.setText(fragment.getResources().getString(R.string.alterado_em_variavel, acidentesTrabalho.get(position).getVersao() != null ? df.format(acidentesTrabalho.get(position).getVersao()) : "--/--/-- --:--"));
        // These two resource strings go through Funcoes.fromHtml, so their text may carry markup.
        holder.tvAgenteCausador.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.agente_causador_variavel, acidentesTrabalho.get(position).getAgenteCausador() != null ? acidentesTrabalho.get(position).getAgenteCausador().getDescricao() : "Desconhecido")));
        holder.tvParteCorpo.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.parte_atingida_variavel, acidentesTrabalho.get(position).getParteCorpo() != null ? acidentesTrabalho.get(position).getParteCorpo().getDescricao() : "Desconhecida")));
        holder.tvAcidente.setText(acidentesTrabalho.get(position).getAcidente() ? fragment.getResources().getString(R.string.acidente) : fragment.getResources().getString(R.string.quase_acidente));
        // The icon stays visible until the export worker marks the record exported.
        holder.ivNaoSincronizado.setVisibility(acidentesTrabalho.get(position).isExportado() ? View.GONE : View.VISIBLE);
    }

    @Override
    public AcidenteTrabalhoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent but not attached to it; the RecyclerView attaches the view
        // itself, and the parent supplies the layout params.
        View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_acidente_trabalho, viewGroup, false);
        return new AcidenteTrabalhoViewHolder(itemView);
    }

    public void setAcidentesTrabalho(List<AcidenteTrabalho> acidentesTrabalho) {
        this.acidentesTrabalho = acidentesTrabalho;
    }

    /**
     * Looks up each row's child views once, so binding reuses them without further lookups.
     */
    class AcidenteTrabalhoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItem;
        AppCompatTextView tvInicial;
        TextView tvTrabalhador;
        TextView tvData;
        TextView tvAlteradoEm;
        TextView tvAgenteCausador;
        TextView tvParteCorpo;
        ImageView ivNaoSincronizado;
        TextView tvAcidente;

        public AcidenteTrabalhoViewHolder(View itemView) {
            super(itemView);
            // The item layout's root must be a LinearLayout, or this cast throws.
            llItem = (LinearLayout) itemView;
            tvInicial = itemView.findViewById(R.id.tvInicial);
            tvTrabalhador = itemView.findViewById(R.id.tvTrabalhador);
            tvData = itemView.findViewById(R.id.tvData);
            tvAlteradoEm = itemView.findViewById(R.id.tvAlteradoEm);
            tvAgenteCausador = itemView.findViewById(R.id.tvAgenteCausador);
            tvParteCorpo = itemView.findViewById(R.id.tvParteCorpo);
            ivNaoSincronizado = itemView.findViewById(R.id.ivNaoSincronizado);
            tvAcidente = itemView.findViewById(R.id.tvAcidente);
        }
    }
}
