/*
 * Shows project occupations in a RecyclerView and handles two actions per row. Tapping the row
 * selects it and returns it to the calling activity, and the edit icon opens
 * CadastroOcupacaoProjetoActivity. A row from another project shows a "copy from" label naming
 * that project. Selecting or editing such a row first saves a copy in the currently selected
 * project, and asks the user to confirm when that project already holds an occupation with the
 * same code. Clicks find their row through the position stored as the view's tag, and the list
 * comes from setOcupacoesProjeto.
 */
package br.com.ixvetor.nr18.cbo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class OcupacaoProjetoAdapter extends RecyclerView.Adapter<OcupacaoProjetoAdapter.OcupacaoProjetoViewHolder> implements View.OnClickListener {

    private Activity activity;
    /**
     * Supplied by setOcupacoesProjeto; getItemCount replaces null with an empty list, and binding
     * and clicks read from this list afterwards.
     */
    private List<OcupacaoProjeto> ocupacoesProjeto;

    public OcupacaoProjetoAdapter(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Requires the change permission. A record of the selected project opens the edit screen for
     * its id. A record from another project is copied first, and the copy is edited by calling
     * this method again.
     */
    private void editarItem(final OcupacaoProjeto ocupacaoProjeto) {
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.TRABALHADOR_OCUPACAO_ALTERAR)) {
            return;
        }

        if (ocupacaoProjeto.getIdProjeto().equals(Moblean.getIdProjetoSelecionado())) {
            final Intent intent;
            intent = new Intent(activity, CadastroOcupacaoProjetoActivity.class);
            intent.putExtra("query", activity.getIntent().getStringExtra("query"));
            intent.putExtra("idCadastro", Funcoes.getStringUUID(ocupacaoProjeto.getId()));
            activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_OCUPACAO_PROJETO);
        } else {
            // Looks for an occupation with the same code already in the selected project, so the
            // user is asked before a second one is created.
            OcupacaoProjeto ocupacaoProjetoDestino = new OcupacaoProjetoDao().localizarPorCodigoEProjeto(ocupacaoProjeto.getCodigo(), Moblean.getIdProjetoSelecionado());
            if (ocupacaoProjetoDestino == null) {
                OcupacaoProjeto ocupacaoProjetoCopia = fazerCopia(ocupacaoProjeto);
                // The copy carries the selected project id, so the recursive call takes the first
                // branch and opens the editor.
                editarItem(ocupacaoProjetoCopia);
            } else {
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.confirmacao_duplicacao)
                        .setMessage(R.string.alerta_duplicar_ocupacao_projeto)
                        .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                OcupacaoProjeto ocupacaoProjetoCopia = fazerCopia(ocupacaoProjeto);
                                editarItem(ocupacaoProjetoCopia);
                            }
                        })
                        .setNegativeButton(R.string.nao, null)
                        .show();
            }
        }

    }

    /**
     * Builds a new record in the selected project with the source's code, description and profile,
     * stamps its version with the current time and saves it. The copy is therefore already stored
     * when it is edited or selected.
     */
    private OcupacaoProjeto fazerCopia(final OcupacaoProjeto ocupacaoProjeto) {
        OcupacaoProjeto ocupacaoProjetoCopia = new OcupacaoProjeto();
        ocupacaoProjetoCopia.setIdProjeto(Moblean.getIdProjetoSelecionado());
        ocupacaoProjetoCopia.setCodigo(ocupacaoProjeto.getCodigo());
        ocupacaoProjetoCopia.setPerfilOcupacional(ocupacaoProjeto.getPerfilOcupacional());
        ocupacaoProjetoCopia.setDescricao(ocupacaoProjeto.getDescricao());
        ocupacaoProjetoCopia.setVersao(System.currentTimeMillis());
        new OcupacaoProjetoDao().salvar(ocupacaoProjetoCopia);
        return ocupacaoProjetoCopia;
    }

    /**
     * Ends the hosting activity with RESULT_OK and the record id as a UUID string under
     * "idPesquisa". A record from another project goes through the same copy-and-confirm path as
     * editarItem, but with no permission check.
     */
    private void selecionarItem(final OcupacaoProjeto ocupacaoProjeto) {
        if (ocupacaoProjeto.getIdProjeto().equals(Moblean.getIdProjetoSelecionado())) {
            final Intent intent = new Intent();
            intent.putExtra("idPesquisa", Funcoes.getStringUUID(ocupacaoProjeto.getId()));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            OcupacaoProjeto ocupacaoProjetoDestino = new OcupacaoProjetoDao().localizarPorCodigoEProjeto(ocupacaoProjeto.getCodigo(), Moblean.getIdProjetoSelecionado());
            if (ocupacaoProjetoDestino == null) {
                OcupacaoProjeto ocupacaoProjetoCopia = fazerCopia(ocupacaoProjeto);
                selecionarItem(ocupacaoProjetoCopia);
            } else {
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.confirmacao_duplicacao)
                        .setMessage(R.string.alerta_duplicar_ocupacao_projeto)
                        .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                OcupacaoProjeto ocupacaoProjetoCopia = fazerCopia(ocupacaoProjeto);
                                selecionarItem(ocupacaoProjetoCopia);
                            }
                        })
                        .setNegativeButton(R.string.nao, null)
                        .show();
            }
        }
    }

    /**
     * A null list becomes an empty one here, so the adapter shows zero rows until
     * setOcupacoesProjeto is called.
     */
    @Override
    public int getItemCount() {
        if (ocupacoesProjeto == null) {
            ocupacoesProjeto = new ArrayList<>();
        }
        return ocupacoesProjeto.size();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rlLista) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) Moblean.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // The tag is the adapter position set in onBindViewHolder; both the row and the edit
            // icon get this tag and this listener.
            final int position = Integer.parseInt(view.getTag().toString());
            selecionarItem(ocupacoesProjeto.get(position));
        } else if (view.getId() == R.id.imgEditar) {
            final int position = Integer.parseInt(view.getTag().toString());
            editarItem(ocupacoesProjeto.get(position));
        }
    }

    @Override
    public void onBindViewHolder(OcupacaoProjetoViewHolder holder, int position) {
        final OcupacaoProjeto ocupacaoProjeto = ocupacoesProjeto.get(position);
        holder.llLista.setTag(position);
        holder.llLista.setOnClickListener(this);
        holder.tvCodigo.setText(ocupacaoProjeto.getCodigo());
        holder.tvDescricao.setText(ocupacaoProjeto.getDescricao());
        holder.imgEditar.setOnClickListener(this);
        holder.imgEditar.setTag(position);
        // The label is hidden on the selected project's rows. On other rows it names the owning
        // project, looked up by id, or uses an empty name when no such project is found.
        if (ocupacaoProjeto.getIdProjeto().equals(Moblean.getIdProjetoSelecionado())) {
            holder.tvCopiarDe.setVisibility(View.GONE);
        } else {
            holder.tvCopiarDe.setVisibility(View.VISIBLE);
            Obra obra = new ObraDao().localizarPorId(ocupacaoProjeto.getIdProjeto());
            if (obra != null) {
                holder.tvCopiarDe.setText(activity.getString(R.string.copiar_de_variavel, obra.getNome()));
            } else {
                holder.tvCopiarDe.setText(activity.getString(R.string.copiar_de_variavel, ""));
            }
        }

    }

    @Override
    public OcupacaoProjetoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_ocupacao_projeto, parent, false);
        return new OcupacaoProjetoViewHolder(view);
    }

    public void setOcupacoesProjeto(List<OcupacaoProjeto> ocupacoesProjeto) {
        this.ocupacoesProjeto = ocupacoesProjeto;
    }

    class OcupacaoProjetoViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llLista;
        TextView tvCodigo;
        TextView tvDescricao;
        TextView tvCopiarDe;
        ImageView imgEditar;

        public OcupacaoProjetoViewHolder(final View view) {
            super(view);
            // The row's root view is the LinearLayout that receives the row click and its tag.
            llLista = (LinearLayout) view;
            tvCodigo = (TextView) view.findViewById(R.id.tvCodigo);
            tvDescricao = (TextView) view.findViewById(R.id.tvDescricao);
            tvCopiarDe = (TextView) view.findViewById(R.id.tvCopiarDe);
            imgEditar = (ImageView) view.findViewById(R.id.imgEditar);
        }
    }

}
