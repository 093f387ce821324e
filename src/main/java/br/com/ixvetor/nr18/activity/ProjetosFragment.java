/*
 * Shows the currently selected project (an Obra found by the id held in Moblean) with its latest
 * checklist history, and sends the user's taps to the screens that start, continue, export or edit
 * a checklist. listar reloads the project from local DAOs on every resume and stores it in the
 * projeto field. It also sets which buttons are visible and wired, and the click handlers and
 * dialogs then read that same field, so they rely on listar having already found a project. Remote
 * refreshes go through atualizarRemoto, and those services report back through the ApiInterface
 * callbacks at the end, which all forward to ApiResultDispatcher. Deleting a project and
 * discarding a checklist act on local storage, keyed by the project id.
 */
package br.com.ixvetor.nr18.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.RotaSeguranca;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.cidade.EnderecoService;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.cliente.ClienteParametroService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.dao.ClienteDao;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.norma.NormaService;
import br.com.ixvetor.nr18.projeto.ProjetoActivity;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Fragment for the project home screen; it is its own click listener for every button and the
 * receiver for the remote services it starts.
 */
public class ProjetosFragment extends BaseFragment implements View.OnClickListener, ApiInterface {
	/**
	 * Request codes that onActivityResult uses to tell results apart: 1 returns from the project
	 * edit screen, 2 from the export screen.
	 */
	private static final int REQUEST_CODE_CADASTRO_PROJETO = 1;

	private static final int REQUEST_CODE_EXPORTAR_PROJETO = 2;
	private LinearLayout llProjetos;
	private TextView tvProjeto;
	private TextView tvCliente;
	private TextView tvEnderecoProjeto;
	private TextView tvDataCriacao;
	private TextView tvDataPreenchimento;
	private TextView tvEditar;
	private TextView btnNovo;
	private TextView btnFinalizar;
	private TextView btnContinuar;
	private TextView btnMaisOpcoes;
	private TextView txtListaVazia;
	private Button tvChecklistAlterado;
	private TextView tvInformacoesCarregadas;
	private Button btnEditarChecklist;

	/**
	 * The selected project with its latest checklist history attached by listar; null when the
	 * selected id has no local record, in which case the empty-list text is shown instead of the
	 * project block.
	 */
	private Obra projeto;

