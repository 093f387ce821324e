/*
 * Lists checklist items in a RecyclerView and returns the chosen item ids to the caller of the
 * hosting activity. A tap with nothing selected finishes the activity at once with a single id in
 * the "idsPesquisa" extra. A long press is honoured only when the intent action is
 * "action_pesquisa_multipla". It starts a support action mode in which taps toggle positions in
 * selectedItems and the bar title shows the count. The menu action returns every selected id.
 * Ending the mode clears the selection and resets actionMode, which onBindViewHolder reads to show
 * either the arrow or the checkbox.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class ItemChecklistAdapter extends RecyclerView.Adapter<ItemChecklistAdapter.ItemChecklistViewHolder>  implements View.OnClickListener, View.OnLongClickListener {

    /**
     * May be null until setItens is called; getItemCount replaces null with an empty list, so an
     * unset adapter shows no rows.
     */
    private List<Checklist> itens;
    private BaseActivityListagem activity;
    /**
     * Keys are adapter positions, stored only as true. alternarSelecao deletes a key instead of
     * storing false, so size() is exactly the number of selected rows.
     */
    private SparseBooleanArray selectedItems;
    private ActionMode.Callback actionCallback;
    /**
     * Non-null only while selection mode is active; it switches rows to checkboxes and turns taps
     * into toggles.
     */
    ActionMode actionMode;

    public ItemChecklistAdapter(BaseActivityListagem activity) {
        this.activity = activity;
        selectedItems = new SparseBooleanArray();
        actionCallback = new ActionCallback();
    }

    @Override
    public ItemChecklistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_item_checklist, parent, false);
        return new ItemChecklistViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemChecklistViewHolder viewHolder, int i) {
        Checklist item = itens.get(i);
        // The position is stored in the tag and read back by onClick and onLongClick; each rebind
        // refreshes it for recycled views.
        viewHolder.llChecklistValor.setTag(Integer.valueOf(i));
        viewHolder.llChecklistValor.setOnClickListener(this);
        viewHolder.llChecklistValor.setOnLongClickListener(this);

        if (actionMode == null) {
            viewHolder.imgArrow.setVisibility(View.VISIBLE);
            viewHolder.ckSelecionar.setVisibility(View.GONE);
        } else {
            viewHolder.imgArrow.setVisibility(View.GONE);
            viewHolder.ckSelecionar.setVisibility(View.VISIBLE);
            // A position that is absent from the array reads as false, so a recycled row that is
            // not selected is unchecked.
            viewHolder.ckSelecionar.setChecked(selectedItems.get(i));
        }

        if (item.getNorma() == null) {
            viewHolder.tvNorma.setVisibility(View.GONE);
        } else {
            viewHolder.tvNorma.setVisibility(View.VISIBLE);
            viewHolder.tvNorma.setText(item.getNorma().getDescricao());
        }

        viewHolder.tvCodigoNr.setText(item.getIdNr());
        viewHolder.tvDescricao.setText(item.getDescricao());
    }

    @Override
    public int getItemCount() {
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onClick(View view) {
        // The single-pick path runs only when nothing is selected. It hides the keyboard using the
        // tapped view's window token and returns one UUID string.
        if (view.getId() == R.id.llChecklistValor && selectedItems.size() == 0) {
            InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            int posicao = (int) view.getTag();
            String[] idsPesquisa = new String[]{Funcoes.getStringUUID(itens.get(posicao).getId())};
            Intent data = new Intent();
            data.putExtra("idsPesquisa", idsPesquisa);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();

        } else if (selectedItems.size() > 0) {
            int posicao = (int) view.getTag();
            alternarActionBar(posicao);
        }
    }


    @Override
    public boolean onLongClick(View view) {
        // Any other intent action returns false, so the long press is not consumed and
        // multi-selection never starts.
        if (activity.getIntent().getAction() != null && "action_pesquisa_multipla".equals(activity.getIntent().getAction())) {
            int posicao = (int) view.getTag();
            alternarActionBar(posicao);
            return true;
        }
        return false;
    }

    /**
     * The first selection starts the action mode and rebinds every row so checkboxes appear.
     * actionMode is assigned before alternarItensSelecionados uses it.
     */
    private void alternarActionBar(int posicao) {
        if (this.actionMode == null) {
            actionMode = activity.startSupportActionMode(actionCallback);
            notifyDataSetChanged();
        }
        alternarItensSelecionados(posicao);
    }

    /**
     * Example: selecting two rows sets the title to "2". Deselecting both brings the count to 0,
     * so the mode is finished, which leads to onDestroyActionMode clearing the selection and
     * resetting actionMode.
     */
    private void alternarItensSelecionados(int posicao) {
        alternarSelecao(posicao);

        int count = qtdItensSelecionados();
        if (count == 0) {
            actionMode.finish();
            notifyDataSetChanged();
        } else {
            actionMode.setTitle(String.valueOf(count));
            // invalidate triggers onPrepareActionMode, which reports the menu unchanged.
            actionMode.invalidate();
        }
    }

    public void alternarSelecao(int posicao) {
        if (selectedItems.get(posicao, false)) {
            selectedItems.delete(posicao);
        } else {
            selectedItems.put(posicao, true);
        }
        // Only the toggled row is rebound, so its checkbox reflects the new state.
        notifyItemChanged(posicao);
    }

    public int qtdItensSelecionados() {
        return selectedItems.size();
    }

    public void limparSelecao() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    class ItemChecklistViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llChecklistValor;
        TextView tvNorma;
        TextView tvCodigoNr;
        TextView tvDescricao;
        CheckBox ckSelecionar;
        ImageView imgArrow;

        public ItemChecklistViewHolder(View itemView) {
            super(itemView);
            llChecklistValor = (LinearLayout) itemView;
            tvNorma = (TextView) itemView.findViewById(R.id.tvNorma);
            tvCodigoNr = (TextView) itemView.findViewById(R.id.tvCodigoNr);
            tvDescricao = (TextView) itemView.findViewById(R.id.tvDescricao);
            ckSelecionar = (CheckBox) itemView.findViewById(R.id.ckSelecionar);
            imgArrow = (ImageView) itemView.findViewById(R.id.imgArrow);
        }
    }

    /**
     * Drives the selection action mode: it inflates the selection menu, returns the selected ids,
     * and resets state when the mode ends.
     */
    private class ActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_selection, menu);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_selection) {

                InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(null, 0);

                Intent data = new Intent();
                data.putExtra("idsPesquisa", preencherItens());
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();

                // The result is set before the mode is finished. Its destroy callback then clears
                // the selection.
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and resetting actionMode lets the next long press start a
            // fresh mode.
            limparSelecao();
            actionMode = null;
        }
    }

    /**
     * Scans positions 0 to itens.size()-1 in list order. Example: with 5 items and {0, 3}
     * selected, it returns two ids, item 0's first and then item 3's. It returns an empty array
     * when nothing is selected.
     */
    public String[] preencherItens() {
        List<String> lista = new ArrayList<>();
        if (selectedItems == null) {
            return null;
        }
        for (int i = 0; i < itens.size(); i++) {
            if (selectedItems.get(i)) {
                lista.add(Funcoes.getStringUUID(itens.get(i).getId()));
            }
        }
        return lista.toArray(new String[lista.size()]);
    }

    public List<Checklist> getItens() {
        return itens;
    }

    /**
     * Replaces the list without notifying the RecyclerView; the caller must trigger a refresh.
     */
    public void setItens(List<Checklist> itens) {
        this.itens = itens;
    }
}
