/*
 * Shows the comments of one RotaSegurancaItem in a RecyclerView and lets the user add comments or
 * soft-delete them through dialogs. setItens keeps a trailing placeholder entry with a null id.
 * Its row shows the add icon, and tapping its text opens the add dialog, which inserts the new
 * comment just before that placeholder. The comment text and the remove icon of each row send
 * clicks to the adapter's single onClick, which reads the row position from the view tag set at
 * bind time. The dialog is built with the context captured in onCreateViewHolder, so rows must
 * exist before adicionar runs.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemComentario;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RotaSegurancaItemComentarioAdapter extends RecyclerView.Adapter<RotaSegurancaItemComentarioAdapter.RotaSegurancaItemComentarioViewHolder> implements View.OnClickListener {
    /**
     * Backing list, which after setItens normally ends with a placeholder whose id is null.
     * Deleted comments stay here with excluidoEm set instead of being removed, so getItens returns
     * them as well.
     */
    private List<RotaSegurancaItemComentario> itens = new ArrayList<>();
    private RotaSegurancaItem rotaSegurancaItem;
    private Activity activity;
    /**
     * Null until onCreateViewHolder stores the parent's context here; adicionar inflates its
     * layout and builds its dialog with it.
     */
    private Context context;

    public RotaSegurancaItemComentarioAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens a dialog to fill in comentario. The positive button gets a null listener at build time
     * and its real handler is attached in onShow, so a failed check leaves the dialog open instead
     * of it closing as it would by default on click.
     */
    public void adicionar(final RotaSegurancaItemComentario comentario) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_cadastro_comentario, null);
        final TextInputEditText txtComentario = view.findViewById(R.id.txtComentario);
        final TextInputLayout tilComentario = view.findViewById(R.id.tilComentario);
        txtComentario.setText(comentario.getComentario());
        final AlertDialog d = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle("Adicionar Comentário")
                .setPositiveButton("Ok", null)
                .setNegativeButton("Cancelar", null)
                .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            private boolean validarComentario() {
                // Only empty text is rejected; text made only of spaces passes this length check.
                boolean validado = txtComentario.getText().length() > 0;
                return Funcoes.validarCampo(tilComentario, R.string.erro_comentario_vazio, validado);
            }

            @Override
            public void onShow(DialogInterface dialog) {
                Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a parent item there is no id to link the comment to, so an error
                        // is shown on the field and the dialog stays open.
                        if (rotaSegurancaItem == null) {
                            Funcoes.validarCampo(tilComentario, "Para adicionar um comentário salve a inspeção primeiro.", false);
                            return;
                        }

                        if (!validarComentario()) {
                            return;
                        }

                        // An id is generated only when missing, so an object passed in with an id
                        // keeps it.
                        if (comentario.getId() == null) {
                            comentario.setId(UuidGenerator.getInstance().generate());
                        }
                        comentario.setComentario(txtComentario.getText().toString());
                        comentario.setDataComentario(new Date());
                        comentario.setIdRotaSegurancaItem(rotaSegurancaItem.getId());
                        comentario.setIdUsuario(Moblean.getUsuarioLogado().getId());
                        // The version is the current time in milliseconds, the same value the
                        // delete path writes.
                        comentario.setVersao(System.currentTimeMillis());
                        try {
                            // Inserting at size - 1 keeps the placeholder last: with [A, B,
                            // placeholder] the new comment lands at index 2, giving [A, B, new,
                            // placeholder]. On an empty list the index is -1, so add throws, the
                            // exception is only logged, and the dialog still closes.
                            itens.add(itens.size() - 1, comentario);
                            setRotaSegurancaItem(rotaSegurancaItem);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }

                        // The keyboard is hidden before dismiss, while the field's window token is
                        // still attached.
                        InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtComentario.getWindowToken(), 0);

                        d.dismiss();
                    }
                });
            }
        });
        // Showing is skipped on a finishing activity so the dialog is not attached to a window
        // that is going away.
        if (!activity.isFinishing()) {
            d.show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is replaced so the count is 0 instead of a failure.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgRemover) {
            // The tag holds the position written in onBindViewHolder.
            final int pos = (int) view.getTag();
            final RotaSegurancaItemComentario comentario = itens.get(pos);
            // The author's own id short-circuits the check; anyone else needs the
            // COMENTARIO_INSPECAO_VISUAL_EXCLUIR_OUTRO permission check to pass before the
            // confirmation appears.
            if (Moblean.getUsuarioLogado().getId().equals(comentario.getIdUsuario())
                    || Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.COMENTARIO_INSPECAO_VISUAL_EXCLUIR_OUTRO)) {
                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.confirmacao_exclusao)
                        .setMessage(R.string.alerta_excluir_registro)
                        .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is soft: the entry stays in the list with excluidoEm
                                // and a new version, and notifyItemChanged rebinds the row so it
                                // shows the deleted text with no icons.
                                comentario.setExcluidoEm(new Date());
                                comentario.setVersao(System.currentTimeMillis());
                                itens.set(pos, comentario);
                                notifyItemChanged(pos);
                            }
                        })
                        .setNegativeButton(R.string.nao, null)
                        .show();
            }
        } else if (view.getId() == R.id.txtComentario) {
            int posicao = (int) view.getTag();
            RotaSegurancaItemComentario comentarioSelecionado = itens.get(posicao);
            // A null id marks the placeholder row, so tapping it starts a new comment after the
            // permission check; tapping a saved comment only shows its full text.
            if (comentarioSelecionado.getId() == null) {
                if (Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.COMENTARIO_INSPECAO_VISUAL_CADASTRAR)) {
                    adicionar(new RotaSegurancaItemComentario());
                }
            } else {
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(R.string.comentario)
                        .setMessage(comentarioSelecionado.getComentario())
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Keeps the caller's list object, so placeholders added here also appear in that list. A null
     * or empty list gets one blank entry. A blank entry is then appended only when the last entry
     * has an item id, so a list ending in an entry without one gets nothing more.
     */
    public void setItens(List<RotaSegurancaItemComentario> itens) {
        this.itens = itens;
        if (this.itens == null) {
            this.itens = new ArrayList<>();
        }
        if (this.itens.isEmpty()) {
            this.itens.add(new RotaSegurancaItemComentario());
        }
        if (this.itens.get(this.itens.size() - 1).getIdRotaSegurancaItem() != null) {
            this.itens.add(new RotaSegurancaItemComentario());
        }
    }

    @Override
    public void onBindViewHolder(RotaSegurancaItemComentarioViewHolder holder, int position) {
        RotaSegurancaItemComentario comentario = itens.get(position);
        holder.txtComentario.setText(comentario.getComentario());
        holder.txtComentario.setTag(position);
        holder.imgRemover.setTag(position);
        // Three row states: a placeholder with a null id shows only the add icon, a live comment
        // shows only the remove icon, and a deleted one replaces its text and hides both icons.
        if (comentario.getId() == null) {
            holder.imgRemover.setVisibility(View.GONE);
            holder.imgAdd.setVisibility(View.VISIBLE);
        } else {
            if (comentario.getExcluidoEm() == null) {
                holder.imgRemover.setVisibility(View.VISIBLE);
                holder.imgAdd.setVisibility(View.GONE);
            } else {
                holder.txtComentario.setText(R.string.comentario_excluido);
                holder.imgRemover.setVisibility(View.GONE);
                holder.imgAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RotaSegurancaItemComentarioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_rota_item_comentario, parent, false);
        context = parent.getContext();
        return new RotaSegurancaItemComentarioViewHolder(view);
    }

    private RotaSegurancaItemComentarioAdapter getAdapter() {
        return this;
    }

    class RotaSegurancaItemComentarioViewHolder extends RecyclerView.ViewHolder {

        private TextView txtComentario;
        private ImageView imgRemover;
        private ImageView imgAdd;

        public RotaSegurancaItemComentarioViewHolder(View view) {
            super(view);
            txtComentario = view.findViewById(R.id.txtComentario);
            // Both clickable views use the adapter as listener. imgAdd gets no listener, so the
            // placeholder row reacts through its text view.
            txtComentario.setOnClickListener(getAdapter());
            imgRemover = view.findViewById(R.id.imgRemover);
            imgRemover.setOnClickListener(getAdapter());
            imgAdd = view.findViewById(R.id.imgAdd);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be set before a comment can be saved; while it is null the add dialog refuses to save.
     */
    public void setRotaSegurancaItem(RotaSegurancaItem rotaSegurancaItem) {
        this.rotaSegurancaItem = rotaSegurancaItem;
    }

    public List<RotaSegurancaItemComentario> getItens() {
        return itens;
    }
}
