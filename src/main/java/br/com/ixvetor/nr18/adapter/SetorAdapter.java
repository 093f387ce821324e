/*
 * Lists a project's sectors in a RecyclerView in one of two modes, chosen at construction from an
 * intent extra. In normal mode a tap opens the norms listing for that sector, and a long press
 * asks the activity to edit it. In multi-selection mode a support ActionMode is active: taps
 * toggle adapter positions in a SparseBooleanArray, and a toolbar checkbox selects or clears them
 * all. The confirm item collects the selected ids and runs a background task that generates a
 * checklist history while a progress dialog updates. If values come back, it opens the sectors
 * screen with those ids and finishes the mode, whose destroy callback clears the selection and
 * goes back.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.ListagemNormasActivity;
import br.com.ixvetor.nr18.activity.ListagemSetoresActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.SetoresActivity;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.interfaces.ProgressCallback;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SetorAdapter
        extends RecyclerView.Adapter<SetorAdapter.SetorViewHolder>
        implements View.OnClickListener {
    /**
     * Non-null only while multi-selection mode is active; binding and clicks branch on it, and
     * onDestroyActionMode sets it back to null.
     */
    ActionMode actionMode;
    private ListagemSetoresActivity activity;
    private final LayoutInflater inflater;
    private List<Setor> setores = new ArrayList<>();
    /**
     * Keys are adapter positions, not sector ids. Deselected keys are deleted rather than set to
     * false, so size() is the selected count.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Refilled by preencherItens and read by the background task, so it must be rebuilt before
     * each run; the task constructor does that.
     */
    private List<UUID> idSetoresSelecionados = new ArrayList<>();
    /**
     * The select-all control inside the action mode menu; it is assigned only in
     * onCreateActionMode, so it stays null outside selection mode.
     */
    private CheckBox checkBoxToolbar;
    private TextView progressText;
    private ProgressBar progressBar;

    public SetorAdapter(ListagemSetoresActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        selectedItems = new SparseBooleanArray();
        // The extra picks the mode; the callback's onCreateActionMode then marks every sector as
        // selected.
        if (this.activity.getIntent().getBooleanExtra("extra_multiple_selection", false)) {
            actionMode = this.activity.startSupportActionMode(new ActionCallback());
            actionMode.setTitle(this.activity.getTitle());
        }
    }

    /**
     * Toggles the position, then pushes the new count to the action mode subtitle; this relies on
     * actionMode being non-null, which onClick checks first.
     */
    private void alternarItensSelecionados(int position) {
        alternarSelecao(position);
        int countSelectedItems = getSelectedItemsCount();
        changeValueOfSelectedItems(actionMode, countSelectedItems);
    }

    /**
     * Keeps the dialog's progress views in fields so the task's onProgressUpdate can reach them;
     * each call replaces the fields with the new dialog's views.
     */
    private AlertDialog createLoadingDialog() {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_progress, null);
        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.progressText);

        return new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(view)
                .create();
    }

    public void alternarSelecao(int position) {
        // Example: if position 3 is absent, put(3, true) selects it, and a second call deletes key
        // 3. notifyItemChanged rebinds that row so its checkbox follows.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void changeValueOfSelectedItems(ActionMode mode, int count) {
        mode.setSubtitle(String.valueOf(count));
        // Invalidating runs onPrepareActionMode, which reports no menu change here.
        mode.invalidate();
    }

    @Override
    public int getItemCount() {
        // Guards against setSetores(null), so the count is 0 instead of failing.
        if (setores == null) {
            setores = new ArrayList<>();
        }
        return setores.size();
    }

    public void limparSelecao() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.llSetores) {
            // In selection mode a tap toggles the row; the view tag holds the position set in
            // onBindViewHolder.
            if (actionMode != null) {
                //Adiciona ou remove id do item selecionado
                alternarItensSelecionados((int) view.getTag());
                //Altera valor do menu "selecionar todos" no actionMode
                checkBoxToolbar.setChecked(
                        selectedItems.size() == setores.size()
                );
            } else {
                //Retorna o ambiente selecionado para a tela anterior
                InputMethodManager imm = (InputMethodManager)
                        Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the activity finishes.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                int pos = (int) view.getTag();
                // Returns a one-element id array under the same "idsPesquisa" key that the
                // selection flow uses.
                String[] idsPesquisa = new String[]{Funcoes.getStringUUID(setores.get(pos).getId())};
                Intent returnIntent = new Intent();
                returnIntent.putExtra("idsPesquisa", idsPesquisa);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }
        }
    }

    /**
     * Returns the selected sector ids as strings in list order, or an empty array if nothing is
     * selected. As a side effect, it fills idSetoresSelecionados with the matching UUIDs for the
     * background task.
     */
    public String[] preencherItens() {
        List<String> itens = new ArrayList<>();
        if (selectedItems == null) {
            return null;
        }
        idSetoresSelecionados.clear();
        for (int i = 0; i < setores.size(); i++) {
            // get(i) is false for absent keys, so only positions toggled on add an id.
            if (selectedItems.get(i)) {
                idSetoresSelecionados.add(setores.get(i).getId());
                itens.add(Funcoes.getStringUUID(setores.get(i).getId()));
            }
        }
        return itens.toArray(new String[itens.size()]);
    }

    public void selectAllItems(boolean booValueOfItem) {
        // When the list is still empty, for example before setSetores, the project's sectors are
        // loaded so select-all has rows to mark; this replaces the list with the service result.
        if (setores.isEmpty()) {
            setores = new SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado());
        }
        // Clearing also resets the subtitle to 0. Selecting leaves the subtitle and the redraw to
        // the caller.
        if (!booValueOfItem) {
            selectedItems.clear();
            changeValueOfSelectedItems(actionMode, 0);
        } else {
            // With 4 sectors this leaves keys 0–3 set to true.
            for (int i = 0; i < setores.size(); i++) {
                selectedItems.put(i, booValueOfItem);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SetorViewHolder holder, final int position) {
        final Setor setor = setores.get(position);

        // The view id and tag both hold the position; the click and long-click handlers read them
        // back to find the sector.
        holder.llSetores.setId(position);
        holder.llSetores.setTag(position);
        holder.llSetores.setOnLongClickListener(editarSetor);
        holder.ckSelecionar.setChecked(selectedItems.get(position));

        // Normal mode: no checkbox, tap opens details, and the edit icon shows.
        if (actionMode == null) {
            //Mode default (visualizar, editar e acessar detalhes)
            holder.ckSelecionar.setVisibility(View.GONE);
            holder.llSetores.setOnClickListener(selecionarSetor);
            holder.imgEditar.setVisibility(View.VISIBLE);
            // The unsynced icon shows only for sectors not yet exported.
            holder.imgNaoSincronizado.setVisibility(setor.isExportado() ? View.GONE : View.VISIBLE);
            holder.ckSelecionar.setVisibility(View.GONE);
        } else {
            //Mode Multi-seleção
            holder.ckSelecionar.setVisibility(View.VISIBLE);
            holder.llSetores.setOnClickListener(SetorAdapter.this);
            holder.imgEditar.setVisibility(View.GONE);
            holder.imgNaoSincronizado.setVisibility(View.GONE);

            //Marca ou desmarca o ambiente conforme a seleção
            holder.ckSelecionar.setChecked(selectedItems.get(position));
        }

        holder.tvSetor.setText(setor.getNome());
    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    public List<Setor> getSetores() {
        return setores;
    }

    public void setSetores(List<Setor> setores) {
        this.setores = setores;
    }

    /**
     * Opens the norms listing for the tapped sector, passing its getIdObra value and its id as
     * strings.
     */
    private final View.OnClickListener selecionarSetor = view -> {
        Intent intent = new Intent(activity, ListagemNormasActivity.class);
        Setor setor = setores.get(view.getId());
        intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(setor.getIdObra()));
        intent.putExtra("id_setor", Funcoes.getStringUUID(setor.getId()));
        activity.startActivity(intent);
    };

    private final View.OnLongClickListener editarSetor = view -> {
        // Without the change permission, the long press is consumed and no edit starts; the check
        // shows its own alert.
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.AMBIENTE_ALTERAR)) {
            return true;
        }
        // The view id holds the row position.
        int pos = Integer.parseInt(String.valueOf(view.getId()));
        if (activity != null) {
            activity.alterarSetor(setores.get(pos));
        }
        return true;
    };

    @NonNull
    @Override
    public SetorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_setor, parent, false);
        return new SetorViewHolder(view);
    }

    class SetorViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout llSetores;
        TextView tvSetor;
        ImageView imgNaoSincronizado;
        ImageView imgEditar;
        CheckBox ckSelecionar;

        public SetorViewHolder(@NonNull View view) {
            super(view);
            llSetores = ((ConstraintLayout) view);
            tvSetor = view.findViewById(R.id.tvSetor);
            imgNaoSincronizado = view.findViewById(R.id.imgNaoSincronizado);
            imgEditar = view.findViewById(R.id.imgEditar);
            ckSelecionar = view.findViewById(R.id.ckSelecionar);
        }
    }

    private class ActionCallback
            implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_selection) {
                // With nothing selected, a message is shown and no task starts.
                if (getSelectedItemsCount() == 0) {
                    Funcoes.mostrarMensagem(activity, "Selecione pelo menos um ambiente");
                    return false;
                }
                // Ocultar teclado
                InputMethodManager imm = (InputMethodManager)
                        Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);

                // The task constructor snapshots the selected ids, so toggles made while it runs
                // do not change this run.
                CreateChecklistHistoryAsyncTask task = new CreateChecklistHistoryAsyncTask(mode, item);
                task.execute();
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Both menus go into the same action mode menu; the checkbox item's action view
            // becomes the select-all control.
            mode.getMenuInflater().inflate(R.menu.menu_checkbox, menu);
            mode.getMenuInflater().inflate(R.menu.menu_selection, menu);
            MenuItem menu_selecionar = menu.findItem(R.id.action_selection);

            // When the screen was opened to choose environments for starting a checklist, the
            // confirm item is retitled.
            if (TextUtils.equals("action_start_checklist_choose_environment", activity.getIntent().getAction())) {
                menu_selecionar.setTitle(R.string.start);
            }

            MenuItem menu_checkbox = menu.findItem(R.id.menu_checkbox);
            checkBoxToolbar = (CheckBox) menu_checkbox.getActionView();
            // Selection mode opens with all sectors selected, the box checked and the subtitle
            // showing the count.
            selectAllItems(true);
            checkBoxToolbar.setChecked(true);
            changeValueOfSelectedItems(mode, selectedItems.size());

            // The checkbox has already toggled when this runs, so isChecked is the new state; the
            // full rebind updates every row's checkbox.
            checkBoxToolbar.setOnClickListener(view -> {
                selectAllItems(checkBoxToolbar.isChecked());
                changeValueOfSelectedItems(actionMode, selectedItems.size());
                notifyDataSetChanged();
            });
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode, by the user or by mode.finish after a successful task, clears the
            // selection and leaves this screen.
            limparSelecao();
            actionMode = null;
            activity.onBackPressed();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    /**
     * Generates the checklist history off the UI thread. It implements ProgressCallback so the
     * service can report progress back into the dialog.
     */
    class CreateChecklistHistoryAsyncTask
            extends AsyncTask<Void, Integer, ChecklistHistorico>
            implements ProgressCallback {
        private final ActionMode mode;
        private final MenuItem item;
        private final String[] itens;
        private AlertDialog dialog;

        public CreateChecklistHistoryAsyncTask(ActionMode mode, MenuItem item) {
            this.mode = mode;
            this.item = item;
            this.itens = preencherItens();
            this.dialog = createLoadingDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the confirm item blocks a second task while one runs; onPostExecute
            // enables it again.
            item.setEnabled(false);
            dialog.show();
        }

        @Override
        protected ChecklistHistorico doInBackground(Void... strings) {
            // Passes itself as the callback; the service reports through onProgressUpdate(int) on
            // the background thread.
            return new ChecklistHistoricoService().gerarChecklist(idSetoresSelecionados, this);
        }

        @Override
        protected void onPostExecute(ChecklistHistorico checklistHistorico) {
            super.onPostExecute(checklistHistorico);
            dialog.dismiss();
            item.setEnabled(true);

            List<?> checklistValor = checklistHistorico.getChecklistValor();
            // A null or empty value list means no checklist template is configured: a warning is
            // shown and the screen stays in selection mode.
            boolean checklistEmpty = checklistValor == null || checklistValor.isEmpty();
            if (checklistEmpty) {
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.checklist_not_configured)
                        .setMessage(R.string.message_empty_checklist_template)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return;
            }

            Intent intent = new Intent(activity, SetoresActivity.class);
            intent.putExtra("idsPesquisa", itens);
            // Copies every extra of this activity's intent into the new one as well.
            intent.putExtras(activity.getIntent());
            activity.startActivity(intent);
            mode.finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread; values[0] is the reported progress, shown on the bar and in
            // the formatted text.
            progressBar.setProgress(values[0]);
            progressText.setText(activity.getString(R.string.creating_checklist_progress, values[0]));
        }

        @Override
        public void onProgressUpdate(int progress) {
            // Bridges the service callback to publishProgress, which delivers the value to the
            // UI-thread overload above.
            publishProgress(progress);
        }
    }
}
