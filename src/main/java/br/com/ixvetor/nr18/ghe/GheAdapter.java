/*
 * RecyclerView adapter that lists GHE names for a picker screen and acts as its own click
 * listener. Each row and its edit icon carry their position in the view tag. Tapping a row returns
 * the GHE's UUID string as idPesquisa with RESULT_OK and finishes the activity. Tapping edit opens
 * RegisterGheActivity for a result, but only if the logged-in user passes the GHE_ALTERAR check.
 */
package br.com.ixvetor.nr18.ghe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class GheAdapter extends RecyclerView.Adapter<GheAdapter.GheViewHolder> implements View.OnClickListener {
    private List<Ghe> ghes;
    private Activity activity;

    public GheAdapter(Activity ghesActivity) {
        activity = ghesActivity;
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one, so a list never set shows no rows.
        if (ghes == null) {
            ghes = new ArrayList<>();
        }
        return ghes.size();
    }


    @Override
    public void onClick(View v) {
        // The row root must carry the rlLista id for a row tap to return a result.
        if (v.getId() == R.id.rlLista) {
            InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the activity is closed.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            Intent data = new Intent();
            // The position was stored as an Integer in onBindViewHolder, so it is read back
            // through toString.
            int position = Integer.parseInt(v.getTag().toString());
            data.putExtra("idPesquisa", Funcoes.getStringUUID(ghes.get(position).getId()));

            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();

        } else if (v.getId() == R.id.imgEditar) {
            // If the check returns false, the click does nothing.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.GHE_ALTERAR)) {
                return;
            }
            int position = Integer.parseInt(v.getTag().toString());
            Ghe ghe = ghes.get(position);
            Intent i = new Intent(activity, RegisterGheActivity.class);
            // Passes the current intent's action on to the edit screen.
            i.setAction(activity.getIntent().getAction());
            i.putExtra("id_ghe", Funcoes.getStringUUID(ghe.getId()));
            activity.startActivityForResult(i, Preferencias.REQUEST_CODE_CADASTRO_GHE);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull GheViewHolder holder, int position) {
        Ghe ghe = ghes.get(position);
        holder.rlList.setTag(position);
        holder.rlList.setOnClickListener(this);
        holder.tvDescription.setText(ghe.getNome());
        // Each row shows only the name; the detail line is hidden and the edit icon is always
        // shown.
        holder.tvDetails.setVisibility(View.GONE);
        holder.imgEdit.setOnClickListener(this);
        holder.imgEdit.setTag(position);
        holder.imgEdit.setVisibility(View.VISIBLE);
    }

    @NonNull
    @Override
    public GheViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe_editar, parent, false);
        return new GheViewHolder(view);
    }

    /**
     * Does not notify the adapter; the caller must refresh it.
     */
    public void setGhes(List<Ghe> ghes) {
        this.ghes = ghes;
    }

    class GheViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rlList;
        TextView tvDescription;
        TextView tvDetails;
        ImageView imgEdit;

        public GheViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated root is cast to LinearLayout and used as the clickable row.
            rlList = (LinearLayout) itemView;
            tvDescription = itemView.findViewById(R.id.tvDescricao);
            tvDetails = itemView.findViewById(R.id.tvDetalhe);
            imgEdit = itemView.findViewById(R.id.imgEditar);
        }
    }
}
