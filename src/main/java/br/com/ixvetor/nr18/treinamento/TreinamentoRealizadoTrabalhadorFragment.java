/*
 * Lists the workers attached to the training record owned by the host
 * TreinamentoRealizadoCadastroActivity, showing one scheduled date at a time and letting the user
 * step through the dates. Workers are added from a multi-select search, a biometric read or a
 * scanned code. Each of these returns through onActivityResult into adicionarTrabalhador, which
 * saves the worker row with ORMLite, creates its per-date rows through TreinamentoRealizadoService
 * and refreshes the adapter. Signatures finished in other screens are attached to the matching
 * per-date row when their result comes back. The host activity must be created first, because
 * every record lookup and the floating buttons go through it.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TreinamentoRealizadoTrabalhadorFragment extends Fragment implements View.OnClickListener {

    /**
     * Formats the selected date as day/month/year for the tvData label.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    private TreinamentoRealizadoTrabalhadorAdapter adapter;
    private TextView tvListaVazia;
    private TextView tvData;
    private ImageButton btnProximo;
    private ImageButton btnAnterior;

    /**
     * Either null, when there are no dates, or an element of datas; the previous and next buttons
     * find their position with indexOf on this object.
     */
    private TreinamentoRealizadoData dataSelecionada;
    private List<TreinamentoRealizadoData> datas = new ArrayList<>();

    /**
     * Cleared before each batch of search results and set by adicionarTrabalhador when a worker is
     * already listed, so the warning appears once per batch.
     */
    private boolean duplicity = false;

    /**
     * Set through the setter before a code-scan signature starts; the
     * REQUEST_CODE_ASSINATURA_CODIGO result writes the new signature into this row.
     */
    private TreinamentoRealizadoTrabalhadorData trtdSelecionadoParaAssinatura;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.treinamento_realizado_trabalhador_fragment, container, false);

        btnAnterior = view.findViewById(R.id.btnAnterior);
        btnProximo = view.findViewById(R.id.btnProximo);
        btnAnterior.setOnClickListener(this);
        btnProximo.setOnClickListener(this);
        tvData = view.findViewById(R.id.tvData);

        RecyclerView rvItens = view.findViewById(R.id.rvItens);
        adapter = new TreinamentoRealizadoTrabalhadorAdapter(this);
        // The adapter gets the DDS flag before it is attached, so its first rendering already
        // matches the record type.
        adapter.setTypeDds(isTypeDds());
        rvItens.setAdapter(adapter);
        rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        tvListaVazia = view.findViewById(R.id.tvListaVazia);

        // These buttons belong to the host activity's layout, and their clicks go to the activity,
        // so the cast requires a TreinamentoRealizadoCadastroActivity host.
        final FloatingActionButton mFab = getActivity().findViewById(R.id.fabNovo);
        mFab.setOnClickListener((TreinamentoRealizadoCadastroActivity) getActivity());
        final FloatingActionButton mFabNovoBiometria = getActivity().findViewById(R.id.fabNovoBiometria);
        mFabNovoBiometria.setOnClickListener((TreinamentoRealizadoCadastroActivity) getActivity());
        final FloatingActionButton mFabNovoCodigo = getActivity().findViewById(R.id.fabNovoCodigo);
        mFabNovoCodigo.setOnClickListener((TreinamentoRealizadoCadastroActivity) getActivity());

        // Runs last because it fills the adapter and views assigned above.
        carregarCampos();

        return view;
    }

    /**
     * A record counts as DDS when its training code equals 9999; this decides whether the DDS or
     * the training permissions are checked.
     */
    private boolean isTypeDds() {
        return getTreinamentoRealizado() != null && getTreinamentoRealizado().getTreinamentoCodigo() != null
                && getTreinamentoRealizado().getTreinamentoCodigo().getCodigo() == 9999;
    }

    private void carregarCampos() {
        // Without a record the list stays empty and the date label keeps its layout text.
        if (getTreinamentoRealizado() == null) {
            return;
        }

        // Only active workers are shown; the list is sorted in place before it reaches the
        // adapter.
        List<TreinamentoRealizadoTrabalhador> itens = getTreinamentoRealizado().getTrabalhadoresAtivos();
        ordenarListaTrabalhadores(itens);
        adapter.setItens(itens);
        adapter.notifyDataSetChanged();

        if (itens.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
        // Any reload goes back to the first date and resets the navigation buttons.
        carregarDatasESelecionarAPrimeira();
    }

    public void carregarDatasESelecionarAPrimeira() {
        // If listing fails, datas keeps its previous contents, which is the initial empty list on
        // the first load.
        try {
            datas = new TreinamentoRealizadoService().listarDatasTreinamento(getTreinamentoRealizado().getId());
        } catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarMensagem(getActivity(), "Erro ao carregar datas");
        }
        // With 3 dates the first one is selected, previous is hidden and next is shown; with 1
        // date both buttons are hidden.
        dataSelecionada = datas.isEmpty() ? null : datas.get(0);
        adapter.setData(dataSelecionada);
        tvData.setText(dataSelecionada != null ? SDF.format(dataSelecionada.getDataHora()) : "Sem datas configuradas");
        btnAnterior.setVisibility(View.INVISIBLE);
        btnProximo.setVisibility(datas.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Previous is visible only when the current index is above 0, so index is never negative.
        // For example, moving from index 1 of 3 lands on 0 and hides previous.
        if (view.getId() == R.id.btnAnterior) {
            int index = datas.indexOf(dataSelecionada) - 1;
            dataSelecionada = datas.get(index);
            atualizarBotoesData(index);

        } else if (view.getId() == R.id.btnProximo) {
            // Next is visible only below the last index; moving from index 1 of 3 lands on 2 and
            // hides next.
            int index = datas.indexOf(dataSelecionada) + 1;
            dataSelecionada = datas.get(index);
            atualizarBotoesData(index);

        } else if (view.getId() == R.id.fabNovo) {
            // The search screen receives the ids of workers already listed. The array is sized to
            // the item count, so a slot stays null where a row has no worker.
            if (Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_CADASTRAR)) {
                final Intent trabalhadorPesquisaIntent = new Intent(getContext(), TrabalhadorSearchableActivity.class);
                trabalhadorPesquisaIntent.setAction("trabalhador");
                trabalhadorPesquisaIntent.putExtra("action_pesquisa_multipla", true);
                String[] ids = new String[adapter.getItemCount()];
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    Trabalhador trabalhador = adapter.getItens().get(i).getTrabalhador();
                    if (trabalhador != null) {
                        ids[i] = trabalhador.getId().toString();
                    }
                }
                trabalhadorPesquisaIntent.putExtra("parametro_ids_registros_selecionados", ids);
                startActivityForResult(trabalhadorPesquisaIntent, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);
            }

        } else if (view.getId() == R.id.fabNovoBiometria) {

            // Unless the button is activated, only the error text from BiometriaActivity is shown
            // and no reader screen opens.
            if (!view.isActivated()) {
                Funcoes.mostrarMensagem(getActivity(), BiometriaActivity.getError());
                return;
            }

            // Create or update permission is enough. The reader reuses the search request code, so
            // its result goes through the same branch as a search.
            if (Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_CADASTRAR) ||
                    Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_UPDATE : Permissao.TREINAMENTO_ALTERAR)) {
                abrirBiometriaActivity(Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);
            }


        } else if (view.getId() == R.id.fabNovoCodigo) {
            if (Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_CADASTRAR) ||
                    Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_UPDATE : Permissao.TREINAMENTO_ALTERAR)) {
                // Code scanning is refused below Android 7 (API level N).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Funcoes.mostrarMensagem(getActivity(), getString(R.string.erro_funcionalidade_indiponivel_android_inferior_7));
                    return;
                }
                // forSupportFragment sends the scan result to this fragment's onActivityResult
                // under IntentIntegrator.REQUEST_CODE.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
                integrator.setPrompt(getString(R.string.ler_codigo_matricula));
                integrator.setBeepEnabled(false);
                integrator.setOrientationLocked(true);
                integrator.initiateScan();
            }
        }
    }

    /**
     * Opens the biometric reader in lookup mode, asking it to keep the reader on, and waits for
     * its result under the given request code.
     */
    private void abrirBiometriaActivity(int request) {
        Intent intent = new Intent(getContext(), BiometriaActivity.class);
        intent.setAction("localizar_por_biometria");
        intent.putExtra("manter_leitor_biometrico_ligado", true);
        startActivityForResult(intent, request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can carry a single id, an array of ids, or both. The same biometric id and
        // reading, when present, are applied to every worker in the list.
        if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> idsTrabalhador = new ArrayList<>();
                if (data.getStringExtra("idPesquisa") != null) {
                    idsTrabalhador.add(data.getStringExtra("idPesquisa"));
                }
                if (data.getStringArrayExtra("idsPesquisa") != null) {
                    idsTrabalhador.addAll(Arrays.asList(data.getStringArrayExtra("idsPesquisa")));
                }

                // After a plain search both values are null, so adicionarTrabalhador creates no
                // signature for those workers.
                String biometriaId = data.getStringExtra("id_biometria");
                String biometriaLeitura = data.getStringExtra("leitura_biometria");
                duplicity = false;
                for (String idTrabalhador : idsTrabalhador) {
                    UUID id = Funcoes.getValorUUID(idTrabalhador);
                    UUID biometriaUuid = Funcoes.getValorUUID(biometriaId);
                    adicionarTrabalhador(id, biometriaUuid, biometriaLeitura);
                }
                if (duplicity) {
                    Funcoes.mostrarMensagem(getActivity(), "Houve trabalhador(es) ignorado(s) na importação, pois já haviam sido adicionados anteriormente.");
                }
            }

        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // A scanned code is matched to a worker and added with the code as its reading. With
            // no biometric id, that worker gets a code signature.
            String codigoLeitura = getReadCode(resultCode, data);

            if (codigoLeitura == null) {
                Funcoes.mostrarMensagem(getActivity(), "Leitura de código cancelada");
            } else {

                Trabalhador trabalhador = carregarTrabalhadorCodigo(codigoLeitura);

                if (trabalhador != null) {
                    adicionarTrabalhador(trabalhador.getId(), null, codigoLeitura);
                }
            }

        } else if (requestCode == Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA || requestCode == Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA) {
            // The signature screen returns the per-date row id and the signature id. Only a row
            // among the current date's items can match. It is saved with a new version timestamp
            // and redrawn alone; with no match nothing changes.
            if (resultCode == Activity.RESULT_OK) {
                UUID idTrtd = Funcoes.getValorUUID(data.getStringExtra("id_treinamento_realizado_trabalhador_data"));
                UUID idAssinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                Assinatura assinatura = new AssinaturaService().localizar(idAssinatura);

                for (TreinamentoRealizadoTrabalhadorData trtd : adapter.getItensPorData()) {
                    if (trtd.getId().equals(idTrtd)) {
                        trtd.setAssinatura(assinatura);
                        trtd.setVersao(System.currentTimeMillis());
                        adapter.salvarTrtd(trtd);
                        adapter.notifyItemChanged(adapter.getItensPorData().indexOf(trtd));
                        break;
                    }
                }
            }

        } else if (requestCode == Preferencias.REQUEST_CODE_ASSINATURA_CODIGO) {
            // The new signature is linked to the worker-training id of the row chosen beforehand,
            // or to null when that row has no parent.
            String codigoLeitura = getReadCode(resultCode, data);

            if (codigoLeitura == null) {
                Funcoes.mostrarMensagem(getActivity(), "Leitura de código cancelada");
            } else {
                Trabalhador trabalhador = carregarTrabalhadorCodigo(codigoLeitura);

                if (trabalhador != null) {
                    UUID idTreinamentoTrabalhador = null;
                    if (trtdSelecionadoParaAssinatura != null && trtdSelecionadoParaAssinatura.getTreinamentoRealizadoTrabalhador() != null) {
                        idTreinamentoTrabalhador = trtdSelecionadoParaAssinatura.getTreinamentoRealizadoTrabalhador().getId();
                    }
                    Assinatura assinatura = criarAssinaturaCodigo(trabalhador.getId(), codigoLeitura, idTreinamentoTrabalhador);

                    trtdSelecionadoParaAssinatura.setAssinatura(assinatura);
                    trtdSelecionadoParaAssinatura.setVersao(System.currentTimeMillis());
                    adapter.salvarTrtd(trtdSelecionadoParaAssinatura);
                    adapter.notifyItemChanged(adapter.getItensPorData().indexOf(trtdSelecionadoParaAssinatura));
                }
            }
        }
        // Called for every request code, after the branches above, so the base Fragment handling
        // still runs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new worker-training row with a fresh UUID, zero missing hours and the current time
     * as its version. It is stored only when the adapter list does not already contain an equal
     * row; otherwise the duplicity flag is raised.
     */
    protected void adicionarTrabalhador(UUID id, UUID biometriaId, String biometriaLeitura) {
        try {
            // A null id comes from a missing or unparsable id in the result.
            if (id == null) {
                Funcoes.mostrarMensagem(getActivity(), "Trabalhador não localizado! tente novamente");
                return;
            }
            Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            Trabalhador trabalhador = trabalhadorDao.queryForId(id);

            TreinamentoRealizadoTrabalhador treinamentoRealizadoTrabalhador = new TreinamentoRealizadoTrabalhador();
            treinamentoRealizadoTrabalhador.setId(UuidGenerator.getInstance().generate());
            treinamentoRealizadoTrabalhador.setTreinamentoRealizado(getTreinamentoRealizado());
            treinamentoRealizadoTrabalhador.setTrabalhador(trabalhador);
            treinamentoRealizadoTrabalhador.setVersao(System.currentTimeMillis());
            treinamentoRealizadoTrabalhador.setHorasFalta(Double.valueOf(0.0d));

            // Because the new row always has a fresh id, whether an existing entry for the same
            // worker counts as a match depends on TreinamentoRealizadoTrabalhador.equals.
            if (!adapter.getItens().contains(treinamentoRealizadoTrabalhador)) {
                Assinatura assinatura = null;
                // With both biometric id and reading, a fingerprint signature is made; with only a
                // non-empty reading, such as a scanned code, a code signature is made; otherwise
                // none.
                if (biometriaId != null && biometriaLeitura != null) {
                    assinatura = criarAssinaturaBiometria(trabalhador.getId(), biometriaId, biometriaLeitura, treinamentoRealizadoTrabalhador.getId());
                } else if (biometriaLeitura != null && !biometriaLeitura.isEmpty()) {
                    assinatura = criarAssinaturaCodigo(trabalhador.getId(), biometriaLeitura, treinamentoRealizadoTrabalhador.getId());
                }

                // The row is saved before its per-date rows are created from the record's dates.
                // Those per-date rows carry the signature, if there is one.
                Dao<TreinamentoRealizadoTrabalhador, UUID> treinamentoRealizadoTrabalhadorDao = DaoManager.createDao(trabalhadorDao.getConnectionSource(), TreinamentoRealizadoTrabalhador.class);
                treinamentoRealizadoTrabalhadorDao.createOrUpdate(treinamentoRealizadoTrabalhador);
                adapter.getItens().add(treinamentoRealizadoTrabalhador);
                new TreinamentoRealizadoService().adicionarDatasDoTreinamentoRealizadoParaTrabalhador(treinamentoRealizadoTrabalhador, assinatura);
                // The list is re-sorted and the per-date items rebuilt so the new worker shows
                // under the selected date in name order.
                ordenarListaTrabalhadores(adapter.getItens());
                adapter.atualizarItensPorData();

                if (adapter.getItens().isEmpty()) {
                    tvListaVazia.setVisibility(View.VISIBLE);
                } else {
                    tvListaVazia.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
            } else {
                duplicity = true;
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            // A database failure is logged and then rethrown unchecked with the original message
            // prefixed.
            throw new RuntimeException(String.format("%s. Falha ao criar o registro", e.getMessage()));
        }
    }

    /**
     * Looks the code up first as a registration number and then as a URL. If neither matches, a
     * message names the code and null is returned.
     */
    private Trabalhador carregarTrabalhadorCodigo(String codigoLeitura) {

        Trabalhador trabalhador = null;

        trabalhador = new TrabalhadorService().localizarPorMatricula(codigoLeitura);

        if (trabalhador == null) {
            trabalhador = new TrabalhadorService().localizarPorUrl(codigoLeitura);

            if (trabalhador == null) {
                Funcoes.mostrarMensagem(getActivity(), String.format("Não foi possível localizar trabalhador com esta matrícula %s", codigoLeitura));
                return null;
            }
        }

        return trabalhador;
    }

    @Nullable
    private String getReadCode(int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);

        if (result != null) {
            return result.getContents();
        }

        return null;
    }


    /**
     * Returns false and warns when there are no active workers. Even then it goes through every
     * worker's per-date signatures, filling in a missing signer id with that worker's id and a
     * missing type with the training-control type, saving each fix at once.
     */
    public boolean validar() {
        boolean valido = getTreinamentoRealizado().getTrabalhadores() != null && !getTreinamentoRealizado().getTrabalhadoresAtivos().isEmpty();
        if (!valido) {
            Funcoes.mostrarMensagem(getActivity(), "Selecione ao menos 1 trabalhador para este registro de treinamento");
        }

        try {
            CloseableIterator<TreinamentoRealizadoTrabalhador> iterator = getTreinamentoRealizado().getTrabalhadores().closeableIterator();
            while (iterator.hasNext()) {
                TreinamentoRealizadoTrabalhador treinamentoRealizadoTrabalhador = iterator.next();
                for (TreinamentoRealizadoTrabalhadorData trabalhadorData : treinamentoRealizadoTrabalhador.getTrabalhadorDatas()) {
                    if (trabalhadorData.getAssinatura() != null && trabalhadorData.getAssinatura().getIdAssinante() == null) {
                        trabalhadorData.getAssinatura().setIdAssinante(treinamentoRealizadoTrabalhador.getTrabalhador().getId());
                        new AssinaturaService().alterar(trabalhadorData.getAssinatura());
                    }
                    if (trabalhadorData.getAssinatura() != null && trabalhadorData.getAssinatura().getTipo() == null) {
                        trabalhadorData.getAssinatura().setTipo(AssinaturaTipo.ASSINATURA_CONTROLE_TREINAMENTO);
                        new AssinaturaService().alterar(trabalhadorData.getAssinatura());
                    }
                }
            }
            iterator.close();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return valido;
    }

    /**
     * The record is read from the host activity on each call, so the fragment keeps no copy of its
     * own.
     */
    private TreinamentoRealizado getTreinamentoRealizado() {
        return ((TreinamentoRealizadoCadastroActivity) getActivity()).getTreinamentoRealizado();
    }


    /**
     * Sorts in place by worker name, ignoring case, with null names first. For example, null,
     * "Bruno" and "ana" become null, "ana", "Bruno". Every row needs a non-null worker.
     */
    private void ordenarListaTrabalhadores(List<TreinamentoRealizadoTrabalhador> list) {
        Collections.sort(list, new Comparator<TreinamentoRealizadoTrabalhador>() {
            public int compare(TreinamentoRealizadoTrabalhador o1, TreinamentoRealizadoTrabalhador o2) {
                if (o1.getTrabalhador().getNome() == null && o2.getTrabalhador().getNome() == null) {
                    return 0;
                }
                if (o1.getTrabalhador().getNome() == null) {
                    return -1;
                }
                if (o2.getTrabalhador().getNome() == null) {
                    return 1;
                }
                return o1.getTrabalhador().getNome().compareToIgnoreCase(o2.getTrabalhador().getNome());
            }
        });
    }

    protected void adicionarFoto(int position, String pathFoto) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        adapter.atualizarFoto(position, pathFoto);
    }

    /**
     * The signature image is drawn from the fingerprint icon, the worker id and the reading, and
     * is stored with the biometric id and the worker-training id.
     */
    private Assinatura criarAssinaturaBiometria(UUID trabalhadorId, UUID biometriaId, String biometriaLeitura, UUID treinamentoRealizadoTrabalhadorId) {
        return new AssinaturaService().novaImagem(
                SignerType.EMPLOYEE,
                AssinaturaTipo.ASSINATURA_CONTROLE_TREINAMENTO,
                FuncoesImagem.criarImagem(getActivity(), R.drawable.ic_fingerprint, trabalhadorId, biometriaLeitura),
                trabalhadorId,
                biometriaId,
                biometriaLeitura,
                treinamentoRealizadoTrabalhadorId
        );
    }

    /**
     * Like the fingerprint signature but drawn from the QR code icon, with no biometric id.
     */
    private Assinatura criarAssinaturaCodigo(UUID trabalhadorId, String codigoLeitura, UUID treinamentoRealizadoTrabalhadorId) {
        return new AssinaturaService().novaImagem(
                SignerType.EMPLOYEE,
                AssinaturaTipo.ASSINATURA_CONTROLE_TREINAMENTO,
                FuncoesImagem.criarImagem(getActivity(), R.drawable.ic_qr_code, trabalhadorId, codigoLeitura),
                trabalhadorId,
                codigoLeitura,
                treinamentoRealizadoTrabalhadorId
        );
    }

    /**
     * index must be the position of dataSelecionada in datas. With 3 dates, index 2 shows previous
     * and hides next.
     */
    private void atualizarBotoesData(int index) {
        tvData.setText(SDF.format(dataSelecionada.getDataHora()));
        adapter.setData(dataSelecionada);
        btnProximo.setVisibility(index < datas.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        btnAnterior.setVisibility(index != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called before a code-scan signature so that its result knows which per-date row to sign.
     */
    public void setTrtdSelecionadoParaAssinatura(TreinamentoRealizadoTrabalhadorData trtdSelecionadoParaAssinatura) {
        this.trtdSelecionadoParaAssinatura = trtdSelecionadoParaAssinatura;
    }

}
