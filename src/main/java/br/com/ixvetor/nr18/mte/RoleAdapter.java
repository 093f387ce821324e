/*
 * Shows project occupations in the search screen's RecyclerView and returns the tapped one to the
 * caller. The activity supplies the list through setFuncoes and then calls notifyDataSetChanged.
 * Each bound row stores its position as the view tag and uses this adapter as its click listener.
 * A click reads the tag back, hides the keyboard and puts the chosen record's id into the result
 * under idsPesquisa as a one-element string array. It then finishes the SearchableRoleActivity
 * with RESULT_OK.
 */
package br.com.ixvetor.nr18.mte;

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
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.RoleViewHolder> implements View.OnClickListener {
        //region Variáveis

        private SearchableRoleActivity activity;
        /**
         * Set by the activity after each query. It is null until then, and getItemCount turns that
         * null into an empty list.
         */
        private List<OcupacaoProjeto> funcoes;

        //endregion

        //region Classes internas

        /**
         * Classe que recebe as views exibidas na tela
         */
        class RoleViewHolder extends RecyclerView.ViewHolder {

            /**
             * Views found in item_role. The row's root view itself serves as the clickable
             * element.
             */
            TextView tvRole, tvCbo;
            LinearLayout llRole;
            ImageView imgArrow;

            public RoleViewHolder(View itemView) {
                super(itemView);
                // The inflated root is cast directly, so item_role must have a LinearLayout as its
                // root.
                llRole = (LinearLayout) itemView;
                tvRole = (TextView) itemView.findViewById(R.id.tvRole);
                tvCbo = (TextView) itemView.findViewById(R.id.tvCbo);
                imgArrow = (ImageView) itemView.findViewById(R.id.imgArrow);
            }
        }
        //endregion

        //region Métodos padrão
        @Override
        public int getItemCount() {
            // Replaces a null list lazily, so size() works before the first search.
            if (funcoes == null) {
                funcoes = new ArrayList<>();
            }
            return funcoes.size();
        }
        //endregion

        //region Método de clique
        @Override
        public void onClick(View v) {
            // Only the id llRole is handled. The listener is set on the item root, so that root
            // must carry this id or clicks do nothing.
            switch (v.getId()) {
                case R.id.llRole:
                    ((InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    Intent data = new Intent();
                    // The tag is the position set in onBindViewHolder. For example, the third row
                    // has tag 2 and returns funcoes.get(2).
                    int i = Integer.parseInt(v.getTag().toString());
                    // The caller receives an array even though exactly one id is returned.
                    data.putExtra("idsPesquisa", new String[]{Funcoes.getStringUUID(funcoes.get(i).getId())});
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                    break;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RoleViewHolder holder, int position) {
            OcupacaoProjeto role = funcoes.get(position);

            // Each bind rewrites the tag, so a recycled view points to the position it currently
            // shows.
            holder.llRole.setTag(position);
            holder.llRole.setOnClickListener(this);

            holder.tvRole.setText(role.getDescricao());
            // A null code is passed as an empty string into the cbo_variable format.
            holder.tvCbo.setText(activity.getResources().getString(R.string.cbo_variable,
                    (role.getCodigo() != null && !role.getCodigo().isEmpty()) ? role.getCodigo() : ""));
            holder.imgArrow.setVisibility(View.VISIBLE);
        }

        @NonNull
        @Override
        public RoleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent but attachToRoot false applies item_role's layout params,
            // while RecyclerView attaches the view itself.
            View v = LayoutInflater.from(activity).inflate(R.layout.item_role, parent, false);
            return new RoleViewHolder(v);
        }

    public List<OcupacaoProjeto> getFuncoes() {
        return funcoes;
    }

    public void setFuncoes(List<OcupacaoProjeto> funcoes) {
        this.funcoes = funcoes;
    }

    //endregion

        //region Construtor

    /**
     * Construtor da classe com a variável "activity" referente a instância da classe "SearchableRoleActivity".
     * @param activity tela de pesquisa que recebe a função selecionada
     */
    public RoleAdapter(SearchableRoleActivity activity) {
        this.activity = activity;
    }
        //endregion

    }
