/*
 * Shows attached files as clickable names and deletes an attachment after the user confirms. Rows
 * come from one of two lists, checklist attachments or route item PDFs; a non-empty checklist list
 * wins, otherwise the route list is used. Each row's text view carries its position as its view
 * id. The shared click listener reads that id to find the item and opens a confirmation dialog. On
 * confirm it deletes the record through its DAO, drops it from the list and refreshes this adapter
 * and, if one was given, the owning checklist row.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.ChecklistValorAnexo;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemPdf;
import br.com.ixvetor.nr18.dao.ChecklistValorAnexoDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemPdfDao;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ItemPdfAdapter extends RecyclerView.Adapter<ItemPdfAdapter.ItemPdfViewHolder> {

    /**
     * One listener instance is shared by every row; it is built in the constructor and relies on
     * the view id set in onBindViewHolder.
     */
    private View.OnClickListener imgPdfClickListener;
    private List<ChecklistValorAnexo> itensChecklistAnexo = new ArrayList<>();
    private List<RotaSegurancaItemPdf> rotaSegurancaItemPdfs = new ArrayList<>();

    /**
     * Path and id of the item last clicked; they are set when the dialog opens and read again when
     * the user confirms, so they always belong to the most recent click.
     */
    private String caminho = "";
    private UUID id = null;

    private LayoutInflater inflater;
    private Activity activity;

    /**
     * Parent adapter and the row in it that hosts this list; when adapter is set, posicaoItem must
     * also be set, because it is unboxed to notify that row.
     */
    private ChecklistValorAdapter adapter;
    private Integer posicaoItem;

    /**
     * Starts with no parent and empty lists; data is supplied later through the setters.
     */
    public ItemPdfAdapter(Activity activity) {
        this(activity, null, null, null);
    }

    /**
     * The list is raw so either attachment type can be passed; setPdfListener decides which field
     * receives it.
     */
    public ItemPdfAdapter(Activity activity, ChecklistValorAdapter adapter, Integer posicaoItem, List itensChecklistAnexo) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.adapter = adapter;
        this.posicaoItem = posicaoItem;

        setPdfListener(itensChecklistAnexo);
    }

    private void setPdfListener(List itensChecklistAnexo) {
        imgPdfClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Works because onBindViewHolder sets each text view's id to its adapter position,
                // e.g. the third row has id 2.
                final int posicao = view.getId();
                if (!ItemPdfAdapter.this.itensChecklistAnexo.isEmpty()) {
                    caminho = ItemPdfAdapter.this.itensChecklistAnexo.get(posicao).getCaminho();
                    id = ItemPdfAdapter.this.itensChecklistAnexo.get(posicao).getId();
                } else if (!rotaSegurancaItemPdfs.isEmpty()){
                    caminho = rotaSegurancaItemPdfs.get(posicao).getCaminho();
                    id = rotaSegurancaItemPdfs.get(posicao).getId();
                }
                // The dialog names only the file taken from the path; deletion removes the record,
                // not the file.
                String nomeArquivo = Funcoes.getNomeArquivo(caminho);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.excluir_registro)
                        .setMessage(
                                String.format("Deseja remover %s?\n(O arquivo original não será excluido)",
                                        nomeArquivo))
                        .setPositiveButton(R.string.excluir,
                                new DialogInterface.OnClickListener() {
                                    // Excluir o anexo pelo id
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The same precedence as at click time picks the list, so
                                        // the delete targets the list the position came from.
                                        if (!ItemPdfAdapter.this.itensChecklistAnexo.isEmpty()) {
                                            new ChecklistValorAnexoDao().excluir(id);
                                            ItemPdfAdapter.this.itensChecklistAnexo.remove(posicao);
                                        } else if (!rotaSegurancaItemPdfs.isEmpty()){
                                            new RotaSegurancaItemPdfDao().excluir(id);
                                            rotaSegurancaItemPdfs.remove(posicao);
                                        }

                                        // Refreshes the parent row first so it reflects the
                                        // shorter list, then redraws all rows here, since the
                                        // position ids after the removed one have shifted.
                                        if (adapter != null) adapter.notifyItemChanged(posicaoItem);
                                        ItemPdfAdapter.this.notifyDataSetChanged();
                                    }
                                }).setNegativeButton(R.string.cancelar, null).show();
            }
        };

        // The type is judged by the first element only; a null or empty list leaves both lists
        // empty, and getItemCount then returns 0.
        if (itensChecklistAnexo != null && !itensChecklistAnexo.isEmpty()) {
            if (itensChecklistAnexo.get(0) instanceof  ChecklistValorAnexo) {
                this.itensChecklistAnexo = itensChecklistAnexo;
            } else if (itensChecklistAnexo.get(0) instanceof RotaSegurancaItemPdf) {
                this.rotaSegurancaItemPdfs = itensChecklistAnexo;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The setters may store null, so both lists are replaced with empty ones before counting.
        if (itensChecklistAnexo == null) itensChecklistAnexo = new ArrayList<>();
        if (rotaSegurancaItemPdfs == null) rotaSegurancaItemPdfs = new ArrayList<>();
        if (!itensChecklistAnexo.isEmpty()) {
            return itensChecklistAnexo.size();
        } else {
            return rotaSegurancaItemPdfs.size();
        }

    }

    @Override
    public void onBindViewHolder(ItemPdfViewHolder holder, int position) {
        // Stores the position as the view id for the click listener, replacing the view's layout
        // id.
        holder.imgPdf.setId(position);
        if (!itensChecklistAnexo.isEmpty()) {
            holder.imgPdf.setText(itensChecklistAnexo.get(position).getNomeArquivo());
        } else {
            holder.imgPdf.setText(rotaSegurancaItemPdfs.get(position).getNomeArquivo());
        }

        holder.imgPdf.setOnClickListener(imgPdfClickListener);
    }

    @Override
    public ItemPdfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_pdf, parent, false);
        return new ItemPdfViewHolder(view);
    }

    /**
     * Neither setter notifies the adapter, so rows change only on the next refresh.
     */
    public void setItensChecklistAnexo(List<ChecklistValorAnexo> itensChecklistAnexo) {
        this.itensChecklistAnexo = itensChecklistAnexo;
    }

    public void setRotaSegurancaItemPdfs(List<RotaSegurancaItemPdf> rotaSegurancaItemPdfs) {
        this.rotaSegurancaItemPdfs = rotaSegurancaItemPdfs;
    }

    class ItemPdfViewHolder extends RecyclerView.ViewHolder {
        TextView imgPdf;

        public ItemPdfViewHolder(View itemView) {
            super(itemView);

            imgPdf = (TextView) itemView.findViewById(R.id.imgPdf);
        }
    }
}
