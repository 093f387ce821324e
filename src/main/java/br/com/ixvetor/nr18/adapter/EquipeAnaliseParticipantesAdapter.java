/*
 * Displays the accident-investigation team as a list of participant rows followed by one empty
 * placeholder row used to add a participant. setParticipantes builds that trailing placeholder,
 * onBindViewHolder picks the row style from each item's id and excluidoEm, and onClick reads the
 * position tag set at bind time to act on the right item. novo() saves a participant built from
 * the worker and accident given to setTrabalhador and setAcidenteTrabalho, so those setters must
 * run before it. Tapping a row's name or add icon opens the worker search, and the sign button
 * opens the signature screen once the location check passes.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.cat.AcidenteInvestigacaoParticipante;
import br.com.ixvetor.nr18.cat.AcidenteTrabalho;
import br.com.ixvetor.nr18.cat.AcidenteTrabalhoService;
import br.com.ixvetor.nr18.cat.EquipeAnaliseActivity;
import br.com.ixvetor.nr18.cat.PapelParticipanteAcidente;
import br.com.ixvetor.nr18.cidade.EnderecoService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EquipeAnaliseParticipantesAdapter extends RecyclerView.Adapter<EquipeAnaliseParticipantesAdapter.EquipeAnaliseParticipantesViewHolder> implements View.OnClickListener {
	private List<AcidenteInvestigacaoParticipante> participantes;
	private Activity activity;
	private Dao<AcidenteInvestigacaoParticipante, UUID> participanteDao;
	private Trabalhador trabalhador;
	private AcidenteTrabalho acidenteTrabalho;

	public EquipeAnaliseParticipantesAdapter(EquipeAnaliseActivity equipeAnaliseActivity) {
		this.activity = equipeAnaliseActivity;
	}

	/**
	 * Collects the worker ids already linked to rows, including rows marked deleted, so the search
	 * screen knows which workers are taken; the placeholder has no worker and is skipped.
	 */
	private String[] getIdsTrabalhadores() {
		List<String> ids = new ArrayList<>();
		for (AcidenteInvestigacaoParticipante p : participantes) {
			if (p.getParticipante() != null) {
				ids.add(p.getParticipante().getId().toString());
			}
		}
		return ids.toArray(new String[]{});
	}

	@Override
	public int getItemCount() {
		// Replaces a null list with an empty one, so the count is 0 and later calls get a list to
		// work on.
		if (participantes == null) participantes = new ArrayList<>();
		return participantes.size();
	}

	public void novo() {
		try {
			AcidenteInvestigacaoParticipante participante = new AcidenteInvestigacaoParticipante();
			participante.setId(UuidGenerator.getInstance().generate());
			// The current time in milliseconds serves as the record version.
			participante.setVersao(System.currentTimeMillis());
			participante.setAcidenteTrabalho(acidenteTrabalho);
			participante.setParticipante(trabalhador);
			participante.setPapel(PapelParticipanteAcidente.PARTICIPANTE);
			// The item is added to the list only after this save succeeds, so on SQLException the
			// rows stay as they were.
			new AcidenteTrabalhoService().salvarParticipante(participante);
			// Inserted before the trailing "add participant" placeholder
			int index = participantes.size() - 1;
			participantes.add(index, participante);
			notifyItemInserted(index);
		} catch (SQLException e) {
			Funcoes.mostrarMensagem(activity, e.getMessage() + ". Falha ao incluir participante");
		}
	}


	@Override
	public void onClick(View view) {
		// Every clickable view carries its adapter position as a tag from onBindViewHolder, and
		// the view id decides the action.
		if (view.getId() == R.id.imgRemover) {
			Integer pos = (Integer) view.getTag();
			final AcidenteInvestigacaoParticipante participante = participantes.get(pos);
			final int posicao = pos;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.confirmacao_exclusao)
					.setMessage(R.string.alerta_excluir_registro)
					.setPositiveButton(R.string.sim,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removal only marks the in-memory item with a deletion time
									// and a new version, and notifyItemChanged rebinds the row as
									// "deleted".
									participante.setExcluidoEm(new Date());
									participante.setVersao(System.currentTimeMillis());
									participantes.set(posicao, participante);
									notifyItemChanged(posicao);
								}
							})
					.setNegativeButton(R.string.nao, null);
			builder.show();
		} else if (view.getId() == R.id.tvNomeFuncionario || view.getId() == R.id.imgAdd) {
			Intent intent = new Intent(activity, TrabalhadorSearchableActivity.class);
			intent.setAction("trabalhador");
			// The checkbox is looked up in the activity's layout, not in the row; if it is missing
			// or unchecked, the all-clients flag is left out.
			CheckBox ckOutrosProjetos = activity.findViewById(R.id.ckVerTrabalhadoresOutrosProjetos);

			if(ckOutrosProjetos != null && ckOutrosProjetos.isChecked()) {
				intent.putExtra("parametro_todos_clientes", true);
			}
			intent.putExtra("parametro_ids_registros_selecionados", getIdsTrabalhadores());
			// The chosen worker comes back through the activity's onActivityResult under this
			// request code.
			activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR_PARTICIPANTE);
		} else if (view.getId() == R.id.btnAssinar) {
			Integer posicao = (int) view.getTag();
			// Yields null when the list is empty; otherwise the participant id as a string is the
			// signature's source record.
			String idParticipante = participantes != null && !participantes.isEmpty() && participantes.get(posicao) != null ? Funcoes.getStringUUID(participantes.get(posicao).getId()) : null;

			String idTrabalhador = null;
			if (participantes != null && participantes.get(posicao) != null && participantes.get(posicao).getParticipante() != null) {
				idTrabalhador = Funcoes.getStringUUID(participantes.get(posicao).getParticipante().getId());
			}

			EnderecoService service = new EnderecoService();
			// A true result from the location check stops here, so the signature screen opens only
			// when it returns false.
			if (service.verifyLocation(activity, activity.getString(R.string.assinatura).toLowerCase(Locale.ROOT))) {
				return;
			}

			Intent intent = new Intent(activity, AssinaturaActivity.class);
			intent.putExtra("signer_id", idTrabalhador);
			intent.putExtra("signer_type", SignerType.TEAM.getPrefix());

			intent.putExtra("signature_type", AssinaturaTipo.ASSINATURA_INVESTIGACAO_ACIDENTE.getFolder());
			intent.putExtra("signature_source", idParticipante);

			activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA);
		}
	}

	/**
	 * Stores the caller's list itself, so any placeholder added here also lands in that list.
	 */
	public void setParticipantes(List<AcidenteInvestigacaoParticipante> participantes) {
		this.participantes = participantes;
		if (this.participantes == null) {
			this.participantes = new ArrayList<>();
		}
		// Keeps an empty placeholder item at the end for the "add participant" row
		if (this.participantes.isEmpty()) {
			this.participantes.add(new AcidenteInvestigacaoParticipante());
		}
		// A last item with an accident set is a real record, so a placeholder is appended; loading
		// [A, B] gives [A, B, empty], while a list that already ends in an empty item is left
		// alone.
		if (this.participantes.get(this.participantes.size() - 1).getAcidenteTrabalho() != null) {
			this.participantes.add(new AcidenteInvestigacaoParticipante());
		}
	}

	@Override
	public void onBindViewHolder(EquipeAnaliseParticipantesViewHolder holder, int position) {
		// Skips positions past the end of a non-empty list.
		if (!participantes.isEmpty() && participantes.size() <= position) {
			return;
		}
		AcidenteInvestigacaoParticipante participante = participantes.get(position);
		holder.tvEnvolvido.setTag(position);
		holder.imgRemover.setTag(position);
		holder.imgAdd.setTag(position);
		holder.btnAssinar.setTag(position);
		// A null id marks the placeholder row: only the add icon shows.
		if (participante.getId() == null) {
			holder.tvEnvolvido.setText(R.string.adicionar_participante);
			holder.imgAdd.setVisibility(View.VISIBLE);
			holder.imgRemover.setVisibility(View.GONE);
			holder.btnAssinar.setVisibility(View.GONE);
		} else if (participante.getExcluidoEm() == null) {
			holder.tvEnvolvido.setText(
					participante.getParticipante() != null
							&& !Strings.isNullOrEmpty(participante.getParticipante().getNome()) ?
							participante.getParticipante().getNome() : ""
			);
			holder.imgAdd.setVisibility(View.GONE);
			holder.imgRemover.setVisibility(View.VISIBLE);
			// A non-empty signature path switches the button to "redo signature"; otherwise the
			// text captured at holder creation is restored, since holders are recycled and may
			// still show the other text.
			if (participante.getAssinatura() != null && participante.getAssinatura().getCaminhoAssinatura() != null
					&& !"".equals(participante.getAssinatura().getCaminhoAssinatura())) {
				holder.btnAssinar.setText(R.string.refazer_assinatura);
			} else {
				holder.btnAssinar.setText(holder.textoAssinarPadrao);
			}
			holder.btnAssinar.setVisibility(View.VISIBLE);

		} else {
			holder.tvEnvolvido.setText(R.string.registro_excluido);
			holder.imgRemover.setVisibility(View.GONE);
			holder.imgAdd.setVisibility(View.GONE);
			holder.btnAssinar.setVisibility(View.GONE);
		}
	}

	@Override
	public EquipeAnaliseParticipantesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater mInflater = LayoutInflater.from(activity);
		View view = mInflater.inflate(R.layout.item_ocorrencia_equipe_analise, parent, false);
		try {
			// The DAO is created again for every new holder; on failure the error is logged and
			// shown, and the holder is still returned.
			participanteDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteInvestigacaoParticipante.class);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			Funcoes.mostrarMensagem(activity, "Erro ao iniciar a tela");
		}
		return new EquipeAnaliseParticipantesViewHolder(view);
	}

	public List<AcidenteInvestigacaoParticipante> getParticipantes() {
		return participantes;
	}

	public void setAcidenteTrabalho(AcidenteTrabalho acidenteTrabalho) {
		this.acidenteTrabalho = acidenteTrabalho;
	}


	class EquipeAnaliseParticipantesViewHolder extends RecyclerView.ViewHolder {
		TextView tvEnvolvido;
		ImageView imgAdd;
		ImageView imgRemover;
		Button btnAssinar;
		CharSequence textoAssinarPadrao;

		public EquipeAnaliseParticipantesViewHolder(View itemView) {
			super(itemView);
			tvEnvolvido = itemView.findViewById(R.id.tvNomeFuncionario);
			imgAdd = itemView.findViewById(R.id.imgAdd);
			imgRemover = itemView.findViewById(R.id.imgRemover);
			btnAssinar = itemView.findViewById(R.id.btnAssinar);
			// Keeps the layout's own button text so onBindViewHolder can put it back.
			textoAssinarPadrao = btnAssinar.getText();
			// All four views share the adapter as their listener, and its onClick tells them apart
			// by view id.
			tvEnvolvido.setOnClickListener(EquipeAnaliseParticipantesAdapter.this);
			imgAdd.setOnClickListener(EquipeAnaliseParticipantesAdapter.this);
			imgRemover.setOnClickListener(EquipeAnaliseParticipantesAdapter.this);
			btnAssinar.setOnClickListener(EquipeAnaliseParticipantesAdapter.this);
		}
	}

	public void setTrabalhador(Trabalhador trabalhador) {
		this.trabalhador = trabalhador;
	}
}
