/*
 * Lists the items of a safety route inside a Fragment. Each row shows title, description, place,
 * type, creation and change times, a severity bar, an action count and a not-exported marker. Bind
 * writes the row position into the tags of the row, btnAcao and btnStatus. The view holder is the
 * click listener for all three and branches on the view id. btnAcao opens action selection through
 * AcaoController. btnStatus toggles the item's open state, saves it and rebinds the row. A row
 * click checks permission and opens CadastroRotaSegurancaItemActivity.
 */
package br.com.ixvetor.nr18.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.AcaoController;
import br.com.ixvetor.nr18.activity.CadastroRotaSegurancaItemActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RotaItemAdapter extends RecyclerView.Adapter<RotaItemAdapter.RotaSegurancaViewHolder> {

    /**
     * Held by reference and exposed through getRotaItens. The status click replaces entries in
     * this list directly.
     */
    private List<RotaSegurancaItem> rotaItens;
    private Fragment fragment;
    private LayoutInflater inflater;

    public RotaItemAdapter(Fragment fragment) {
        this.fragment = fragment;
        // The inflater is taken once from the fragment's context when the adapter is built.
        this.inflater = LayoutInflater.from(fragment.getContext());
    }

    @Override
    public int getItemCount() {
        if (rotaItens == null) rotaItens = new ArrayList<>();
        return rotaItens.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RotaSegurancaViewHolder holder, int position) {
        holder.llRotasSegurancaItem.setTag(position);
        holder.btnStatus.setTag(position);
        // Open items get the concluir label and closed items the reabrir label, so the button
        // always offers the opposite state.
        if (rotaItens.get(position).getAberto()) {
            holder.btnStatus.setText(R.string.concluir);
        } else {
            holder.btnStatus.setText(R.string.reabrir);
        }
        // A null or empty title hides the view with GONE, so the row collapses instead of leaving
        // a blank line.
        if (rotaItens.get(position).getTitulo() != null && !rotaItens.get(position).getTitulo().isEmpty()) {
            holder.tvTitulo.setText(rotaItens.get(position).getTitulo());
            holder.tvTitulo.setVisibility(View.VISIBLE);
        } else {
            holder.tvTitulo.setVisibility(View.GONE);
        }
        holder.tvDescricao.setText(rotaItens.get(position).getDescricao());
        holder.tvLocal.setText(rotaItens.get(position).getLocal());
        holder.tvTipo.setText(rotaItens.get(position).getTipo());
        holder.tvDataHoraCriacao.setText("Criado: " + DatePickerEditText.SDF_DATA_HORA_BR.format(rotaItens.get(position).getDataHoraApontamento()));
        // versao holds epoch milliseconds, since the status click sets it from
        // System.currentTimeMillis, so it formats as the last-change time.
        holder.tvDataHoraAlteracao.setText("Alterado: " + DatePickerEditText.SDF_DATA_HORA_BR.format(new Date(rotaItens.get(position).getVersao())));

        // Severity is the product of the three factors, so any factor of zero hides the bar.
        float severidade = rotaItens.get(position).getSeveridadeControle()
                * rotaItens.get(position).getSeveridadeImpacto()
                * rotaItens.get(position).getSeveridadeProbabilidade();

        if (severidade > 0f) {
            holder.llSeveridade.setVisibility(View.VISIBLE);

            // The product divided by 64 becomes the bar's layout weight. For example, 4*4*4 = 64
            // gives weight 1.0, and 2*2*4 = 16 gives 0.25.
            holder.ivSeveridade.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.MATCH_PARENT
                    , (severidade / 64)
            ));
        } else {
            holder.llSeveridade.setVisibility(View.GONE);
        }

        holder.btnAcao.setTag(position);
        // With no actions the label shows "+" as an invitation to add one; otherwise it shows the
        // action count.
        holder.btnAcao.setText(fragment.getResources().getString(R.string.acoes_variavel, rotaItens.get(position).getAcoes().isEmpty() ? "+" : rotaItens.get(position).getAcoes().size()));

        holder.ivNaoSincronizado.setVisibility(rotaItens.get(position).isExportado() ? View.GONE : View.VISIBLE);
    }

    @NonNull
    @Override
    public RotaSegurancaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rota_seguranca_item, parent, false);
        return new RotaSegurancaViewHolder(view);
    }

    public List<RotaSegurancaItem> getRotaItens() {
        return rotaItens;
    }

    public void setRotasSegurancaItem(List<RotaSegurancaItem> rotaItens) {
        this.rotaItens = rotaItens;
    }

    /**
     * This is an inner class, so its clicks read the adapter's current rotaItens and fragment, not
     * copies.
     */
    class RotaSegurancaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ConstraintLayout llRotasSegurancaItem;
        LinearLayout llSeveridade;
        ImageView ivSeveridade;
        TextView tvDataHoraCriacao;
        TextView tvDataHoraAlteracao;
        TextView tvTipo;
        TextView tvLocal;
        TextView tvTitulo;
        TextView tvDescricao;
        Button btnAcao;
        Button btnStatus;
        ImageView ivNaoSincronizado;

        public RotaSegurancaViewHolder(@NonNull View itemView) {
            super(itemView);
            llRotasSegurancaItem = (ConstraintLayout) itemView;
            // The row, btnAcao and btnStatus all share this listener. Each has its position tag
            // set in onBindViewHolder.
            llRotasSegurancaItem.setOnClickListener(this);
            llSeveridade = itemView.findViewById(R.id.llSeveridade);
            ivSeveridade = itemView.findViewById(R.id.ivSeveridade);
            tvDataHoraCriacao = itemView.findViewById(R.id.tvDataHoraCriacao);
            tvDataHoraAlteracao = itemView.findViewById(R.id.tvDataHoraAlteracao);
            tvTipo = itemView.findViewById(R.id.tvTipo);
            tvLocal = itemView.findViewById(R.id.tvLocal);
            tvTitulo = itemView.findViewById(R.id.tvTitulo);
            tvDescricao = itemView.findViewById(R.id.tvDescricao);

            btnAcao = itemView.findViewById(R.id.btnAcao);
            btnAcao.setOnClickListener(this);

            btnStatus = itemView.findViewById(R.id.btnStatus);
            btnStatus.setOnClickListener(this);

            ivNaoSincronizado = itemView.findViewById(R.id.ivNaoSincronizado);

        }

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            // A tag can be stale if the list shrank after the row was bound. For example, with 3
            // items left and tag 3, the user gets a message and nothing else happens.
            if (rotaItens.size() <= index) {
                Funcoes.mostrarMensagem(fragment.getActivity(), "Item não localizado. Tente novamente");
                return;
            }

            switch (v.getId()) {
                case R.id.btnAcao:

                    // The extra key tells AcaoController which parameter name carries the item id
                    // when it opens its screens.
                    new AcaoController(fragment.getActivity(), "parametro_id_rota_item").abrirSelecaoAcao(index, rotaItens.get(index).getAcoes(), rotaItens.get(index).getId());
                    break;

                case R.id.btnStatus:
                    // The item is reloaded from the database, and the reloaded object is the one
                    // toggled and saved.
                    RotaSegurancaItem rotaSegurancaItem = new RotaSegurancaItemDao().localizarPorId(rotaItens.get(index).getId());
                    rotaSegurancaItem.setAberto(!(rotaSegurancaItem.getAberto()));
                    // Clearing exportado marks the item for the next sync, which makes the marker
                    // visible. The new versao updates the "Alterado" time.
                    rotaSegurancaItem.setExportado(false);
                    rotaSegurancaItem.setVersao(System.currentTimeMillis());
                    new RotaSegurancaItemDao().salvar(rotaSegurancaItem);
                    // The saved object replaces the list entry, and notifyItemChanged rebinds only
                    // that row, so the button label flips.
                    getRotaItens().set(index, rotaSegurancaItem);
                    notifyItemChanged(index);
                    break;
                case R.id.llRotasSegurancaItem:

                    Usuario usuarioLogado = Moblean.getUsuarioLogado();

                    boolean has = usuarioLogado.verificarPermissaoComAlerta(fragment.getActivity(), Permissao.INSPECAO_VISUAL_ALTERAR);
                    if (!has) {
                        return;
                    }
                    // The project id is read from the host activity's intent and forwarded
                    // unchanged. The item id comes from the clicked entry.
                    UUID idProjeto = Funcoes.getValorUUID(fragment.getActivity().getIntent().getStringExtra("parametro_id_projeto"));
                    Intent intent = new Intent(fragment.getActivity().getApplicationContext(), CadastroRotaSegurancaItemActivity.class);
                    RotaSegurancaItem rotaSegurancaItemSelecionado = rotaItens.get(index);
                    intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(idProjeto));
                    intent.putExtra("parametro_id_rota_item", Funcoes.getStringUUID(rotaSegurancaItemSelecionado.getId()));
                    // Starting through the fragment keeps it as the caller, even though the intent
                    // was built with the application context.
                    fragment.startActivity(intent);
                    break;
            }

        }
    }
}
