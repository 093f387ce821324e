/*
 * Shows each worker as a row with its name, registration number and project occupation, a mark
 * when the record is not yet exported, and a checkbox when multi-selection is on. Every row sends
 * its click to the adapter's single onClick, which finds the worker through the position tag set
 * in onBindViewHolder. Under the picker activity a tap either toggles the id in the shared
 * selection set or returns the id and closes. Anywhere else it checks the change permission and
 * then opens the worker form. The list comes from setItens, and the picker appends later pages to
 * it in place through getItens.
 */
package br.com.ixvetor.nr18.trabalhador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Worker rows. Under TrabalhadorSearchableActivity a tap picks the worker (or toggles it in
 * multi-selection); anywhere else it opens the worker form.
 */
public class TrabalhadorAdapter extends RecyclerView.Adapter<TrabalhadorAdapter.ViewHolder> implements View.OnClickListener {

    private final Activity activity;
    /**
     * Held as given, without a copy, so callers that append to the list returned by getItens
     * change what is shown and must notify the adapter themselves.
     */
    private List<Trabalhador> itens;
    /**
     * Ids ticked in multi-selection. Null when the screen picks a single worker.
     */
    private Set<UUID> selecionados;

    public TrabalhadorAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // After the first count getItens() is never null.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe_selecao, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Trabalhador trabalhador = itens.get(position);

        // onClick finds the row through this tag, so it is set again on every bind.
        holder.llItem.setTag(position);

        holder.tvDescricao.setText(trabalhador.getNome());

        // Details are joined with " - ": a registration "123" plus an occupation gives "Matrícula:
        // 123 - <occupation>". An empty registration is skipped like a null one, and when neither
        // part is present the detail line is hidden.
        List<String> detalhes = new ArrayList<>();
        if (trabalhador.getMatricula() != null && !trabalhador.getMatricula().isEmpty()) {
            detalhes.add(String.format("Matrícula: %s", trabalhador.getMatricula()));
        }
        if (trabalhador.getOcupacaoProjeto() != null && trabalhador.getOcupacaoProjeto().getDescricao() != null) {
            detalhes.add(trabalhador.getOcupacaoProjeto().getDescricao());
        }
        holder.tvDetalhe.setVisibility(detalhes.isEmpty() ? View.GONE : View.VISIBLE);
        holder.tvDetalhe.setText(TextUtils.join(" - ", detalhes));

        // Workers changed on the device and not yet sent are marked.
        holder.imgNaoSincronizado.setVisibility(trabalhador.isExportado() ? View.GONE : View.VISIBLE);

        // Both the visibility and the tick are recomputed on every bind, so a recycled row never
        // keeps another worker's state.
        holder.ckSelecionar.setVisibility(selecionados != null ? View.VISIBLE : View.GONE);
        holder.ckSelecionar.setChecked(selecionados != null && selecionados.contains(trabalhador.getId()));
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position written at bind time, so it indexes the same itens list
        // that was bound.
        int posicao = (int) v.getTag();
        Trabalhador trabalhador = itens.get(posicao);

        if (activity instanceof TrabalhadorSearchableActivity) {
            if (selecionados != null) {
                // remove returns false when the id was absent, so this one call either unticks a
                // present id or adds a missing one. notifyItemChanged then rebinds the row so the
                // checkbox shows the new state.
                if (!selecionados.remove(trabalhador.getId())) {
                    selecionados.add(trabalhador.getId());
                }
                notifyItemChanged(posicao);
                return;
            }
            // The keyboard is hidden before finishing, because the picker's search field is
            // expanded and may hold focus.
            InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // The caller receives the chosen id under "idPesquisa".
            Intent data = new Intent();
            data.putExtra("idPesquisa", Funcoes.getStringUUID(trabalhador.getId()));
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            // When the user lacks TRABALHADOR_ALTERAR the tap does nothing further.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.TRABALHADOR_ALTERAR)) {
                return;
            }
            Intent intent = new Intent(activity, CadastroFuncionarioActivity.class);
            intent.putExtra("id_funcionario", Funcoes.getStringUUID(trabalhador.getId()));
            activity.startActivity(intent);
        }
    }

    /**
     * Returns the live list, which is never null once getItemCount has run.
     */
    public List<Trabalhador> getItens() {
        return itens;
    }

    public void setItens(List<Trabalhador> itens) {
        this.itens = itens;
    }

    /**
     * Turns multi-selection on; the adapter ticks and unticks ids in this same set.
     */
    public void setSelecionados(Set<UUID> selecionados) {
        this.selecionados = selecionados;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItem;
        CheckBox ckSelecionar;
        TextView tvDescricao;
        TextView tvDetalhe;
        ImageView imgNaoSincronizado;

        ViewHolder(View itemView) {
            super(itemView);
            llItem = (LinearLayout) itemView;
            // The row root is the clickable view and carries the position tag; all rows share this
            // adapter as their listener.
            llItem.setOnClickListener(TrabalhadorAdapter.this);
            ckSelecionar = itemView.findViewById(R.id.ckSelecionar);
            tvDescricao = itemView.findViewById(R.id.tvDescricao);
            tvDetalhe = itemView.findViewById(R.id.tvDetalhe);
            imgNaoSincronizado = itemView.findViewById(R.id.imgNaoSincronizado);
        }
    }
}
