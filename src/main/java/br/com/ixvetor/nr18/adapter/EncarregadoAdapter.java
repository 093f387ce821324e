/*
 * Lists Encarregado records in a RecyclerView in one of two modes, chosen by the action string. In
 * "action_assinatura" it marks who has signed and opens the signature screen; otherwise a tap
 * returns the chosen id to the caller and closes the screen. The signing context comes from intent
 * extras read once in the constructor: a route id takes precedence, then a photo-inspection id,
 * and otherwise the latest checklist history of the project. atualizarObjetos loads the signature
 * records that pintarLinhaAssinado reads while binding, so in signing mode it must run before rows
 * are bound. It runs again after a signature is removed.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.CadastroEncarregadoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaDao;
import br.com.ixvetor.nr18.dao.InspecaoFotograficaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EncarregadoAdapter extends RecyclerView.Adapter<EncarregadoAdapter.ViewHolder> {

    private final Activity activity;
    private List<Encarregado> encarregados;
    private ChecklistHistorico checklistHistorico;
    /**
     * Signature records of the loaded checklist history; atualizarObjetos fills them and
     * pintarLinhaAssinado reads them in checklist mode.
     */
    private List<ChecklistHistoricoAssinaturaEncarregado> checklistHistoricoAssinaturaEncarregados;
    private InspecaoFotografica inspecaoFotografica;
    /**
     * Signature records of the loaded photo inspection; atualizarObjetos fills them and
     * pintarLinhaAssinado reads them in photo-inspection mode.
     */
    private List<InspecaoFotograficaAssinaturaEncarregado> inspecaoFotograficaAssinaturaEncarregados;

    private LayoutInflater inflater;
    /**
     * Only "action_assinatura" is tested; any other value, including null, gives picker behaviour.
     */
    private String action;

    /**
     * idObra picks the project whose latest checklist history is used. idRota and
     * idInspecaoFotografica, tested in that order, pick the signing context. idEncarregado is the
     * signer compared against in route mode. A null id means that context is absent.
     */
    private UUID idObra;
    private UUID idRota;
    private UUID idEncarregado;
    private UUID idInspecaoFotografica;


    public EncarregadoAdapter(Activity activity, String action) {
        this.activity = activity;
        this.action = action;
        this.inflater = LayoutInflater.from(activity);
        idObra = Funcoes.getValorUUID(activity.getIntent().getStringExtra("parametro_id_projeto"));
        idRota = Funcoes.getValorUUID(activity.getIntent().getStringExtra("parametro_id_rota"));
        idEncarregado = Funcoes.getValorUUID(activity.getIntent().getStringExtra("id_encarregado"));
        idInspecaoFotografica = Funcoes.getValorUUID(activity.getIntent().getStringExtra("parametro_id_inspecao_fotografica"));
    }

    /**
     * In signing mode, styles a row as signed or unsigned; outside signing mode it changes
     * nothing. In both cases it returns the name it receives unchanged.
     */
    private String pintarLinhaAssinado(ViewHolder holder, int position, String nomeEncarregado) {
        if ("action_assinatura".equals(action)) {
            boolean assinado = false;
            UUID ambienteId = null;
            // Route mode has no signature list: the only signed row is the one whose id equals the
            // id_encarregado extra.
            if (idRota != null) {
                assinado = idEncarregado != null && idEncarregado.equals(encarregados.get(position).getId());
            } else if (idInspecaoFotografica != null){
                // A row counts as signed if any matching record is not deleted and has a non-empty
                // signature path; the loop keeps going after the first match.
                for (InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado : inspecaoFotograficaAssinaturaEncarregados) {
                    if (inspecaoFotograficaAssinaturaEncarregado.getIdEncarregado() != null &&
                            inspecaoFotograficaAssinaturaEncarregado.getIdEncarregado().equals(encarregados.get(position).getId()) &&
                            inspecaoFotograficaAssinaturaEncarregado.getExcluidoEm() == null &&
                            inspecaoFotograficaAssinaturaEncarregado.getCaminhoAssinatura() != null && !"".equals(inspecaoFotograficaAssinaturaEncarregado.getCaminhoAssinatura())) {
                        assinado = true;
                    }
                }
            }else {
                for (ChecklistHistoricoAssinaturaEncarregado checklistHistoricoAssinaturaEncarregado : checklistHistoricoAssinaturaEncarregados) {
                    // Uses the same signed test as the photo-inspection branch, but a matching
                    // record may also carry an environment; the last matching record with a
                    // non-null environment wins.
                    if (checklistHistoricoAssinaturaEncarregado.getIdEncarregado().equals(encarregados.get(position).getId()) &&
                            checklistHistoricoAssinaturaEncarregado.getExcluidoEm() == null &&
                            checklistHistoricoAssinaturaEncarregado.getCaminhoAssinatura() != null && !"".equals(checklistHistoricoAssinaturaEncarregado.getCaminhoAssinatura())) {
                        if (checklistHistoricoAssinaturaEncarregado.getEnvironmentId() != null) {
                            ambienteId = checklistHistoricoAssinaturaEncarregado.getEnvironmentId();
                        }
                        assinado = true;
                    }
                }
            }
            // Both branches set every styled property because holders are recycled; leaving one
            // out would carry a previous row's look over to this row.
            if (assinado) {
                // OR adds the bold flag here and AND-NOT clears it in the other branch, keeping
                // the TextView's other paint flags as they are.
                holder.tvNome.setPaintFlags(holder.tvNome.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                holder.ivApagar.setVisibility(View.VISIBLE);
                holder.ivAssinado.setVisibility(View.VISIBLE);
                holder.ivAssinado.setColorFilter(ContextCompat.getColor(activity, R.color.verde_onsafety), PorterDuff.Mode.SRC_IN);
                holder.tvEnvironment.setVisibility(View.VISIBLE);
                // With no environment in the records the signature is labelled as general;
                // otherwise the environment name is looked up through SetorService.
                if (ambienteId != null) {
                    Setor ambiente = new SetorService().localizar(ambienteId);
                    holder.tvEnvironment.setText(ambiente.getNome());
                } else {
                    holder.tvEnvironment.setText(R.string.general);
                }
            } else {
                holder.tvNome.setPaintFlags(holder.tvNome.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);
                holder.ivApagar.setVisibility(View.GONE);
                holder.tvEnvironment.setVisibility(View.GONE);
                holder.ivAssinado.setVisibility(View.GONE);

            }
        }
        return nomeEncarregado;
    }


    /**
     * Holds one item_encarregado row and handles clicks on the row body, the edit icon and the
     * remove icon, each of which carries the position as its tag.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ConstraintLayout llItem;
        ImageView ivEditar;
        ImageView ivApagar;

        TextView tvNome;
        TextView tvFuncao;
        TextView tvEnvironment;
        ImageView ivAssinado;

        public ViewHolder(View v) {
            super(v);
            llItem = (ConstraintLayout) v;
            llItem.setOnClickListener(this);

            ivEditar = (ImageView) v.findViewById(R.id.ivEditar);
            ivEditar.setOnClickListener(this);

            ivApagar = (ImageView) v.findViewById(R.id.ivApagar);
            ivApagar.setOnClickListener(this);

            tvNome = (TextView) v.findViewById(R.id.tvNome);
            tvFuncao = (TextView) v.findViewById(R.id.tvFuncao);
            tvEnvironment = (TextView) v.findViewById(R.id.tvAmbiente);
            ivAssinado = (ImageView) v.findViewById(R.id.ivAssinado);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.llItem) {
                // The position comes from the Integer tag set in onBindViewHolder.
                int position = (int) v.getTag();
                if ("action_assinatura".equals(action)) {
                    final String encarregadoId;
                    // encarregadoId stays null when the list or the entry is missing, and the
                    // signature screen is still opened with it.
                    if (encarregados != null && !encarregados.isEmpty() && encarregados.get(position) != null) {
                        encarregadoId = Funcoes.getStringUUID(encarregados.get(position).getId());
                    } else {
                        encarregadoId = null;
                    }
                    Intent intent = new Intent(activity, AssinaturaActivity.class);
                    intent.putExtra("signer_id",encarregadoId);
                    // The same id is sent as signer and as signature source, together with the
                    // signer-type prefix for a responsible person.
                    intent.putExtra("signer_type", SignerType.RESPONSIBLE.getPrefix());
                    intent.putExtra("signature_source",encarregadoId);
                    // Passes exactly one context extra, in the same priority as
                    // pintarLinhaAssinado: route, then photo inspection, then the checklist
                    // history loaded by atualizarObjetos.
                    if (idRota != null) {
                        intent.putExtra("parametro_id_rota", Funcoes.getStringUUID(idRota));
                    } else if (idInspecaoFotografica != null) {
                        intent.putExtra("parametro_id_inspecao_fotografica", Funcoes.getStringUUID(idInspecaoFotografica));
                    }else {
                        intent.putExtra("id_checklist_historico", Funcoes.getStringUUID(checklistHistorico.getId()));
                    }
                    // Started for result with request code 1, so the outcome arrives in the
                    // hosting activity's onActivityResult, not in this adapter.
                    activity.startActivityForResult(intent, 1);
                } else {
                    // Picker mode: hide the keyboard, return the id as "idPesquisa" with
                    // RESULT_OK, and close the screen.
                    InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    Intent it = new Intent();
                    it.putExtra("idPesquisa", Funcoes.getStringUUID(encarregados.get(position).getId()));
                    activity.setResult(Activity.RESULT_OK, it);
                    activity.finish();
                }
            } else if (v.getId() == R.id.ivEditar) {
                int position = (int) v.getTag();
                // Opens the edit form with the record's project and id. This is a plain start, so
                // nothing here refreshes the list when the form closes.
                Intent intent = new Intent(activity, CadastroEncarregadoActivity.class);
                Encarregado encarregado = encarregados.get(position);
                intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(encarregado.getProjeto().getId()));
                intent.putExtra("id_encarregado", Funcoes.getStringUUID(encarregado.getId()));

                activity.startActivity(intent);
            } else if (v.getId() == R.id.ivApagar) {
                int position = (int) v.getTag();
                Encarregado encarregado = encarregados.get(position);
                // Asks for confirmation before removing this row's signature; the remove icon is
                // visible only on rows painted as signed.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.encarregado)
                        .setMessage(String.format("Deseja remover a assinatura de %s?", encarregado.getNome()))
                        .setPositiveButton(R.string.excluir, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // atualizarObjetos loads either the checklist history or the photo
                                // inspection, not both, so at most one branch runs. The signature
                                // record is looked up by parent id and encarregado id, then
                                // excluded through its DAO.
                                if (checklistHistorico != null) {
                                    ChecklistHistoricoAssinaturaEncarregado checklistHistoricoAssinaturaEncarregado = new ChecklistHistoricoAssinaturaDao().localizarPorIdChecklistHistoricoEIdEncarregado(checklistHistorico.getId(), encarregado.getId());
                                    new ChecklistHistoricoAssinaturaDao().excluir(checklistHistoricoAssinaturaEncarregado);
                                } else if(inspecaoFotografica != null){
                                    InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado =
                                            new InspecaoFotograficaAssinaturaEncarregadoDao().localizarPorIdInspecaoFotograficaEIdEncarregado(inspecaoFotografica.getId(), encarregado.getId());
                                    new InspecaoFotograficaAssinaturaEncarregadoDao().excluir(inspecaoFotograficaAssinaturaEncarregado);
                                }
                                // Reloads the signature lists before the full refresh, so the row
                                // is repainted as unsigned.
                                atualizarObjetos();
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancelar, null)
                        .show();
            }
        }
    }

    /**
     * In signing mode, loads the photo inspection and its records when that id exists. Otherwise,
     * when there is no route, it loads the latest checklist history of idObra and its records.
     * Route mode loads nothing, because pintarLinhaAssinado compares ids there.
     */
    public void atualizarObjetos() {
        if ("action_assinatura".equals(action)) {
            if (idInspecaoFotografica != null) {
                inspecaoFotografica = new InspecaoFotograficaDao().localizarPorId(idInspecaoFotografica);
                inspecaoFotograficaAssinaturaEncarregados = new InspecaoFotograficaAssinaturaEncarregadoDao().listarPorIdInspecaoFotografica(idInspecaoFotografica);
            } else if (idRota == null) {
                checklistHistorico = new ChecklistHistoricoService().localizarUltimoHistorico(idObra);
                checklistHistoricoAssinaturaEncarregados = new ChecklistHistoricoAssinaturaDao().listarPorIdChecklistHistorico(checklistHistorico.getId());
            }
        }
    }


    @Override
    public int getItemCount() {
        // Empty list until setEncarregados is called, so the count starts at zero.
        if (encarregados == null) {
            encarregados = new ArrayList<>();
        }
        return encarregados.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.llItem.setTag(position);
        // A null name or function falls back to fixed placeholder texts.
        String nome = encarregados.get(position).getNome() == null ? "Sem nome definido" : encarregados.get(position).getNome();
        String funcao = encarregados.get(position).getFuncao() == null ? "Sem função definida" : encarregados.get(position).getFuncao();
        nome = pintarLinhaAssinado(holder, position, nome);
        holder.tvNome.setText(nome);
        holder.tvFuncao.setText(funcao);
        // Every clickable view gets the current position as its tag on each bind, so clicks on
        // recycled holders resolve to the right entry.
        holder.ivEditar.setTag(position);
        holder.ivApagar.setTag(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_encarregado, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Does not notify the RecyclerView, so the new list appears only after a notify call or when
     * the adapter is attached.
     */
    public void setEncarregados(List<Encarregado> encarregados) {
        this.encarregados = encarregados;
    }
}
