/*
 * Shows a list of Ips records in a RecyclerView inside a Fragment and opens the edit screen when a
 * row is tapped. The fragment supplies the resources, the inflater context and the target for the
 * edit screen's result. Each row shows the sector initial and name, the date, the auditors, and an
 * icon while the record is not exported. A tap checks the logged user's permissions before
 * starting IpsCadastroActivity with the record id.
 */
package br.com.ixvetor.nr18.ips;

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
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class IpsAdapter extends
RecyclerView.Adapter<IpsAdapter.ViewHolder> {

    /**
     * Utilizado para formatar a data no padrão dia/mês/ano para exibição ao usuário.
     */
    private final static SimpleDateFormat DF_DATA_BR = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * Contexto pelo qual o Adapter está sendo utilizado.
     */
    private Fragment fragment;

    /**
     * This flag is only stored and returned here; neither binding nor clicks read it.
     */
    private boolean apenasDoUsuario;

    /**
     * Lista dos itens a serem exibidos em tela.
     */
    private List<Ips> itens;

    public IpsAdapter(Fragment fragment){
        this.fragment = fragment;
    }

    /**
     * A null list is replaced with an empty one, so an adapter without items reports zero rows
     * instead of failing.
     */
    @Override
    public int getItemCount() {
        if(itens == null){
            itens = new ArrayList<Ips>();
        }
        return itens.size();
    }

    public List<Ips> getItens() {
        return itens;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is stored in the tag because onClick reads it back to find the tapped item.
        holder.llItem.setTag(position);
        Ips item = itens.get(position);

        if(item.getSetor() != null) {
            Setor setor = item.getSetor();
            // The initial is the first character of the sector name, so that name must not be
            // empty or substring throws. Without a sector, the initial is S and the name comes
            // from R.string.sem_setor.
            holder.tvInicial.setText(setor.getNome().substring(0,1));
            holder.tvRota.setText(setor.getNomeCodigo());

        } else {
            holder.tvInicial.setText("S");
            holder.tvRota.setText(R.string.sem_setor);
        }

        // dataHora must be non-null for format; the dd/MM/yyyy pattern gives a two-digit day and
        // month and a four-digit year inside the data_variavel text.
        holder.tvData.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.data_variavel, DF_DATA_BR.format(item.getDataHora()))));
        // The second argument is empty when there is no companion and otherwise starts with " e ",
        // so principal P and companion C give "P e C". A missing principal gives an empty first
        // name.
        holder.tvAuditores.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.auditores_variavel,item.getUsuarioAuditorPrincipal() != null ? item.getUsuarioAuditorPrincipal().getNome() : "",
                item.getUsuarioAuditorAcompanhante() != null? " e "+item.getUsuarioAuditorAcompanhante().getNome():"")));
        // The icon is visible exactly while the record is not exported.
        holder.ivNaoSincronizado.setVisibility(item.isExportado()?View.GONE: View.VISIBLE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
        View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.ips_item, viewGroup, false);
        return new ViewHolder(v);
    }

    public boolean isApenasDoUsuario() {
        return apenasDoUsuario;
    }

    public void setApenasDoUsuario(boolean apenasDoUsuario) {
        this.apenasDoUsuario = apenasDoUsuario;
    }

    public void setItens(List<Ips> list) {
        this.itens = list;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout llItem;
        AppCompatTextView tvInicial;
        TextView tvRota, tvData, tvAuditores;
        ImageView ivNaoSincronizado;

        public ViewHolder(View view) {
            super(view);
            // The row's root view must be a LinearLayout with the id llItem, since onClick
            // switches on that id.
            llItem = (LinearLayout) view;
            llItem.setOnClickListener(this);
            tvInicial = view.findViewById(R.id.tvInicial);
            tvRota = view.findViewById(R.id.tvRota);
            tvData = view.findViewById(R.id.tvData);
            tvAuditores = view.findViewById(R.id.tvAuditores);
            ivNaoSincronizado = view.findViewById(R.id.ivNaoSincronizado);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.llItem:
                    int position = (Integer) v.getTag();
                    // Without IPS_ALTERAR the check shows its alert and the tap does nothing.
                    if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(),Permissao.IPS_ALTERAR)){
                        return;
                    }
                    UUID idUsuarioPrincipal = itens.get(position).getUsuarioAuditorPrincipal() != null? itens.get(position).getUsuarioAuditorPrincipal().getId() : null;
                    UUID idUsuarioAcompanhante = itens.get(position).getUsuarioAuditorAcompanhante() != null? itens.get(position).getUsuarioAuditorAcompanhante().getId() : null;
                    // Editing needs no extra permission only when the logged user is the principal
                    // or the companion auditor. A missing auditor yields a null id, which equals
                    // never matches, so in that case IPS_ALTERAR_OUTRO is required.
                    if(!Moblean.getUsuarioLogado().getId().equals(idUsuarioPrincipal) && !Moblean.getUsuarioLogado().getId().equals(idUsuarioAcompanhante) && !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(), Permissao.IPS_ALTERAR_OUTRO)){
                        return;
                    }

                    Intent i = new Intent(fragment.getActivity(), IpsCadastroActivity.class);
                    // The id is passed as a string extra, and the result comes back to the
                    // fragment under REQUEST_CODE_CADASTRO_IPS.
                    i.putExtra("id", Funcoes.getStringUUID(itens.get(position).getId()));
                    fragment.startActivityForResult(i, Preferencias.REQUEST_CODE_CADASTRO_IPS);
                    break;
            }
        }

    }
}