	/**
	 * Builds and starts the intent for the sector screens. btnNovo opens the environment chooser
	 * with multiple selection and FLAG_ACTIVITY_NO_HISTORY, so the chooser leaves the back stack
	 * once the user moves on; any other view opens SetoresActivity. btnMaisOpcoes also sets the
	 * import flag. Both intents carry the project id as a UUID string and, when a history exists,
	 * its id too. It returns silently if no project is loaded, and it starts a foreman refresh
	 * before launching.
	 */
	private void abrirSetoresActivity(View view) {
		if(projeto == null) return;

		carregarEncarregados();

		Intent i;
		if(view.getId() == R.id.btnNovo) {
			i = new Intent(getActivity(), ListagemSetoresActivity.class);
			i.setAction("action_start_checklist_choose_environment");
			i.putExtra("extra_multiple_selection", true);
			i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else {
			i = new Intent(getActivity(), SetoresActivity.class);
		}
		if(view.getId() == R.id.btnMaisOpcoes) {
			i.putExtra("importacao_mais_opcoes", true);
		}
		i.putExtra("parametro_id_projeto", Funcoes.getStringUUID(projeto.getId()));
		if(projeto.getChecklistHistorico() != null) {
			i.putExtra("id_checklist_historico", Funcoes.getStringUUID(projeto.getChecklistHistorico().getId()));
		}
		getActivity().startActivity(i);
	}

	/**
	 * Fills the two date lines and the counter block from the latest checklist history. Each date
	 * turns dark red once it is more than 48 hours from now; the difference is absolute, so a
	 * future timestamp counts the same way. Example: created 50 hours ago gives timeHours 50,
	 * which is above 48, so the text is red; 47 hours stays light gray. When the fragment has no
	 * activity the date texts become empty strings.
	 */
	private void apresentarInformacoes() {
		String text = "";

		if(projeto != null && projeto.getChecklistHistorico() != null) {
			if(projeto.getChecklistHistorico().getDataHoraCriacao() != null) {
				tvDataCriacao.setText(getActivity() == null ? text : getActivity().getResources().getString(R.string.data_checklist_variavel, DatePickerEditText.SDF_DATA_HORA_BR.format(projeto.getChecklistHistorico().getDataHoraCriacao())));
				// TimeUnit.HOURS.convert truncates, so 48 h 59 min converts to 48 and is not red
				// yet; only 49 whole hours or more passes the check.
				long timeDif = Math.abs((new Date()).getTime() - projeto.getChecklistHistorico().getDataHoraCriacao().getTime());
				long timeHours = TimeUnit.HOURS.convert(timeDif, TimeUnit.MILLISECONDS);

				if(timeHours > 48) {
					tvDataCriacao.setTextColor(ContextCompat.getColor(getContext(), R.color.vermelho_escuro));
				} else {
					tvDataCriacao.setTextColor(ContextCompat.getColor(getContext(), R.color.cinza_onsafety_claro));;
				}

			} else {
				tvDataCriacao.setText(getActivity() == null ? text : getActivity().getResources().getString(R.string.data_checklist_variavel, "não carregada"));
			}

			if(projeto.getChecklistHistorico().getDataHoraPreenchimento() != null) {
				tvDataPreenchimento.setText(getActivity() == null ? text : getActivity().getResources().getString(R.string.data_checklist_exportacao, DatePickerEditText.SDF_DATA_HORA_BR.format(projeto.getChecklistHistorico().getDataHoraPreenchimento())));
				long timeDif = Math.abs((new Date()).getTime() - projeto.getChecklistHistorico().getDataHoraPreenchimento().getTime());
				long timeHours = TimeUnit.HOURS.convert(timeDif, TimeUnit.MILLISECONDS);

				if(timeHours > 48) {
					tvDataPreenchimento.setTextColor(ContextCompat.getColor(getActivity(), R.color.vermelho_escuro));
				} else {
					tvDataPreenchimento.setTextColor(ContextCompat.getColor(getActivity(), R.color.cinza_onsafety_claro));
				}
			} else {
				tvDataPreenchimento.setText(getActivity() == null ? text : getActivity().getResources().getString(R.string.data_checklist_exportacao, "não exportada"));
			}
			// All counters come from local queries. If any query throws, the whole block is
			// hidden, so partial numbers are never shown.
			try {
				int countSetor = new ChecklistValorDao().contarSetor(projeto.getChecklistHistorico());
				int countSetorGrupo = new ChecklistValorDao().contarSetorGrupo(projeto.getChecklistHistorico());
				int countItem = new ChecklistValorDao().contar(projeto.getChecklistHistorico());
				int countItemModelo = new ChecklistValorDao().contarModelo(projeto.getId());

				int countChecklistHistorico = new ChecklistHistoricoService().contar(projeto.getId());
				long countChecklistModelo = new ChecklistService().contar();

				tvInformacoesCarregadas.setVisibility(View.VISIBLE);
				// Argument order: history count, sectors, groups, filled items, template items for
				// this project, then the total number of checklist templates.
				tvInformacoesCarregadas.setText(
						String.format("Histórico: %s\nAmbientes: %s\nGrupos: %s\nItens: %s de %s no modelo\n\nChecklists: %s",
								countChecklistHistorico, countSetor, countSetorGrupo, countItem, countItemModelo, countChecklistModelo)
				);
			} catch(Exception e) {
				tvInformacoesCarregadas.setVisibility(View.GONE);
			}

		} else {
			// With no project or no history, the "not loaded" and "not exported" placeholders are
			// shown in gray and the counters are hidden.
			tvDataCriacao.setText(getActivity() == null ? text : getActivity().getResources().getString(R.string.data_checklist_variavel, "não carregada"));
			tvDataPreenchimento.setText(getActivity() == null ? text : getActivity().getResources().getString(R.string.data_checklist_exportacao, "não exportada"));
			if(getActivity() != null) {
				tvDataCriacao.setTextColor(ContextCompat.getColor(getActivity(), R.color.cinza_onsafety_claro));
				tvDataPreenchimento.setTextColor(ContextCompat.getColor(getActivity(), R.color.cinza_onsafety_claro));
			}
			tvInformacoesCarregadas.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks before deleting a project, using a dialog with a confirmation checkbox. The positive
	 * button gets a null listener in the builder and is replaced in onShow, so tapping it with the
	 * box unticked shows a message and keeps the dialog open instead of closing it by default.
	 */
	private void confirmarExcluir(final Obra projeto) {
		String mensagem = getActivity().getResources().getString(R.string.mensagem_confirmacao_excluir_projeto);
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View dialogView = layoutInflater.inflate(R.layout.dialog_confirmacao_novo, null);
		TextView tvMensagem = (TextView) dialogView.findViewById(R.id.tvMensagem);
		tvMensagem.setText(mensagem);
		final Dialog alerta = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.leia_antes_de_continuar)
				.setView(dialogView)
				.setPositiveButton(R.string.sim, null)
				.setNegativeButton(R.string.nao_e_voltar, null)
				.create();

		alerta.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {

				// Dialog buttons exist only once the dialog is shown, which is why the listener is
				// attached inside onShow.
				Button buttonPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				buttonPositive.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						CheckBox ckConfirmacao = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.ckConfirmacao);
						if(ckConfirmacao != null && ckConfirmacao.isChecked()) {
							RotaSegurancaDao rotaSegurancaDao = new RotaSegurancaDao();
							RotaSegurancaItemDao rotaSegurancaItemDao = new RotaSegurancaItemDao();

							// Removes every local record tied to the project id: checklist
							// histories, sector groups, sectors, checklist values, the project
							// itself, user links, safety routes with their items, workers and
							// foremen.
							new ChecklistHistoricoService().excluirProjeto(projeto.getId());
							new SetorGrupoService().excluirPorProjeto(projeto.getId());
							new SetorService().excluirDeProjeto(projeto.getId());
							new ChecklistValorDao().excluirListaProjeto(projeto.getId());
							new ObraDao().excluir(projeto.getId());
							new UsuarioProjetoDao().excluirDeProjeto(projeto.getId());

							// Each route's items are deleted before the route itself.
							List<RotaSeguranca> listaRotasSeguranca = rotaSegurancaDao.listarPorIdProjeto(projeto.getId(), null, "");
							for(RotaSeguranca rotaSeguranca : listaRotasSeguranca) {
								rotaSegurancaItemDao.excluirPorIdRota(rotaSeguranca.getId());
								rotaSegurancaDao.excluir(rotaSeguranca);
							}

							new TrabalhadorService().excluirPermanentementeDeProjeto(projeto.getId());
							new EncarregadoService().excluirDeProjeto(projeto.getId());

							// After deleting, the main activity refreshes its allowed projects,
							// and the dialog is closed by hand because the default dismiss was
							// replaced.
							Funcoes.mostrarMensagem(getActivity(), "Projeto excluido com sucesso!");
							((PrincipalActivity) getActivity()).atualizarProjetosPermitidos();
							dialog.dismiss();
						} else {
							Funcoes.mostrarMensagem(getActivity(), R.string.marque_checkbox_para_continuar);
						}
					}
				});
			}
		});

		if(!getActivity().isFinishing())
			alerta.show();
	}

	/**
	 * Decides whether a new checklist may start. With no history it opens right away. A history
	 * that was never exported blocks the start with an info dialog quoting its creation time.
	 * Otherwise the export time is compared with the cutoff: a newer export opens directly, an
	 * older one needs the checkbox dialog.
	 */
	private void confirmarNovo(final View view) {

		// The cutoff is 15 minutes before now. For example, if
		// the last export was at 10:00, a new checklist opens without confirmation until 10:15 and
		// needs the checkbox dialog after that.
		Calendar dataLimite = new GregorianCalendar();
		dataLimite.add(Calendar.MINUTE, -15);

		if(projeto.getChecklistHistorico() == null) {
			abrirSetoresActivity(view);
		} else {
			if(projeto.getChecklistHistorico().getDataHoraPreenchimento() == null) {
				// The message template gets the creation time, or the "not loaded" text when that
				// time is missing.
				String msgConfirmacao = String.format(getString(R.string.mensagem_impossivel_iniciar_checklist),
						projeto.getChecklistHistorico().getDataHoraCriacao() == null ? "não carregada" : DatePickerEditText.SDF_DATA_HORA_BR.format(projeto.getChecklistHistorico().getDataHoraCriacao()));
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.nao_permitido_iniciar_checklist)
						.setMessage(msgConfirmacao)
						.setPositiveButton(R.string.ok, null)
						.show();
			} else {
				// after() is strict, so an export exactly at the cutoff instant still needs
				// confirmation.
				if(projeto.getChecklistHistorico().getDataHoraPreenchimento().after(dataLimite.getTime())) {
					abrirSetoresActivity(view);
				} else {
					String mensagem = getActivity().getResources().getString(R.string.mensagem_confirmacao_novo_checklist_com_variavel, DatePickerEditText.SDF_DATA_HORA_BR.format(projeto.getChecklistHistorico().getDataHoraPreenchimento()));
					LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
					View dialogView = layoutInflater.inflate(R.layout.dialog_confirmacao_novo, null);
					TextView tvMensagem = (TextView) dialogView.findViewById(R.id.tvMensagem);
					tvMensagem.setText(mensagem);
					final Dialog alerta = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.leia_antes_de_continuar)
							.setView(dialogView)
							.setPositiveButton(R.string.sim, null)
							.setNegativeButton(R.string.nao_e_voltar, null)
							.create();

					alerta.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(final DialogInterface dialog) {

							// As in confirmarExcluir, the positive listener is replaced after
							// show, so an unticked box keeps the dialog open.
							Button buttonPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
							buttonPositive.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									CheckBox ckConfirmacao = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.ckConfirmacao);
									if(ckConfirmacao != null && ckConfirmacao.isChecked()) {
										// The outer view is passed, not v, so abrirSetoresActivity
										// still sees btnNovo's id and opens the environment
										// chooser.
										abrirSetoresActivity(view);
										dialog.dismiss();
									} else {
										Funcoes.mostrarMensagem(getActivity(), R.string.marque_checkbox_para_continuar);
									}
								}
							});
						}
					});
					alerta.show();
				}
			}
		}
	}

	/**
	 * Asks EnderecoService for the last known location, tagged with the inspection context;
	 * skipped when the fragment is detached.
	 */
	private void ultimaLocalizacao() {
		if(getActivity() != null)
			new EnderecoService().ultimaLocalizacao(getActivity(), "inspeção");
	}

	/**
	 * Shows the "checklist changed" button only within 12 hours of the stored change timestamp,
	 * and in that window it also starts a remote refresh. 43,200,000 ms is 12 × 60 × 60 × 1000. A
	 * missing key reads as 0, so the difference equals the current epoch time and the button stays
	 * hidden. onClick removes the timestamp once changes have been applied.
	 */
	private void verificarAlteracaoChecklist() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

		final Long tempoAlteracao = preferences.getLong(Preferencias.getTimestampConfiguracaoChecklistAlteradaProjeto(), 0);
		if( (System.currentTimeMillis() - tempoAlteracao) > 43200000 ){  //cancela se já ultrapassou 12 horas
			tvChecklistAlterado.setVisibility(View.GONE);
			return;
		}
		tvChecklistAlterado.setVisibility(View.VISIBLE);
		atualizarRemoto(false);
	}

	/**
	 * Starts remote refreshes for norms, sectors of the selected project, sector groups and
	 * checklist templates. Each one reports back through this fragment's ApiInterface callbacks,
	 * and the flag tells each whether to show progress.
	 */
	public void atualizarRemoto(boolean mostrarProgress){
		new NormaService().atualizar(this, mostrarProgress);
		new SetorService().atualizar(this, mostrarProgress, Moblean.getIdProjetoSelecionado());
		new SetorGrupoService().atualizar(this, mostrarProgress);
		new ChecklistService().atualizar(this, mostrarProgress);
	}

	@Override
	public void listar(String filtro) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
		preferences.edit().remove(Preferencias.getEscolhaAposChecklist()).apply();

		ObraDao obraDao = new ObraDao();
		projeto = obraDao.localizarPorId(Moblean.getIdProjetoSelecionado());

		if(projeto == null) {
			llProjetos.setVisibility(View.GONE);
			txtListaVazia.setVisibility(View.VISIBLE);
			// The empty text is re-enabled here because a tap on it disables it until the next
			// listing.
			txtListaVazia.setEnabled(true);
			txtListaVazia.setOnClickListener(this);
			return;
		}

		llProjetos.setVisibility(View.VISIBLE);
		txtListaVazia.setVisibility(View.GONE);
		txtListaVazia.setOnClickListener(null);

		ChecklistHistoricoService checklistHistoricoService = new ChecklistHistoricoService();
		projeto.setChecklistHistorico(checklistHistoricoService.localizarUltimoHistorico(projeto.getId()));
		tvProjeto.setOnClickListener(this);
		if(projeto != null && projeto.isExportado()) {
			tvProjeto.setText(projeto.getNome());
		} else {
			// A project that was never exported gets a "(novo)" suffix.
			tvProjeto.setText(String.format("%s (novo)", projeto.getNome()));
		}

		ClienteDao clienteDao = new ClienteDao();
		Cliente cliente = clienteDao.localizarPorId(projeto.getIdCliente());
		// The client name is shown only when the project's client differs from the logged-in
		// user's own client.
		if(cliente != null && !projeto.getIdCliente().equals(Moblean.getUsuarioLogado().getIdCliente())) {
			tvCliente.setVisibility(View.VISIBLE);
			tvCliente.setText(cliente.getNome());
		} else {
			tvCliente.setVisibility(View.GONE);
		}

		tvEnderecoProjeto.setText(projeto.getEnderecoCompleto());

		int countSetorProjeto = new SetorService().contarPorObra(projeto);
		if (countSetorProjeto > 0){
			btnEditarChecklist.setVisibility(View.VISIBLE);
		} else {
			btnEditarChecklist.setVisibility(View.GONE);
		}

		apresentarInformacoes();

		tvEditar.setOnClickListener(this);
		btnContinuar.setOnClickListener(this);
		if(projeto.isExportado()) {
			btnNovo.setVisibility(View.VISIBLE);
			btnNovo.setOnClickListener(this);
			btnMaisOpcoes.setVisibility(View.VISIBLE);
			btnMaisOpcoes.setOnClickListener(this);
		} else {
			btnNovo.setVisibility(View.GONE);
			btnMaisOpcoes.setVisibility(View.GONE);
		}
		if(projeto.getChecklistHistorico() != null) {
			btnFinalizar.setVisibility(View.VISIBLE);
			btnFinalizar.setOnClickListener(this);
		} else {
			btnFinalizar.setVisibility(View.GONE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_EXPORTAR_PROJETO:
				if(resultCode == Activity.RESULT_OK)
					((PrincipalActivity)getActivity()).relistar();
				break;
			case REQUEST_CODE_CADASTRO_PROJETO:
				if(resultCode == Activity.RESULT_OK) {
					((PrincipalActivity) getActivity()).atualizarProjetosPermitidos();
					((PrincipalActivity) getActivity()).selecionarProjeto(projeto);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.btnFinalizar) {
			if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.INSPECAO_CHECKLIST_CADASTRAR)) return;

			Intent i = new Intent(getActivity(), ExportacaoActivity.class);
			i.putExtra("parametro_id_projeto", Funcoes.getStringUUID(projeto.getId()));
			i.putExtra("tipo_exportacao", "tipo_exportacao_checklist");
			startActivityForResult(i, REQUEST_CODE_EXPORTAR_PROJETO);
		} else if(v.getId() == R.id.btnMaisOpcoes) {
			if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.INSPECAO_CHECKLIST_CADASTRAR)) return;
			atualizarRemoto(false);

			abrirSetoresActivity(v);
		} else if(v.getId() == R.id.btnNovo) {
			if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.GERAR_NOVO_CHECKLIST_VAZIO)) return;

			boolean failed;
			// verifyLocation returns true when it has just shown the permission prompt, so the new
			// checklist waits until the user grants it and taps again.
			failed = verifyLocation();

			if(failed) return;

			atualizarRemoto(false);
			confirmarNovo(v);
		} else if(v.getId() == R.id.tvProjeto || v.getId() == R.id.btnContinuar) {
			if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.INSPECAO_CHECKLIST_CADASTRAR)) return;

			atualizarRemoto(false);
			abrirSetoresActivity(v);
		} else if(v.getId() == R.id.tvVerDetalhes) {
			if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.ESTABELECIMENTO_VER)) return;
			// tvVerDetalhes is the view held in tvEditar. The details dialog offers Back, Discard
			// and Edit. For a project never exported, the negative slot is then set to Delete,
			// replacing Discard, because a builder keeps one negative button.
			ClienteDao clienteDao = new ClienteDao();
			Cliente cliente = clienteDao.localizarPorId(projeto.getIdCliente());
			final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			final View dialogView = layoutInflater.inflate(R.layout.dialog_projeto_info, null);

			final TextView tvNome = (TextView) dialogView.findViewById(R.id.tvNome);
			final TextView tvEndereco = (TextView) dialogView.findViewById(R.id.tvEndereco);
			final TextView tvEmpresa = (TextView) dialogView.findViewById(R.id.tvEmpresa);
			final TextView tvTelefone = (TextView) dialogView.findViewById(R.id.tvTelefone);

			tvNome.setText(projeto.getNome());
			tvEndereco.setText(projeto.getEnderecoCompleto());
			if(cliente != null)
				tvEmpresa.setText(cliente.getNome());
			tvTelefone.setText(projeto.getFone());

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.detalhe_projeto)
					.setView(dialogView)
					.setPositiveButton("Voltar", null)
					.setNegativeButton("Descartar checklist atual do app", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.leia_antes_de_continuar)
									.setMessage("Ao descartar este checklist, todas informações coletadas neste checklist que não foram exportadas serão perdidas. Deseja continuar?")
									.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// Discarding removes the project's histories and
											// checklist values but keeps the project and its
											// sectors, then reloads the screen, with a remote
											// refresh when connected.
											Crashlytics.log("Clicou para descartar o checklist atual");
											new ChecklistHistoricoService().excluirProjeto(projeto.getId());
											new ChecklistValorDao().excluirListaProjeto(projeto.getId());
											recarregarTela("");
										}
									})
									.setNegativeButton(R.string.nao_e_voltar, null)
									.show();
						}
					})
					.setNeutralButton(R.string.editar, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.ESTABELECIMENTO_ALTERAR)) return;
							Intent intent = new Intent(getActivity(), ProjetoActivity.class);
							intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(projeto.getId()));
							startActivityForResult(intent, REQUEST_CODE_CADASTRO_PROJETO);
						}
					});

			if(!projeto.isExportado()){
				alertDialogBuilder.setNegativeButton(R.string.excluir, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmarExcluir(projeto);
					}
				});
			}

			alertDialogBuilder.show();
		} else if(v.getId() == R.id.txtListaVazia) {
			// Stays disabled until listar runs again and re-enables it, so repeated taps do not
			// queue more refreshes.
			txtListaVazia.setEnabled(false);
			((PrincipalActivity)getActivity()).atualizarProjetos();
		} else if(v.getId() == R.id.tvChecklistAlterado) {
			if(getActivity() == null){
				return;
			}
			// A project with no history has nothing to update, so a toast ends the action.
			if (projeto != null && projeto.getChecklistHistorico() == null){
				Toast.makeText(getActivity(), R.string.checklist_sem_alteracao, Toast.LENGTH_SHORT).show();
				return;
			}

			atualizarRemoto(false);

			// Applies template changes to the current history's values and returns the number of
			// rows changed. Zero selects the no-change message; otherwise the count fills the
			// template, so 3 yields the changed message with 3.
			final int linhasAfetadas = new ChecklistValorDao().aplicarAtualizacoesChecklist(projeto.getId(), projeto.getChecklistHistorico(), null);

			String msgInformacao;
			if(linhasAfetadas == 0){
				msgInformacao = getString(R.string.modelo_checklist_sem_alteracao);
			} else {
				msgInformacao = getString(R.string.modelo_checklist_com_alteracao, linhasAfetadas);
			}

			new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.titulo_atualizacao_modelo_checklist_atual)
					.setMessage(msgInformacao)
					.setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only when something changed does it open the sectors and clear the
							// change timestamp, which hides the button on the next
							// verificarAlteracaoChecklist.
							if(linhasAfetadas != 0){
								abrirSetoresActivity(v);

								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
								preferences.edit().remove(Preferencias.getTimestampConfiguracaoChecklistAlteradaProjeto()).apply();
							}
						}
					})
					.setNegativeButton(null, null)
					.show();
		} else if(v.getId() == R.id.btnEditarChecklist) {
			// Opens the sector list in template editing mode, with no project extras.
			Intent i = new Intent(getActivity(), ListagemSetoresActivity.class);
			if(getActivity() == null){
				return;
			}

			i.setAction("action_edit_checklist_template");
			getActivity().startActivity(i);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.removeItem(R.id.menu_buscar);
		inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);
		inflater.inflate(R.menu.menu_atualizar, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		CoordinatorLayout layout = (CoordinatorLayout) inflater.inflate(R.layout.fragment_projetos, container, false);

		ClienteParametroService clienteParametroService = new ClienteParametroService(getActivity());
		clienteParametroService.carregar(ClienteParametro.LIMITE_ITENS_CHECKLIST_PROJETO, true);


		llProjetos = (LinearLayout) layout.findViewById(R.id.llProjetos);
		txtListaVazia = (TextView) layout.findViewById(R.id.txtListaVazia);
		tvProjeto = (TextView) layout.findViewById(R.id.tvProjeto);
		tvCliente = (TextView) layout.findViewById(R.id.tvCliente);
		tvEnderecoProjeto = (TextView) layout.findViewById(R.id.tvEnderecoProjeto);
		tvDataCriacao = (TextView) layout.findViewById(R.id.tvDataCriacao);
		tvDataPreenchimento = (TextView) layout.findViewById(R.id.tvDataPreenchimento);
		tvEditar = (TextView) layout.findViewById(R.id.tvVerDetalhes);
		btnContinuar = (TextView) layout.findViewById(R.id.btnContinuar);
		btnNovo = (TextView) layout.findViewById(R.id.btnNovo);
		btnFinalizar = (TextView) layout.findViewById(R.id.btnFinalizar);
		btnMaisOpcoes = (TextView) layout.findViewById(R.id.btnMaisOpcoes);
		tvChecklistAlterado = (Button) layout.findViewById(R.id.tvChecklistAlterado);
		tvChecklistAlterado.setOnClickListener(this);

		tvInformacoesCarregadas = layout.findViewById(R.id.tvInformacoesCarregadas);

		btnEditarChecklist = layout.findViewById(R.id.btnEditarChecklist);
		btnEditarChecklist.setOnClickListener(this);

		if(savedInstanceState == null) {
			AvaliarAppUtil avaliarAppUtil = AvaliarAppUtil.getInstance();
			avaliarAppUtil.verificarESolicitarAvaliacao(getActivity(), layout);
		}

		return layout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_atualizar:
				atualizarRemoto(true);
				apresentarInformacoes();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		listar("");
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	verificarAlteracaoChecklist();
	}

	@Override
	public void recarregarTela(String filtro) {
		if(Conectividade.isConnected()) {
			atualizarRemoto(false);
			carregarEncarregados();
		}
		listar(filtro);
	}

	/**
	 * Returns true only when GPS is on, fine location is not granted and no rationale would be
	 * shown; in that case it shows a dialog whose OK requests the permission. When the permission
	 * is granted it fetches the last location and returns false. When GPS is off, or the
	 * permission is denied with a rationale available, it returns false and does nothing.
	 */
	public boolean verifyLocation() {
		boolean failed = false;

		LocationManager locationManager = (LocationManager) requireActivity().getApplication().getSystemService(Context.LOCATION_SERVICE);
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			if(ContextCompat.checkSelfPermission(Moblean.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
				failed = true;

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.titulo_permissao_localizacao);
				builder.setMessage(getString(R.string.mensagem_permissao_localizacao, "inspeção"));
				builder.setPositiveButton(R.string.ok, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, Funcoes.PERMISSOES_LOCALIZACAO);
							}
						})
						.show();
			} else if(ContextCompat.checkSelfPermission(Moblean.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				ultimaLocalizacao();
			}
		}
		return failed;
	}

    /**
     * Refreshes foremen through EncarregadoService, which reports back through this fragment's
     * ApiInterface callbacks.
     */
    public void carregarEncarregados(){
	    new EncarregadoService().atualizar(this);
	}

	@Override
	public void escreverStatus(TipoOperacao tipo, final StatusOperacao status, final String mensagem) {
		ApiResultDispatcher.dispatchStatus(this, tipo, status, mensagem);
	}

	@Override
	public void onError(Throwable t, Response response) {
		ApiResultDispatcher.handleResponseOrError(this, t, response);
	}

	@Override
	public void onProgress(int total, String mensagem) {
		ApiResultDispatcher.handleProgress(this, total, mensagem);
	}

	@Override
	public void onResult(String responseString) {
		ApiResultDispatcher.logResponseBody(this, responseString);
	}
}
