/*
 * Shows a RecyclerView list of accident root causes, one checklist item per row, where the user
 * answers no or yes and, on yes, fills in up to five successive "why" fields and opens the action
 * picker. Each row's widgets carry the row position as their tag, and the click, text and focus
 * handlers read it back to find the matching AcidenteCausa in the shared list. Every edit stamps
 * the cause with the current time, saves it through the DAO, and then reloads the parent
 * AcidenteTrabalho to bump its version and clear its exported flag. Saved changes then rebind the
 * row, so the visible fields are rebuilt from the model.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.AcaoController;
import br.com.ixvetor.nr18.cat.AcidenteCausa;
import br.com.ixvetor.nr18.cat.AcidenteTrabalho;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChecklistCausaRaizAdapter extends RecyclerView.Adapter<ChecklistCausaRaizAdapter.ItemChecklistViewHolder> {

    /**
     * Used for resources, colors, layout inflation, messages and the action controller.
     */
    private Activity activity;
    /**
     * Backing list indexed by adapter position; the tags set in onBindViewHolder are indexes into
     * it, so it must not be reordered without rebinding.
     */
    private List<AcidenteCausa> acidenteCausas;
    /**
     * Assigned in onCreateViewHolder, so it exists before any row handler that saves through it
     * can run.
     */
    private Dao<AcidenteCausa, UUID> acidenteCausaDao;
    /**
     * One shared instance serves every row's five why fields, since it finds its target only from
     * the view's tag and id.
     */
    private ChecklistCausaRaizAdapter.MeuOnFocusChangeListener meuOnFocusChangeListener = new ChecklistCausaRaizAdapter.MeuOnFocusChangeListener();

    public ChecklistCausaRaizAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Loads the parent accident afresh by id rather than using the reference on the cause, then
     * stamps it with the current time and marks it not exported, so any change to a cause flags
     * its accident as changed too; SQL errors propagate to the caller's catch block.
     */
    private void updateVersaoAcidenteTrabalho(AcidenteCausa acidenteCausa) throws SQLException {
        Dao<AcidenteTrabalho, UUID> acidenteTrabalhoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
        AcidenteTrabalho acidenteTrabalho = acidenteTrabalhoDao.queryForId(acidenteCausa.getAcidenteTrabalho().getId());
        acidenteTrabalho.setVersao(System.currentTimeMillis());
        acidenteTrabalho.setExportado(false);
        acidenteTrabalhoDao.update(acidenteTrabalho);
    }

    @Override
    public int getItemCount() {
        // Replacing a null list with an empty one makes the adapter show zero rows before
        // setAcidenteCausas is called, and later lookups see an empty list instead of null.
        if(acidenteCausas == null) {
            acidenteCausas = new ArrayList<>();
        }
        return acidenteCausas.size();
    }

    /**
     * Holds one row's widgets and routes its clicks to the cause at the position stored in each
     * widget's tag.
     */
    class ItemChecklistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout llChecklistFatorCausaRaiz;
        LinearLayout llCincoPorques;

        LinearLayout llPorqueUm;
        LinearLayout llPorqueDois;
        LinearLayout llPorqueTres;
        LinearLayout llPorqueQuatro;
        LinearLayout llPorqueCinco;

        LinearLayout llAcoesCorretivas;

        TextInputLayout tilPorqueUm;
        TextInputEditText txtPorqueUm;

        TextInputLayout tilPorqueDois;
        TextInputEditText txtPorqueDois;

        TextInputLayout tilPorqueTres;
        TextInputEditText txtPorqueTres;

        TextInputLayout tilPorqueQuatro;
        TextInputEditText txtPorqueQuatro;

        TextInputLayout tilPorqueCinco;
        TextInputEditText txtPorqueCinco;

        TextView btnMostrarAcao;

        TextView tvCodigoNr;
        TextView tvDescricao;

        ToggleButton btnNao;
        ToggleButton btnSim;

        ImageView ivApagarItemPorqueUm;
        ImageView ivApagarItemPorqueDois;
        ImageView ivApagarItemPorqueTres;
        ImageView ivApagarItemPorqueQuatro;
        ImageView ivApagarItemPorqueCinco;

        /**
         * Listeners are attached once per holder here, not per bind, so they must work out their
         * row from the view tag at event time instead of capturing a position.
         */
        public ItemChecklistViewHolder(View view) {
            super(view);

            llChecklistFatorCausaRaiz = view.findViewById(R.id.llChecklistFatorCausaRaiz);
            llCincoPorques = view.findViewById(R.id.llCincoPorques);

            llPorqueUm = view.findViewById(R.id.llPorqueUm);
            llPorqueDois = view.findViewById(R.id.llPorqueDois);
            llPorqueTres = view.findViewById(R.id.llPorqueTres);
            llPorqueQuatro = view.findViewById(R.id.llPorqueQuatro);
            llPorqueCinco = view.findViewById(R.id.llPorqueCinco);

            llAcoesCorretivas = view.findViewById(R.id.llAcoesCorretivas);

            tilPorqueUm = view.findViewById(R.id.tilPorqueUm);
            txtPorqueUm = view.findViewById(R.id.txtPorqueUm);

            tilPorqueDois = view.findViewById(R.id.tilPorqueDois);
            txtPorqueDois = view.findViewById(R.id.txtPorqueDois);

            tilPorqueTres = view.findViewById(R.id.tilPorqueTres);
            txtPorqueTres = view.findViewById(R.id.txtPorqueTres);

            tilPorqueQuatro = view.findViewById(R.id.tilPorqueQuatro);
            txtPorqueQuatro = view.findViewById(R.id.txtPorqueQuatro);

            tilPorqueCinco = view.findViewById(R.id.tilPorqueCinco);
            txtPorqueCinco = view.findViewById(R.id.txtPorqueCinco);

            btnMostrarAcao = view.findViewById(R.id.btnMostrarAcao);

            tvCodigoNr = view.findViewById(R.id.tvCodigoNr);
            tvDescricao = view.findViewById(R.id.tvDescricao);

            btnNao = view.findViewById(R.id.btnNao);
            btnSim = view.findViewById(R.id.btnSim);
            btnNao.setOnClickListener(this);
            btnSim.setOnClickListener(this);

            txtPorqueUm.addTextChangedListener(new CustomTextWatcher(txtPorqueUm));
            txtPorqueDois.addTextChangedListener(new CustomTextWatcher(txtPorqueDois));
            txtPorqueTres.addTextChangedListener(new CustomTextWatcher(txtPorqueTres));
            txtPorqueQuatro.addTextChangedListener(new CustomTextWatcher(txtPorqueQuatro));
            txtPorqueCinco.addTextChangedListener(new CustomTextWatcher(txtPorqueCinco));

            txtPorqueUm.setOnFocusChangeListener(meuOnFocusChangeListener);
            txtPorqueDois.setOnFocusChangeListener(meuOnFocusChangeListener);
            txtPorqueTres.setOnFocusChangeListener(meuOnFocusChangeListener);
            txtPorqueQuatro.setOnFocusChangeListener(meuOnFocusChangeListener);
            txtPorqueCinco.setOnFocusChangeListener(meuOnFocusChangeListener);

            ivApagarItemPorqueUm = view.findViewById(R.id.ivApagarItemPorqueUm);
            ivApagarItemPorqueDois = view.findViewById(R.id.ivApagarItemPorqueDois);
            ivApagarItemPorqueTres = view.findViewById(R.id.ivApagarItemPorqueTres);
            ivApagarItemPorqueQuatro = view.findViewById(R.id.ivApagarItemPorqueQuatro);
            ivApagarItemPorqueCinco = view.findViewById(R.id.ivApagarItemPorqueCinco);

            ivApagarItemPorqueUm.setOnClickListener(this);
            ivApagarItemPorqueDois.setOnClickListener(this);
            ivApagarItemPorqueTres.setOnClickListener(this);
            ivApagarItemPorqueQuatro.setOnClickListener(this);
            ivApagarItemPorqueCinco.setOnClickListener(this);

            btnMostrarAcao.setOnClickListener(this);
        }

        /**
         * Maps the pressed button's label to a value by comparing it with the localized "nao" and
         * "sim" strings: "nao" gives 0, "sim" gives 1, and any other text leaves -1. ToggleButton
         * is a Button, so the cast holds for both buttons.
         */
        private void alterarConformidade(View view) {
            String conformidade = ((Button) view).getText().toString();
            int posicao = (int) view.getTag();

            int valor = -1;
            if(conformidade.equals(activity.getResources().getString(R.string.nao))){
                valor = 0;
            }
            if(conformidade.equals(activity.getResources().getString(R.string.sim))){
                valor = 1;
            }
            try {
                AcidenteCausa acidenteCausa = acidenteCausas.get(posicao);
                // Only a yes keeps the five whys; a no, or an unmatched label giving -1, hides the
                // section and blanks all five answers in both the model and the fields, so stale
                // answers are not saved with a no.
                if (valor == 1){
                    llCincoPorques.setVisibility(View.VISIBLE);
                } else {
                    llCincoPorques.setVisibility(View.GONE);
                    acidenteCausa.setPorque1("");
                    txtPorqueUm.setText("");
                    acidenteCausa.setPorque2("");
                    txtPorqueDois.setText("");
                    acidenteCausa.setPorque3("");
                    txtPorqueTres.setText("");
                    acidenteCausa.setPorque4("");
                    txtPorqueQuatro.setText("");
                    acidenteCausa.setPorque5("");
                    txtPorqueCinco.setText("");
                }
                acidenteCausa.setValor(valor);
                acidenteCausa.setVersao(System.currentTimeMillis());
                // The cause is saved before the parent accident is touched, and the row is
                // refreshed only after both writes succeed; a failure skips the refresh and shows
                // an error message instead.
                acidenteCausaDao.update(acidenteCausa);

                updateVersaoAcidenteTrabalho(acidenteCausa);
                notifyItemChanged(posicao);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                Funcoes.mostrarMensagem(activity, "Erro em atualizar a conformidade");
            }
        }

        /**
         * Blanks only the why answer whose delete icon was pressed, matched by comparing view ids.
         * The field text itself is not set here: the notifyItemChanged below rebinds the row, and
         * the bind reloads each field from the now empty model value.
         */
        private void apagarTextoItem(View view) {
            int idView = view.getId();
            int posicao = (int) view.getTag();
            try {
                AcidenteCausa acidenteCausa = acidenteCausas.get(posicao);

                if(idView == ivApagarItemPorqueUm.getId()){
                    acidenteCausa.setPorque1("");
                }
                if(idView == ivApagarItemPorqueDois.getId()){
                    acidenteCausa.setPorque2("");
                }
                if(idView == ivApagarItemPorqueTres.getId()){
                    acidenteCausa.setPorque3("");
                }
                if(idView == ivApagarItemPorqueQuatro.getId()){
                    acidenteCausa.setPorque4("");
                }
                if(idView == ivApagarItemPorqueCinco.getId()){
                    acidenteCausa.setPorque5("");
                }

                acidenteCausa.setVersao(System.currentTimeMillis());
                acidenteCausaDao.update(acidenteCausa);

                updateVersaoAcidenteTrabalho(acidenteCausa);
                notifyItemChanged(posicao);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                Funcoes.mostrarMensagem(activity, "Erro em atualizar a conformidade");
            }
        }

        /**
         * Dispatches by view id: the yes/no buttons change the answer, the five delete icons clear
         * one answer, and the actions button opens the action picker.
         */
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if(id == R.id.btnNao || id == R.id.btnSim){
                alterarConformidade(view);
            } else {
                switch (view.getId()){
                    case R.id.ivApagarItemPorqueUm:
                    case R.id.ivApagarItemPorqueDois:
                    case R.id.ivApagarItemPorqueTres:
                    case R.id.ivApagarItemPorqueQuatro:
                    case R.id.ivApagarItemPorqueCinco:
                        apagarTextoItem(view);
                        break;
                    default:
                        break;
                }
                // Runs only for the actions button, since its id matches none of the cases above.
                if(view.getId() == R.id.btnMostrarAcao){
                    Integer posicao = (Integer)view.getTag();
                    // Blocks opening the action picker until at least one why has an answer, as
                    // judged by verificarTodosPorqueVazio on the cause.
                    if (acidenteCausas.get(posicao).verificarTodosPorqueVazio()){
                        Toast.makeText(activity.getApplicationContext(), "Você precisa preencher um dos porques!", Toast.LENGTH_LONG).show();
                    } else {
                        ChecklistCausaRaizAdapter.this.notifyItemChanged(posicao);

                        // Opens the action selection for this row, passing its position, its
                        // current actions and the cause id; "parametro_id_causa_raiz" is handed to
                        // the controller unchanged.
                        AcaoController acaoController = new AcaoController(activity, "parametro_id_causa_raiz");

                        acaoController.abrirSelecaoAcao(posicao, acidenteCausas.get(posicao).getAcoes(),acidenteCausas.get(posicao).getId());
                    }
                }
            }
        }

        /**
         * Reveals the next why row as soon as the current field holds non-blank text, so the whys
         * unfold one step at a time. It never hides a row; clearing text leaves the layout
         * unchanged until the next bind. Text typed here is saved only when the field loses focus.
         */
        class CustomTextWatcher implements TextWatcher {
            private final TextInputEditText mEditText;

            public CustomTextWatcher(TextInputEditText e) {
                mEditText = e;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                // Trimming means text made only of spaces does not reveal the next row; the fifth
                // field has no next row, so no branch handles it.
                if(!Strings.isNullOrEmpty(editable.toString().trim())) {
                    if (mEditText.getId() == txtPorqueUm.getId()) {
                        llPorqueDois.setVisibility(View.VISIBLE);
                    } else if (mEditText.getId() == txtPorqueDois.getId()) {
                        llPorqueTres.setVisibility(View.VISIBLE);
                    } else if (mEditText.getId() == txtPorqueTres.getId()) {
                        llPorqueQuatro.setVisibility(View.VISIBLE);
                    } else if (mEditText.getId() == txtPorqueQuatro.getId()) {
                        llPorqueCinco.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Row one is always shown; each later row n is shown when field n-1 or field n has text. For
     * example, with only why 1 filled, row two shows (why 1 has text) and row three stays hidden
     * (whys 2 and 3 are empty). Unlike the text watcher, it does not trim, so a field holding only
     * spaces counts as filled.
     */
    public void mostrarPorques (ChecklistCausaRaizAdapter.ItemChecklistViewHolder holder){
        holder.llPorqueUm.setVisibility(View.VISIBLE);
        int visibility = (Strings.isNullOrEmpty(holder.txtPorqueUm.getText().toString()) && Strings.isNullOrEmpty(holder.txtPorqueDois.getText().toString())) ? View.GONE : View.VISIBLE;
        holder.llPorqueDois.setVisibility(visibility);
        visibility = (Strings.isNullOrEmpty(holder.txtPorqueDois.getText().toString()) && Strings.isNullOrEmpty(holder.txtPorqueTres.getText().toString())) ? View.GONE : View.VISIBLE;
        holder.llPorqueTres.setVisibility(visibility);
        visibility = (Strings.isNullOrEmpty(holder.txtPorqueTres.getText().toString()) && Strings.isNullOrEmpty(holder.txtPorqueQuatro.getText().toString())) ? View.GONE : View.VISIBLE;
        holder.llPorqueQuatro.setVisibility(visibility);
        visibility = (Strings.isNullOrEmpty(holder.txtPorqueQuatro.getText().toString()) && Strings.isNullOrEmpty(holder.txtPorqueCinco.getText().toString())) ? View.GONE : View.VISIBLE;
        holder.llPorqueCinco.setVisibility(visibility);
    }


    @Override
    public void onBindViewHolder(@NonNull final ChecklistCausaRaizAdapter.ItemChecklistViewHolder holder, final int position) {
        final AcidenteCausa acidenteCausa = acidenteCausas.get(position);
        holder.tvCodigoNr.setText(acidenteCausa.getChecklist().getIdNr());
        holder.tvDescricao.setText(acidenteCausa.getChecklist().getDescricao());

        // Position tags are reset on every bind because recycled holders are reused for other
        // rows; every handler reads the row index from these tags.
        holder.llPorqueUm.setTag(position);
        holder.llPorqueDois.setTag(position);
        holder.llPorqueTres.setTag(position);
        holder.llPorqueQuatro.setTag(position);
        holder.llPorqueCinco.setTag(position);
        holder.txtPorqueUm.setTag(position);
        holder.txtPorqueDois.setTag(position);
        holder.txtPorqueTres.setTag(position);
        holder.txtPorqueQuatro.setTag(position);
        holder.txtPorqueCinco.setTag(position);
        holder.btnMostrarAcao.setTag(position);
        holder.ivApagarItemPorqueUm.setTag(position);
        holder.ivApagarItemPorqueDois.setTag(position);
        holder.ivApagarItemPorqueTres.setTag(position);
        holder.ivApagarItemPorqueQuatro.setTag(position);
        holder.ivApagarItemPorqueCinco.setTag(position);

        // The texts are set before mostrarPorques runs, since it decides which why rows to show
        // from the field contents.
        holder.txtPorqueUm.setText(acidenteCausa.getPorque1());
        holder.txtPorqueDois.setText(acidenteCausa.getPorque2());
        holder.txtPorqueTres.setText(acidenteCausa.getPorque3());
        holder.txtPorqueQuatro.setText(acidenteCausa.getPorque4());
        holder.txtPorqueCinco.setText(acidenteCausa.getPorque5());

        // Value 0 means no, 1 means yes, and -1 is stored when the pressed label matched neither;
        // with -1 both toggles end up unchecked.
        Integer valor = acidenteCausa.getValor();

        if(valor == 1){
            mostrarPorques(holder);
        }

        // The label shows "+" when the cause has no actions yet, and otherwise the number of
        // actions, formatted through the acoes_variavel string resource.
        holder.btnMostrarAcao.setText(activity.getResources().getString(R.string.acoes_variavel, acidenteCausa.getAcoes().isEmpty() ? "+" : acidenteCausa.getAcoes().size()));

        holder.btnNao.setChecked(valor == 0);
        holder.btnSim.setChecked(valor == 1);

        holder.llCincoPorques.setVisibility(valor == 1 ? View.VISIBLE : View.GONE);

        // The selected button gets white text, while the unselected one keeps its own color (light
        // grey for no, dark green for yes).
        holder.btnNao.setTextColor(ContextCompat.getColor(activity, valor == 0 ? R.color.branco : R.color.cinza_onsafety_claro));
        holder.btnSim.setTextColor(ContextCompat.getColor(activity, valor == 1 ? R.color.branco : R.color.verde_onsafety_escuro));

        holder.btnNao.setTag(position);
        holder.btnSim.setTag(position);
        holder.llCincoPorques.setTag(position);
    }

    /**
     * Saves a why answer when its field loses focus, so typed text reaches the database only on
     * blur and not on each keystroke.
     */
    private class MeuOnFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View view, boolean hasFocus) {
            if(!hasFocus){
                try {
                    int posicao = (int)view.getTag();
                    AcidenteCausa acidenteCausa = acidenteCausas.get(posicao);

                    // Each field has a distinct id, so exactly one of these branches copies the
                    // text into its matching porque property.
                    if(view.getId() == R.id.txtPorqueUm){
                        acidenteCausa.setPorque1(((EditText)view).getText().toString());
                    }
                    if(view.getId() == R.id.txtPorqueDois){
                        acidenteCausa.setPorque2(((EditText)view).getText().toString());
                    }
                    if(view.getId() == R.id.txtPorqueTres){
                        acidenteCausa.setPorque3(((EditText)view).getText().toString());
                    }
                    if(view.getId() == R.id.txtPorqueQuatro){
                        acidenteCausa.setPorque4(((EditText)view).getText().toString());
                    }
                    if(view.getId() == R.id.txtPorqueCinco){
                        acidenteCausa.setPorque5(((EditText)view).getText().toString());
                    }

                    // Same save order as the click handlers: stamp the cause, save it, then bump
                    // and flag the parent accident. Errors here are only logged, with no message
                    // shown to the user.
                    acidenteCausa.setVersao(System.currentTimeMillis());
                    acidenteCausaDao.update(acidenteCausa);
                    updateVersaoAcidenteTrabalho(acidenteCausa);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    @NonNull
    @Override
    public ItemChecklistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed for layout parameters, but attachToRoot is false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_checklist_causa_raiz, parent, false);

        try {
            // The DAO is recreated for each new holder and stored in the shared field; if creation
            // fails, the error is only logged and the field keeps its previous value.
            acidenteCausaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteCausa.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return new ChecklistCausaRaizAdapter.ItemChecklistViewHolder(view);
    }

    /**
     * Returns the live list the adapter reads from, not a copy, so changes made through it show up
     * on the next bind.
     */
    public List<AcidenteCausa> getAcidenteCausas() {
        return acidenteCausas;
    }

    /**
     * Only replaces the reference; the caller must call a notify method for the list to redraw.
     */
    public void setAcidenteCausas(List<AcidenteCausa> acidenteCausas) {
        this.acidenteCausas = acidenteCausas;
    }

}
