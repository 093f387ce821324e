/*
 * Shows the photos of a photographic inspection as a list of cards, each with a thumbnail and a
 * date-time, and routes taps on them. Each bind stores the row position in view tags, and the
 * holder's click handlers read those tags back to index the shared items list. Tapping a card
 * opens the item's edit screen. The overflow button opens a popup menu that can edit the
 * observation in a dialog, delete the item, or open the action selection for it. Edits and
 * deletions write through InspecaoFotograficaItemDao and then change the in-memory list.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.Acao;
import br.com.ixvetor.nr18.acao.AcaoAdapter;
import br.com.ixvetor.nr18.acao.AcaoController;
import br.com.ixvetor.nr18.acao.CadastroAcaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.onsafety.inspecao_fotografica.activity.CadastroInspecaoFotograficaItemActivity;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class InspecaoFotograficaItemAdapter extends RecyclerView.Adapter<InspecaoFotograficaItemAdapter.ItemViewHolder> {

    /**
     * Positions read from view tags index into this list, and the holders read and edit it
     * directly.
     */
    private List<InspecaoFotograficaItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity activity;

    public InspecaoFotograficaItemAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        // A null list, for example one passed to setItens, is replaced by an empty one, so the
        // count is 0 instead of failing.
        if (items == null){
            items = new ArrayList<>();
        }
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Both the card and the menu button carry the adapter position for the click handlers. The
        // tags stay correct only because each rebind overwrites them.
        holder.rootLayout.setTag(position);
        holder.dataHoraText.setText(DatePickerEditText.SDF_DATA_HORA_BR.format(items.get(position).getDataHora()));
        holder.menuMaisButton.setTag(position);
        // Requests a 150 by 140 thumbnail of the item's stored image path for the foto view.
        FuncoesImagem.carregarMiniaturaAsync(activity, holder.foto,
                items.get(position).getCaminhoImagem(), 150, 140);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_inspecao_fotografica_item, parent, false);
        return new ItemViewHolder(v);
    }

    public List<InspecaoFotograficaItem> getItens() {
        return items;
    }

    /**
     * Only replaces the reference and makes no notify call, so the shown rows change only once the
     * adapter is notified.
     */
    public void setItens(List<InspecaoFotograficaItem> items) {
        this.items = items;
    }

    /**
     * Holds the views of one card and handles its clicks and the action-list callback, working on
     * the outer adapter's items list.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AcaoAdapter.OnItemClickListener {

        FrameLayout rootLayout;
        ImageView foto;
        TextView dataHoraText;
        ImageView menuMaisButton;
        AlertDialog dialog;

        private void editarConformidade(int position){

        }

        /**
         * Builds a one-field dialog that is prefilled with the current observation, capped at 255
         * characters and set to capitalise sentences.
         */
        private void editarObservacao(final int position){
            final TextInputEditText editText = new TextInputEditText(activity);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(255);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setFilters(FilterArray);
            editText.setHint(R.string.observacao);
            editText.setText(items.get(position).getObservacao());

            TextInputLayout inputLayout = new TextInputLayout(activity);
            inputLayout.addView(editText, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            inputLayout.setPadding(10, 20, 10, 0);

            new AlertDialog.Builder(activity)
                    .setView(inputLayout)
                    .setTitle("Alterar observação")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves only when the trimmed text differs from the stored value. For
                            // example, stored "ok" and typed " ok " trims to "ok", so nothing is
                            // written. A change also sets versao to the current time in
                            // milliseconds before the DAO write.
                            if (!editText.getText().toString().trim().equals(items.get(position).getObservacao())){
                                items.get(position).setObservacao(editText.getText().toString().trim());
                                items.get(position).setVersao(System.currentTimeMillis());
                                InspecaoFotograficaItemDao dao = new InspecaoFotograficaItemDao();
                                dao.salvar(items.get(position));
                            }
                            // The keyboard is hidden on OK whether or not anything was saved;
                            // Cancel has no listener.
                            InputMethodManager inputMethodManager = (InputMethodManager)Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }).setNegativeButton(R.string.cancelar, null).show();
        }

        private void editarSetor(int position){

        }

        private void editarNorma(int position){

        }

        @Override
        public void onItemClick(Acao acao) {
            // Opening an action for editing needs the plan-action create permission. Without it,
            // the alert is shown and nothing else happens.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_CADASTRAR))
                return;

            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }

            Intent intent = new Intent(activity, CadastroAcaoActivity.class);
            intent.putExtra("parametro_id_acao", Funcoes.getStringUUID(acao.getId()));
            // Started for result with the action request code, so the hosting activity receives
            // the outcome.
            activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_ACAO);
        }

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The inflated root must be a FrameLayout. It and the menu button share this holder as
            // their click listener and are told apart by view id in onClick.
            rootLayout = (FrameLayout) itemView;
            rootLayout.setOnClickListener(this);
            menuMaisButton = itemView.findViewById(R.id.ivMenuMais);
            menuMaisButton.setOnClickListener(this);
            dataHoraText = itemView.findViewById(R.id.tvDataHora);
            foto = itemView.findViewById(R.id.ivFoto);
        }

        /**
         * Deletes the stored item first, then removes it from the list and rebinds all rows so the
         * remaining positions and tags shift down. If the DAO call throws, the list is left
         * unchanged, and the message is shown and logged.
         */
        private void excluirItem(int position) {
            try {
                InspecaoFotograficaItemDao dao = new InspecaoFotograficaItemDao();
                dao.excluir(items.get(position).getId());
                items.remove(position);
                notifyDataSetChanged();
            } catch (Exception e){
                Funcoes.mostrarMensagem(activity, String.format("%s. Falha ao excluir item", e.getMessage()));
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.rlItem){
                // The position comes from the tag set in onBindViewHolder and selects the item
                // whose id is sent as a UUID string.
                int position = (int)v.getTag();
                Intent it = new Intent(activity, CadastroInspecaoFotograficaItemActivity.class);
                it.putExtra("parametro_id_inspecao_fotografica_item", Funcoes.getStringUUID(items.get(position).getId()));
                activity.startActivity(it);
            } else if (v.getId() == R.id.ivMenuMais){
                PopupMenu popup = new PopupMenu(activity, v);
                popup.inflate(R.menu.menu_complemento_item_inspecao_fotografica_item);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The tag is read when a menu entry is chosen, not when the popup opens,
                        // so it reflects the position at that moment.
                        int position = (int)v.getTag();
                        switch (item.getItemId()){
                            case R.id.menu_norma:
                                editarNorma(position);
                                break;
                            case R.id.menu_conformidade:
                                editarConformidade(position);
                                break;
                            case R.id.menu_observacao:
                                editarObservacao(position);
                                break;
                            case R.id.menu_setor:
                                editarSetor(position);
                                break;
                            case R.id.menu_excluir:
                                // Deleting requires the photographic-inspection create permission;
                                // after the alert, returning false ends handling.
                                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.INSPECAO_FOTOGRAFICA_CADASTRAR)) {
                                    return false;
                                }
                                excluirItem(position);
                                break;
                            case R.id.menu_acoes:
                                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_VER))
                                    return false;
                                // Reloads the item by id from the DAO instead of using the list
                                // copy, then passes its actions, its id and the list position to
                                // the action selector.
                                InspecaoFotograficaItemDao inspecaoFotograficaItemDao = new InspecaoFotograficaItemDao();
                                InspecaoFotograficaItem inspecaoFotograficaItem = inspecaoFotograficaItemDao.localizarPorId(items.get(position).getId());
                                AcaoController controller = new AcaoController(activity, "parametro_id_inspecao_fotografica_item");
                                controller.abrirSelecaoAcao(position, inspecaoFotograficaItem.getAcoes(), inspecaoFotograficaItem.getId());
                        }
                        return false;
                    }
                });
                popup.show();
            }
        }
    }
}
