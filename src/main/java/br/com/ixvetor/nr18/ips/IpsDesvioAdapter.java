/*
 * Shows the deviations (IpsDesvio) in a RecyclerView and runs the actions on each row.
 * onBindViewHolder fills a row, loading counters and linked actions on the way, and stores the row
 * position as a tag on the row and on its menu icon. The ViewHolder's click handler reads that tag
 * back to find the item. A row tap or the Alterar entry opens the edit screen for result; the
 * popup can also duplicate, delete after confirmation, or open action selection. Duplicate and
 * delete write through ORMLite first, then update the shared itens list and notify the adapter.
 */
package br.com.ixvetor.nr18.ips;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.AcaoController;
import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class IpsDesvioAdapter extends RecyclerView.Adapter<IpsDesvioAdapter.ViewHolder> {

    /**
     * Backing list shared with the caller through getItens/setItens; it stays null until setItens
     * runs, and getItemCount swaps null for an empty list.
     */
    private List<IpsDesvio> itens;
    private Activity activity;

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout llItem;
        private TextView tvDesvio, tvCategoria, tvEfetivos, tvAcoes;
        private ImageView ivMenuMais;

        public ViewHolder(View itemView) {
            super(itemView);

            // The inflated root itself is the clickable row, so the layout root must be a
            // LinearLayout; onClick tells it apart from the menu icon by comparing its id with
            // R.id.llItem.
            llItem = (LinearLayout) itemView;
            llItem.setOnClickListener(this);

            tvDesvio = itemView.findViewById(R.id.tvDesvio);
            tvCategoria = itemView.findViewById(R.id.tvCategoria);
            tvEfetivos = itemView.findViewById(R.id.tvEfetivos);
            tvAcoes = itemView.findViewById(R.id.tvAcoes);
            ivMenuMais = itemView.findViewById(R.id.ivMenuMais);
            ivMenuMais.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.llItem) {
                // The tag holds the position written by onBindViewHolder, so it is only as current
                // as this row's last bind.
                int position = (int) view.getTag();
                editar(itens.get(position));

            } else if (view.getId() == R.id.ivMenuMais) {

                int position = (int) view.getTag();

                // The popup is anchored to the icon, and every menu action below uses the position
                // read at the moment of the tap.
                PopupMenu popup = new PopupMenu(activity, view);
                popup.inflate(R.menu.ips_desvio_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_alterar:
                                editar(itens.get(position));
                                break;
                            case R.id.menu_duplicar:
                                duplicar(position);
                                break;
                            case R.id.menu_excluir:
                                solicitarExcluir(position);
                                break;
                            case R.id.menu_acao:
                                AcaoController acaoController = new AcaoController(activity, "parametro_id_ips_desvio");
                                acaoController.abrirSelecaoAcao(position, itens.get(position).getAcoes(), itens.get(position).getId());
                                break;
                        }
                        // Returning false means this listener does not consume the click; each
                        // branch has already done its work.
                        return false;
                    }
                });
                popup.show();
            }
        }
    }

    /**
     * Copies the deviation at position into a new record with a fresh UUID and the current time,
     * prefixing the text, so "Queda" becomes "Cópia de Queda". Severity, category, effective count
     * and apontamento are carried over; each third-party link is rebuilt with its own new id and
     * pointed at the copy.
     */
    private void duplicar(int position){

        try {
            IpsDesvio desvioBase = itens.get(position);

            IpsDesvio desvio = new IpsDesvio();
            desvio.setId(UuidGenerator.getInstance().generate());
            desvio.setIpsApontamento(desvioBase.getIpsApontamento());
            desvio.setDataHoraApontamento(new Date());
            desvio.setDesvio(String.format("Cópia de %s", desvioBase.getDesvio()));
            desvio.setSeveridade(desvioBase.getSeveridade());
            desvio.setCategoria(desvioBase.getCategoria());
            desvio.setQtdeEfetivosEnvolvidos(desvioBase.getQtdeEfetivosEnvolvidos());

            List<IpsDesvioTerceiro> terceiros = new ArrayList<>();
            for (IpsDesvioTerceiro terceiroBase : desvioBase.getTerceiros()) {
                IpsDesvioTerceiro terceiro = new IpsDesvioTerceiro();
                terceiro.setId(UuidGenerator.getInstance().generate());
                terceiro.setIpsDesvio(desvio);
                terceiro.setTerceiro(terceiroBase.getTerceiro());
                terceiro.setQtdeTerceirosEnvolvidos(terceiroBase.getQtdeTerceirosEnvolvidos());
                terceiros.add(terceiro);
            }
            desvio.set_terceiros(terceiros);

            Dao<IpsDesvio, UUID> daoDesvio = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
            // Only the copied deviation is passed to the DAO, with the copied third-party list
            // attached in memory beforehand. On success it is appended at the end, which is why
            // the inserted index is size minus one.
            daoDesvio.createOrUpdate(desvio);

            itens.add(desvio);
            notifyItemInserted(itens.size() - 1);

        } catch (SQLException e) {
            // A failed write leaves the list untouched, so the rows still match the database.
            Funcoes.mostrarMensagem(activity, "Falha ao duplicar desvio");
            Crashlytics.logException(e);
        }
    }

    /**
     * Deletes from the database before removing from the list. The full refresh rebinds every row,
     * which rewrites the position tags of later rows: removing position 1 of 3 turns the old
     * position 2 into 1.
     */
    private void excluir(int position){

        try {
            Dao<IpsDesvio, UUID> daoDesvio = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
            daoDesvio.delete(itens.get(position));

            itens.remove(position);
            notifyDataSetChanged();

        } catch (SQLException e) {
            Funcoes.mostrarMensagem(activity, "Falha ao excluir desvio");
            Crashlytics.logException(e);
        }
    }

    /**
     * Deletion only runs if the user confirms; the position is the one captured when the menu was
     * opened.
     */
    private void solicitarExcluir(int position) {
      new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.confirmacao_exclusao).setMessage("Tem certeza que deseja excluir este registro?")
                .setPositiveButton(R.string.sim, (arg0, arg1) -> excluir(position))
                .setNegativeButton(R.string.nao, null).show();
    }

    public IpsDesvioAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Passes the deviation id as a string extra; the result returns to the hosting activity under
     * REQUEST_CODE_CADASTRO_DESVIO.
     */
    public void editar(IpsDesvio item) {
        Intent intent = new Intent(activity, IpsDesvioCadastroActivity.class);
        intent.putExtra("id", Funcoes.getStringUUID(item.getId()));
        activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_DESVIO);
    }

    @Override
    public int getItemCount() {
        // Creating the empty list here lets the RecyclerView query the adapter before setItens and
        // see zero rows instead of failing.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        IpsDesvio item = itens.get(position);
        // The item returned by carregarContadores is the one displayed, including the resumo that
        // supplies the third-party count below.
        item = new IpsService().carregarContadores(item);

        holder.tvDesvio.setText(item.getDesvio());

        String descricaoSeveridade = item.getSeveridade() != null ? item.getSeveridade().toString() : "";
        String categoria = item.getCategoria() != null ? item.getCategoria().getDescricao() : "Sem categoria";
        // Builds, for example, "Altura (3.0)". With no category it reads "Sem categoria", and with
        // no severity the parentheses are empty.
        holder.tvCategoria.setText(String.format("%s (%s)", categoria, descricaoSeveridade));
        holder.tvEfetivos.setText(Funcoes.fromHtml(activity.getResources().getString(R.string.desvios_efetivos_terceiros_variavel,
                item.getQtdeEfetivosEnvolvidos().toString(),
                item.getResumo().getQtdeTerceirosDesvios().toString())));

        // Actions are fetched from AcaoService only while the item has none loaded; the count
        // shown falls back to "0" if the list is still null.
        if (item.getAcoes() == null){
            item.setAcoes(new AcaoService().listarPorOrigem(item.getId()));
        }
        holder.tvAcoes.setText(Funcoes.fromHtml(activity.getResources().getString(R.string.desvio_acoes_variavel,
                item.getAcoes() != null ? String.valueOf(item.getAcoes().size()) : "0")));

        // Both tags are rewritten on every bind because ViewHolders are recycled across positions,
        // and onClick depends on them.
        holder.llItem.setTag(position);
        holder.ivMenuMais.setTag(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.ips_desvio_item, parent, false);
        return new ViewHolder(view);
    }

    public List<IpsDesvio> getItens() {
        return itens;
    }

    public void setItens(List<IpsDesvio> itens) {
        this.itens = itens;
    }
}
