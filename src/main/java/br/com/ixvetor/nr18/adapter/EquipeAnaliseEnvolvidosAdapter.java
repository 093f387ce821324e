/*
 * Edits the list of people involved in a work-accident investigation, shown in a RecyclerView
 * whose last row is a blank placeholder used for adding. Tapping the placeholder or a name opens
 * the worker search for a result and passes the workers already chosen. setAcidenteTrabalho and
 * setTrabalhador must be called before novo, which builds a new ENVOLVIDO participant from them
 * and inserts it just above the placeholder. Removal is a soft delete: the record gets an
 * exclusion date and a new version and stays in the list. As a result, getParticipantes returns
 * active, deleted and placeholder entries alike.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.cat.AcidenteInvestigacaoParticipante;
import br.com.ixvetor.nr18.cat.AcidenteTrabalho;
import br.com.ixvetor.nr18.cat.EquipeAnaliseActivity;
import br.com.ixvetor.nr18.cat.PapelParticipanteAcidente;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Adaptador do recycler view de participantes
 */
public class EquipeAnaliseEnvolvidosAdapter extends RecyclerView.Adapter<EquipeAnaliseEnvolvidosAdapter.EquipeAnaliseEnvolvidosViewHolder>
	implements View.OnClickListener {

    private Activity activity;
    private List<AcidenteInvestigacaoParticipante> participantes;
    private AcidenteTrabalho acidenteTrabalho;
    private Trabalhador trabalhador;

    private Dao<AcidenteInvestigacaoParticipante,UUID> participanteDao;



    /**
     * Construtor da classe
     */
    public EquipeAnaliseEnvolvidosAdapter(EquipeAnaliseActivity activity) {
        this.activity = activity;
    }

    /**
     * Recuperar os ids dos colaboradores (participantes) cadastrados
     */
    private String[] getIdsTrabalhadores() {
        // Skips entries without a worker, such as the placeholder; soft-deleted participants keep
        // their worker and are included.
        List<String> ids = new ArrayList<String>();

        for (AcidenteInvestigacaoParticipante participante : participantes) {
            if (participante.getParticipante() != null) {
                ids.add(participante.getParticipante().getId().toString());
            }
        }

        return ids.toArray(new String[0]);
    }

    @Override
    public int getItemCount() {
        // Empty list until setParticipantes is called, so the count starts at zero.
        if (participantes == null) {
            participantes = new ArrayList<AcidenteInvestigacaoParticipante>();
        }

        return participantes.size();
    }

    /**
     * Adicionar novo registro
     */
    public void novo() {
        // The version is the current time in milliseconds. The non-null id is what makes
        // onBindViewHolder show this entry as a real participant rather than the add row.
        AcidenteInvestigacaoParticipante participante = new AcidenteInvestigacaoParticipante();
        participante.setId(UuidGenerator.getInstance().generate());
        participante.setVersao(System.currentTimeMillis());
        participante.setAcidenteTrabalho(acidenteTrabalho);
        participante.setParticipante(trabalhador);
        participante.setPapel(PapelParticipanteAcidente.ENVOLVIDO);

        // Inserts before the last element so the placeholder stays at the end. With two
        // participants plus the placeholder (size 3), the new one goes to index 2 and the
        // placeholder moves to 3.
        int index = participantes.size() - 1;
        participantes.add(index, participante);

        notifyItemInserted(index);

    }

    @Override
    public void onClick(View v) {
	    if (v.getId() == R.id.imgRemover) {
			// The position comes from the Integer tag set in onBindViewHolder.
			final int pos = (Integer) v.getTag();
			final AcidenteInvestigacaoParticipante participante = participantes.get(pos);

			new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.confirmacao_exclusao)
				.setMessage(R.string.alerta_excluir_registro)
				.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Soft delete: the entry stays in place with an exclusion date and a new
						// version, and its row is redrawn as deleted instead of being removed.
						participante.setExcluidoEm(new Date());
						participante.setVersao(System.currentTimeMillis());
						participantes.set(pos, participante);
						notifyItemChanged(pos);
					}
				})
				.setNegativeButton(R.string.nao, null)
				.show();

	    } else if (v.getId() == R.id.tvNomeFuncionario || v.getId() == R.id.imgAdd) {
            // Both the name text and the add icon open the worker search, so tapping an existing
            // participant's name also opens it.
            Intent it = new Intent(activity, TrabalhadorSearchableActivity.class);
            it.setAction("trabalhador");
            // The checkbox is looked up in the hosting activity's layout; if it is absent or
            // unchecked, the all-clients flag is not sent.
            CheckBox checkBox = (CheckBox) activity.findViewById(R.id.ckVerTrabalhadoresOutrosProjetos);
            if (checkBox != null && checkBox.isChecked()) {
                it.putExtra("parametro_todos_clientes", true);
            }

            String[] ids = getIdsTrabalhadores();
            it.putExtra("parametro_ids_registros_selecionados", ids);
            // The chosen worker comes back to the activity's onActivityResult under this request
            // code.
            activity.startActivityForResult(it, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR_ENVOLVIDO);

        }
    }

    /**
     * Atualizar registros renderizados
     */
    public void setParticipantes(List<AcidenteInvestigacaoParticipante> participantes) {
        this.participantes = participantes;
        // A null list is replaced by a new empty one. A non-null list is used as is, so the
        // placeholder is added to the caller's own list.
        if (participantes == null) this.participantes = new ArrayList<>();

        // Guarantees a trailing placeholder, added when the list is empty or when its last entry
        // has an accident set. For example, two saved participants give three rows, while a list
        // already ending in a placeholder (whose accident is null) gets no second one.
        if (this.participantes.isEmpty()) {
            this.participantes.add(new AcidenteInvestigacaoParticipante());
        }

        if (this.participantes.get(this.participantes.size()-1).getAcidenteTrabalho() != null) {
            this.participantes.add(new AcidenteInvestigacaoParticipante());
        }
    }

    @Override
    public void onBindViewHolder(EquipeAnaliseEnvolvidosViewHolder holder, int position) {
        AcidenteInvestigacaoParticipante participante = participantes.get(position);
        holder.tvEnvolvido.setTag(position);
        holder.imgRemover.setTag(position);

        // A null id marks the placeholder, a set exclusion date marks a deleted row with no
        // buttons, and anything else is an active participant whose worker name is shown. Each
        // state sets both icons because holders are recycled.
        if (participante.getId() == null) {
            // adição
            holder.tvEnvolvido.setText(R.string.adicionar_envolvido);
            holder.imgAdd.setVisibility(View.VISIBLE);
            holder.imgRemover.setVisibility(View.GONE);
        } else if (participante.getExcluidoEm() == null) {
            holder.tvEnvolvido.setText(participante.getParticipante().getNome());
            holder.imgAdd.setVisibility(View.GONE);
            holder.imgRemover.setVisibility(View.VISIBLE);
        } else {
            holder.tvEnvolvido.setText(R.string.registro_excluido);
            holder.imgRemover.setVisibility(View.GONE);
            holder.imgAdd.setVisibility(View.GONE);
        }

    }

    @Override
    public EquipeAnaliseEnvolvidosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_ocorrencia_equipe_analise, parent, false);

	    // A DAO is created for every inflated row. On SQLException the error is logged and a
	    // message is shown, but the holder is still returned.
	    try {
		    participanteDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(),
			    AcidenteInvestigacaoParticipante.class);
	    } catch (SQLException e) {
		    Crashlytics.logException(e);
		    Funcoes.mostrarMensagem(activity, "Erro ao iniciar a tela");
	    }

	    return new EquipeAnaliseEnvolvidosViewHolder(v);
	}

    /**
     * Resgatar participantes ativos ou excluídos
     */
    public List<AcidenteInvestigacaoParticipante> getParticipantes() {
        return participantes;
    }

    public void setAcidenteTrabalho(AcidenteTrabalho acidenteTrabalho) {
        this.acidenteTrabalho = acidenteTrabalho;
    }

    public void setTrabalhador(Trabalhador trabalhador) {
        this.trabalhador = trabalhador;
    }

    class EquipeAnaliseEnvolvidosViewHolder extends RecyclerView.ViewHolder {

        TextView tvEnvolvido;
        ImageView imgAdd;
        ImageView imgRemover;

        public EquipeAnaliseEnvolvidosViewHolder(View v) {
            super(v);

            tvEnvolvido = (TextView) v.findViewById(R.id.tvNomeFuncionario);
            imgAdd = (ImageView) v.findViewById(R.id.imgAdd);
            imgRemover = (ImageView) v.findViewById(R.id.imgRemover);

            // All three views use the adapter as their listener, and onClick tells them apart by
            // view id.
            tvEnvolvido.setOnClickListener(EquipeAnaliseEnvolvidosAdapter.this);
            imgAdd.setOnClickListener(EquipeAnaliseEnvolvidosAdapter.this);
            imgRemover.setOnClickListener(EquipeAnaliseEnvolvidosAdapter.this);

        }
    }

}
