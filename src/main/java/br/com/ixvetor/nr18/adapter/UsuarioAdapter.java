/*
 * Shows a list of users for the user to pick from and hands the picked ids back to the calling
 * screen as the activity result under "idsPesquisa". It works in one of two modes. When the
 * launching intent's action is "action_pesquisa_multipla", the constructor starts an action mode,
 * and each tap toggles that row in selectedItems. The action mode's confirm item then packs every
 * selected id into the result. Otherwise a tap returns that single user's id at once. A non-null
 * actionMode is the shared flag that onClick, onBindViewHolder and the callback use to decide
 * which mode applies.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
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
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class UsuarioAdapter extends RecyclerView.Adapter<UsuarioAdapter.UsuarioViewHolder> implements View.OnClickListener {
   private BaseActivityListagem activity;
   private List<Usuario> usuarios;
   /**
    * Keyed by adapter position, and it only ever holds true entries because alternarSelecao
    * deletes a position instead of storing false. Its size() is therefore the number of selected
    * rows.
    */
   private SparseBooleanArray selectedItems;

   ActionCallback actionCallback;
   /**
    * Set only while the selection action mode is showing. onDestroyActionMode resets it to null,
    * after which taps take the single-pick path.
    */
   ActionMode actionMode;

   public UsuarioAdapter(BaseActivityListagem activity) {
       this.activity = activity;

       selectedItems = new SparseBooleanArray();
       actionCallback = new ActionCallback();

       // The action mode starts right away, so a screen opened for multiple search begins in
       // selection mode with checkboxes shown.
       if (this.activity.getIntent().getAction() != null && "action_pesquisa_multipla".equals(this.activity.getIntent().getAction())) {
           actionMode = this.activity.startSupportActionMode(actionCallback);
           notifyDataSetChanged();
       }
   }

   /**
    * Only reached from onClick when actionMode is set. The title shows the count, so selecting
    * positions 0 and 3 sets it to "2". invalidate() then re-runs the action mode's prepare step.
    */
   private void alternarItensSelecionados(int position) {
       alternarSelecao(position);

       int qtdItensSelecionados = qtdItensSelecionados();

       actionMode.setTitle(String.valueOf(qtdItensSelecionados));
       actionMode.invalidate();
   }

   public void alternarSelecao(int position) {
       // Deleting rather than storing false keeps qtdItensSelecionados equal to the real selection
       // count. notifyItemChanged rebinds just this row to refresh its checkbox.
       if (selectedItems.get(position, false))
           selectedItems.delete(position);
       else selectedItems.put(position, true);

       notifyItemChanged(position);
   }

   @Override
   public int getItemCount() {
       // Creates an empty list on first use, so the count is 0 before setUsuarios has been called.
       if (usuarios == null)
           usuarios = new ArrayList<Usuario>();
       return usuarios.size();
   }

   public void limparSelecao() {
       selectedItems.clear();
       // A full rebind is needed because any row may have been checked.
       notifyDataSetChanged();
   }

   @Override
   public void onClick(View v) {
       if (v.getId() == R.id.llUsuario) {
           if (actionMode != null) {
               // The tag is the position stored in onBindViewHolder.
               alternarItensSelecionados((int)v.getTag());
           } else {
               // Single-pick path: it hides the keyboard, returns a one-element id array with
               // RESULT_OK and closes the screen.
               InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

               int pos = (int) v.getTag();
               String[] idsSelecionados = new String[1];
               idsSelecionados[0] = Funcoes.getStringUUID(usuarios.get(pos).getId());

               Intent intent = new Intent();
               intent.putExtra("idsPesquisa", idsSelecionados);
               activity.setResult(Activity.RESULT_OK, intent);
               activity.finish();
           }
       }
   }

   /**
    * Walks positions 0 to size-1 in list order and keeps those marked in selectedItems. With
    * positions 1 and 4 selected, it returns a two-element array with user 1's id first. With
    * nothing selected, the array is empty.
    */
   public String[] preencherItens() {
       List<String> itensSelecionados = new ArrayList<String>();

       if (selectedItems == null) {
           return null;
       }

       for (int i = 0; i < usuarios.size(); i++) {
           if (selectedItems.get(i)) {
               itensSelecionados.add(Funcoes.getStringUUID(usuarios.get(i).getId()));
           }
       }

       return itensSelecionados.toArray(new String[itensSelecionados.size()]);
   }

   @Override
   public void onBindViewHolder(UsuarioViewHolder holder, int position) {
       Usuario usuario = usuarios.get(position);

       // Rows are recycled, so the position tag and the shared listener are reset on every bind.
       holder.llUsuario.setTag(position);
       holder.llUsuario.setOnClickListener(this);
       holder.ckSelecionar.setChecked(selectedItems.get(position));

       // This first setting is overridden below by the actionMode check, so in the end visibility
       // follows whether the action mode is active.
       if (!"action_pesquisa_multipla".equals(activity.getIntent().getAction())) {
           holder.ckSelecionar.setVisibility(View.GONE);
       } else {
           holder.ckSelecionar.setVisibility(View.VISIBLE);
       }

       holder.tvUsuario.setText(usuario.getNome());
       holder.tvEmail.setText(usuario.getLogin());

       // After the action mode closes, rows show the arrow and hide the checkbox even on a
       // multiple-search screen.
       if (actionMode == null) {
           holder.imgArrow.setVisibility(View.VISIBLE);
           holder.ckSelecionar.setVisibility(View.GONE);
       } else {
           holder.imgArrow.setVisibility(View.GONE);

           holder.ckSelecionar.setVisibility(View.VISIBLE);
           holder.ckSelecionar.setChecked(selectedItems.get(position));
       }
   }

   @Override
   public UsuarioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       View view = LayoutInflater.from(activity).inflate(R.layout.item_usuario, parent, false);
       return new UsuarioViewHolder(view);
   }

   public int qtdItensSelecionados() {
       return selectedItems.size();
   }

   public List<Usuario> getUsuarios() {
       return usuarios;
   }

   public void setUsuarios(List<Usuario> usuarios) {
       // Replaces the list without notifying, so the caller must trigger a refresh.
       this.usuarios = usuarios;
   }

   class UsuarioViewHolder extends RecyclerView.ViewHolder {
       LinearLayout llUsuario;
       TextView tvUsuario;
       TextView tvEmail;
       CheckBox ckSelecionar;
       ImageView imgArrow;

       public UsuarioViewHolder(View itemView) {
           super(itemView);
           // The item's root view is used as the row, and onClick only reacts when its id is
           // llUsuario.
           llUsuario = (LinearLayout) itemView;
           tvUsuario = (TextView) itemView.findViewById(R.id.tvUsuario);
           tvEmail = (TextView) itemView.findViewById(R.id.tvEmail);
           ckSelecionar = (CheckBox) itemView.findViewById(R.id.ckSelecionar);
           imgArrow = (ImageView) itemView.findViewById(R.id.imgArrow);

       }
   }

   /**
    * Inflates menu_selection for the action mode. Its action_selection item confirms the current
    * selection.
    */
   private class ActionCallback implements ActionMode.Callback {

       @Override
       public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
           switch (item.getItemId()) {
               case R.id.action_selection:
                   InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                   // The result is built from preencherItens, then both the activity and the
                   // action mode are finished.
                   imm.hideSoftInputFromWindow(null, 0);

                   Intent data = new Intent();
                   data.putExtra("idsPesquisa", preencherItens());
                   activity.setResult(Activity.RESULT_OK, data);
                   activity.finish();

                   mode.finish();
                   return true;

               default:
                   return false;
           }
       }

       @Override
       public void onDestroyActionMode(ActionMode mode) {
           // Closing the action mode by any route clears every checkbox and drops back to
           // single-pick behaviour.
           limparSelecao();
           actionMode = null;
       }

       @Override
       public boolean onCreateActionMode(ActionMode mode, Menu menu) {
           mode.getMenuInflater().inflate(R.menu.menu_selection, menu);
           return true;
       }

       @Override
       public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
           return false;
       }
   }

}
