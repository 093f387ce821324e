/*
 * Shows safety routes as RecyclerView rows with observation, executor, encarregado, start date and
 * a not-yet-exported marker. setRotasSeguranca supplies the list. onBindViewHolder fills each row
 * and reads executor and encarregado names from the database through ORMLite DAOs when the route
 * does not already carry them. Each bind stores the row's position as the row view's tag. The
 * adapter's own onClick reads that tag, checks the logged-in user's permission and opens
 * CadastroRotaSegurancaActivity with the route and project ids.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.RotaSeguranca;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The adapter itself is the click listener shared by every row, so the clicked item is found only
 * through the position tag written at bind time.
 */
public class RotaAdapter extends RecyclerView.Adapter<RotaAdapter.RotaViewHolder> implements View.OnClickListener {

    /**
     * Holds the caller's list by reference. The setter does not call any notify method, so the
     * view changes only after a notify call is made.
     */
    List<RotaSeguranca> rotas;
    private Activity activity;

    public RotaAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Turns a null list into an empty one, so the count is 0 before any list is set. Bind and
        // click then only run against a non-null list.
        if (rotas == null) rotas = new ArrayList<>();
        return rotas.size();
    }

    @Override
    public void onClick(View v) {
        Usuario usuarioLogado = Moblean.getUsuarioLogado();

        boolean has = usuarioLogado.verificarPermissaoComAlerta(activity, Permissao.INSPECAO_VISUAL_ALTERAR);

        // Without the INSPECAO_VISUAL_ALTERAR permission the click ends here and no screen is
        // opened.
        if (!has) {
            return;
        }

        Intent intent = new Intent(activity, CadastroRotaSegurancaActivity.class);
        // The tag is the adapter position saved by onBindViewHolder, and it indexes straight into
        // rotas.
        int index = (Integer) v.getTag();
        RotaSeguranca rota = rotas.get(index);
        // Ids travel as strings under these extra keys, which the opened activity must read.
        intent.putExtra("parametro_id_rota", Funcoes.getStringUUID(rota.getId()));
        intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(rota.getIdProjeto()));
        activity.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(@NonNull RotaViewHolder holder, int position) {
        // The tag and listener are set again on each bind because recycled holders may carry
        // another row's position.
        holder.llRotasSeguranca.setTag(position);
        holder.llRotasSeguranca.setOnClickListener(this);
        if (rotas.get(position).getObservacao() != null) {
            holder.tvObservacao.setText(activity.getResources().getString(R.string.rota_observacao, rotas.get(position).getObservacao()));
        } else {
            holder.tvObservacao.setText("");
        }
        // The executor name is chosen in order: the attached Usuario object, then a database
        // lookup by getIdUsuarioResponsavel, then a fixed "not in base" text when neither exists.
        if (rotas.get(position).getUsuarioResponsavel() != null) {
            holder.tvExecutor.setText(activity.getResources().getString(R.string.label_executor_com_variavel, rotas.get(position).getUsuarioResponsavel().getNome()));
        } else if (rotas.get(position).getIdUsuarioResponsavel() != null) {
            try {
                // A new DAO is created and queried on every bind, inside the bind call itself.
                Dao<Usuario, UUID> usuarioDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class);
                Usuario usuario = usuarioDao.queryForId(rotas.get(position).getIdUsuarioResponsavel());
                if (usuario == null) {
                    holder.tvExecutor.setText(activity.getResources().getString(R.string.label_executor_nao_importado));
                    // An id with no matching Usuario row gets a "not imported" label plus a short
                    // toast.
                    Toast.makeText(activity, "Executor não encontrado, favor atualizar os projetos", Toast.LENGTH_SHORT).show();
                }else{
                    holder.tvExecutor.setText(activity.getResources().getString(R.string.label_executor_com_variavel, usuario.getNome()));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }else {
            holder.tvExecutor.setText(R.string.executor_nao_consta_base);
        }

        // A non-null encarregado id is resolved by DAO; an id with no row falls back to
        // encarregado_nao_consta_base.
        if(rotas.get(position).getIdEncarregado() != null){
            try {
                Dao<Encarregado, UUID> encarregadoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class);
                Encarregado encarregado = encarregadoDao.queryForId(rotas.get(position).getIdEncarregado());
                if (encarregado != null) {
                    holder.tvEncarregado.setText(activity.getResources().getString(R.string.label_encarregado_com_variavel, encarregado.getNome()));
                }else {
                    holder.tvEncarregado.setText(R.string.encarregado_nao_consta_base);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // This is the complement of the check above, so every bound row gets some encarregado
        // text.
        if(rotas.get(position).getIdEncarregado() == null){
            holder.tvEncarregado.setText(R.string.responsible_not_selected);
        }
        holder.tvDataRota.setText(activity.getResources().getString(R.string.label_data_observacao_com_variavel, DatePickerEditText.SDF_DATA_HORA_BR.format(rotas.get(position).getDataInicio())));
        // INVISIBLE keeps the icon's space, so exported and unexported rows keep the same layout.
        holder.ivNaoSincronizado.setVisibility(rotas.get(position).isExportado() ? View.INVISIBLE : View.VISIBLE);
    }

    @NonNull
    @Override
    public RotaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_observacoes_assinatura, parent, false);
        return new RotaViewHolder(view);
    }

    public void setRotasSeguranca(List<RotaSeguranca> rotas) {
        this.rotas = rotas;
    }

    class RotaViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout llRotasSeguranca;
        TextView tvDataRota;
        TextView tvEncarregado;
        TextView tvExecutor;
        TextView tvObservacao;
        ImageView ivNaoSincronizado;

        public RotaViewHolder(@NonNull View itemView) {
            super(itemView);
            // The item layout's root must be a ConstraintLayout, or this cast throws.
            llRotasSeguranca = (ConstraintLayout) itemView;
            tvDataRota = itemView.findViewById(R.id.tvdataRota);
            tvEncarregado = itemView.findViewById(R.id.tvEncarregado);
            tvExecutor = itemView.findViewById(R.id.tvExecutor);
            tvObservacao = itemView.findViewById(R.id.tvObservacao);
            ivNaoSincronizado = itemView.findViewById(R.id.ivNaoSincronizado);
        }
    }
}
