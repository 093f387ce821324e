/*
 * Shows and edits the instructors linked to the training record that the host activity holds,
 * reading that record through a cast of getActivity() to TreinamentoRealizadoCadastroActivity, so
 * the fragment only works inside that activity. onCreateView builds the list and sets the activity
 * as click listener on the activity's two floating buttons. onClick checks permissions and starts
 * either a worker search or a biometric lookup for a result. onActivityResult stores new
 * instructor links or attached signatures through ORMLite DAOs and refreshes the adapter. validar
 * fills in missing signer and type data on stored signatures.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * List screen for instructor links, each TreinamentoRealizadoInstrutor pairing one worker with the
 * current training record and an optional signature.
 */
public class TreinamentoRealizadoInstrutorFragment extends Fragment implements View.OnClickListener {

    /**
     * Views and adapter are created in onCreateView, so onActivityResult and onClick assume the
     * view already exists.
     */
    private RecyclerView rvItens;
    private TreinamentoRealizadoInstrutorAdapter adapter;
    private FloatingActionButton fabNovo;
    private TextView tvListaVazia;

    /**
     * True only when the record, its training code and that code's value 9999L are all present;
     * the result switches permissions between the DDS_* and TREINAMENTO_* sets and is handed to
     * the adapter.
     */
    private boolean isTypeDds() {
        return getTreinamentoRealizado() != null &&
                getTreinamentoRealizado().getTreinamentoCodigo() != null &&
                getTreinamentoRealizado().getTreinamentoCodigo().getCodigo() == 9999L;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.treinamento_realizado_instrutor_fragment, container, false);
        rvItens = view.findViewById(R.id.rvItens);
        adapter = new TreinamentoRealizadoInstrutorAdapter(this);
        // The flag is read once per view creation, so the adapter keeps it even if the record's
        // code changes later.
        adapter.setTypeDds(isTypeDds());
        rvItens.setAdapter(adapter);
        rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        tvListaVazia = view.findViewById(R.id.tvListaVazia);

        // Both buttons come from the activity's layout, not this fragment's view, and their
        // listener is the activity itself, so the cast throws ClassCastException under any other
        // host.
        fabNovo = getActivity().findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener((TreinamentoRealizadoCadastroActivity) getActivity());

        FloatingActionButton fabNovoByometria = getActivity().findViewById(R.id.fabNovoBiometria);
        fabNovoByometria.setOnClickListener((TreinamentoRealizadoCadastroActivity) getActivity());

        carregarCampos();
        return view;
    }

    /**
     * Loads only the record's active instructors into the adapter and shows the empty label when
     * there are none; with no record it returns early and leaves the adapter untouched.
     */
    private void carregarCampos() {
        if (getTreinamentoRealizado() == null) {
            return;
        }

        List<TreinamentoRealizadoInstrutor> itens = getTreinamentoRealizado().getInstrutoresAtivos();
        adapter.setItens(itens);
        adapter.notifyDataSetChanged();

        if (itens.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code has its own branch; results other than RESULT_OK change nothing.
        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_TRABALHADOR) {
            if (resultCode == Activity.RESULT_OK) {
                carregarCampos();
            }
        } else if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The search returns the chosen worker id as a string, turned into a UUID by
                    // Funcoes.getValorUUID before the primary-key lookup.
                    String strTrabalhador = data.getStringExtra("idPesquisa");
                    Dao<Trabalhador, UUID> trabalhadorDao = (Dao<Trabalhador, UUID>) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
                    Trabalhador trabalhador = trabalhadorDao.queryForId(Funcoes.getValorUUID(strTrabalhador));

                    // The new link gets a generated id and is inserted into the database at once,
                    // not when the whole record is saved.
                    TreinamentoRealizadoInstrutor treinamentoRealizadoInstrutor = new TreinamentoRealizadoInstrutor();
                    treinamentoRealizadoInstrutor.setId(UuidGenerator.getInstance().generate());
                    treinamentoRealizadoInstrutor.setTreinamentoRealizado(getTreinamentoRealizado());
                    treinamentoRealizadoInstrutor.setInstrutor(trabalhador);
                    DaoManager.createDao(trabalhadorDao.getConnectionSource(), TreinamentoRealizadoInstrutor.class).create(treinamentoRealizadoInstrutor);

                    // The row is appended to the adapter's list in memory instead of reloading
                    // active instructors, so after an add the list is never empty and the label is
                    // hidden.
                    adapter.getItens().add(treinamentoRealizadoInstrutor);
                    adapter.notifyDataSetChanged();
                    if (adapter.getItens().isEmpty()) {
                        tvListaVazia.setVisibility(View.VISIBLE);
                    } else {
                        tvListaVazia.setVisibility(View.GONE);
                    }
                } catch (SQLException e) {
                    // If the query or insert throws, the error is logged and the list is left
                    // unchanged, because the add comes after the create.
                    Crashlytics.logException(e);
                }
            }
        } else if (requestCode == Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA) {
            if (resultCode == Activity.RESULT_OK) {
                // The signature screen returns both ids; the instructor id picks the row, and a
                // null signature id ends the search without saving anything.
                UUID idAssinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                UUID idTreinamentoRealizadoInstrutor = Funcoes.getValorUUID(data.getStringExtra("id_treinamento_realizado_instrutor"));
                for (TreinamentoRealizadoInstrutor instrutor : adapter.getItens()) {
                    if (instrutor.getId().equals(idTreinamentoRealizadoInstrutor)) {
                        if (idAssinatura != null) {
                            instrutor.setAssinatura(new AssinaturaService().localizar(idAssinatura));
                            // The version is set to the current time in milliseconds before
                            // salvar, which also bumps the parent training's version.
                            instrutor.setVersao(System.currentTimeMillis());

                            salvar(instrutor);

                            // indexOf finds the row's position so that only that row is redrawn.
                            adapter.notifyItemChanged(adapter.getItens().indexOf(instrutor));
                        }
                        break;
                    }
                }
            }
        } else if (requestCode == Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA) {
            if (resultCode == Activity.RESULT_OK) {
                // UUID.fromString throws on a null or malformed extra, so this branch needs the
                // instructor id present. A missing signature id shows an error message instead.
                UUID idTreinamentoRealizadoInstrutor = UUID.fromString(data.getStringExtra("id_treinamento_realizado_instrutor"));
                UUID idAssinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));

                if (idAssinatura == null) {
                    Funcoes.mostrarMensagem(getActivity(), "Erro ao localizar a assinatura");
                } else {
                    for (TreinamentoRealizadoInstrutor instrutor : adapter.getItens()) {
                        if (instrutor.getId().equals(idTreinamentoRealizadoInstrutor)) {
                            instrutor.setAssinatura(new AssinaturaService().localizar(idAssinatura));
                            instrutor.setVersao(System.currentTimeMillis());

                            salvar(instrutor);

                            adapter.notifyItemChanged(adapter.getItens().indexOf(instrutor));
                            break;
                        }
                    }
                }
            }
        }
        // The superclass is called for every request code, whether or not a branch above handled
        // it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabNovo) {
            // Returns only when both the create and the update checks fail, so either permission
            // is enough; the update check runs only after the create check fails.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_CADASTRAR)
                    && !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_UPDATE : Permissao.TREINAMENTO_ALTERAR)) {
                return;
            }
            Intent intent = new Intent(getContext(), TrabalhadorSearchableActivity.class);
            intent.setAction("instrutor");

            // Ids of the instructors already listed go to the search. A row without an instructor
            // gets a fresh random UUID so that no entry is null, e.g. three rows with the second
            // empty give [id1, random, id3].
            String[] ids = new String[adapter.getItemCount()];
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItens().get(i).getInstrutor() != null) {
                    ids[i] = adapter.getItens().get(i).getInstrutor().getId().toString();
                } else {
                    ids[i] = UuidGenerator.getInstance().generate().toString();
                }
            }
            intent.putExtra("parametro_ids_registros_selecionados", ids);
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);
        } else if (view.getId() == R.id.fabNovoBiometria) {
            // The button's activated state gates biometric use; when it is off, the error text
            // kept by BiometriaActivity is shown instead.
            if (view.isActivated()) {
                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_CADASTRAR)
                        && !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_UPDATE : Permissao.TREINAMENTO_ALTERAR)) {
                    return;
                }
                abrirBiometriaActivity(Preferencias.REQUEST_CODE_PESQUISA_INSTRUTOR);
            }else {
                Funcoes.mostrarMensagem(getActivity(), BiometriaActivity.getError());
            }
        }
    }

    /**
     * Opens the biometric reader in lookup mode with the extra that keeps the reader on, and waits
     * for a result under the given request code.
     */
    private void abrirBiometriaActivity(int requestCode) {
        Intent intent = new Intent(getContext(), BiometriaActivity.class);
        intent.setAction("localizar_por_biometria");
        intent.putExtra("manter_leitor_biometrico_ligado", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Walks every stored instructor of the record, not only active ones, and fills a missing
     * signer id with the instructor's worker id and a missing type with
     * ASSINATURA_CONTROLE_TREINAMENTO, saving each change. It always returns true; any exception
     * is logged and stops the pass.
     */
    public boolean validar() {
        try {
            CloseableIterator<TreinamentoRealizadoInstrutor> it = getTreinamentoRealizado().getInstrutores().closeableIterator();
            TreinamentoRealizadoInstrutor instrutor;
            try {
                while (it.hasNext()) {
                    instrutor = it.next();
                    if (instrutor.getAssinatura() != null && instrutor.getAssinatura().getIdAssinante() == null) {
                        // A link with no worker throws here, and the outer catch logs it and skips
                        // the remaining links.
                        instrutor.getAssinatura().setIdAssinante(instrutor.getInstrutor().getId());
                        new AssinaturaService().alterar(instrutor.getAssinatura());
                    }
                    if (instrutor.getAssinatura() != null && instrutor.getAssinatura().getTipo() == null) {
                        instrutor.getAssinatura().setTipo(AssinaturaTipo.ASSINATURA_CONTROLE_TREINAMENTO);
                        new AssinaturaService().alterar(instrutor.getAssinatura());
                    }
                }
            } finally {
                // Closing in finally releases the database cursor under the iterator even when an
                // update throws.
                it.close();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return true;
    }

    /**
     * Each call reads the record afresh from the host activity, so changes the activity makes are
     * seen at once.
     */
    private TreinamentoRealizado getTreinamentoRealizado() {
        return ((TreinamentoRealizadoCadastroActivity) getActivity()).getTreinamentoRealizado();
    }

    /**
     * Writes the link by primary key, then updates the parent training's version; an SQL error is
     * only logged, and callers still refresh the row.
     */
    private void salvar(TreinamentoRealizadoInstrutor treinamentoRealizadoInstrutor) {
        try {
            Dao<TreinamentoRealizadoInstrutor, UUID> instrutorDao = (Dao<TreinamentoRealizadoInstrutor, UUID>) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoInstrutor.class);
            instrutorDao.update(treinamentoRealizadoInstrutor);

            new TreinamentoRealizadoService().atualizarVersaoTreinamento(treinamentoRealizadoInstrutor.getTreinamentoRealizado().getId());
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Sorts in place case-insensitively with null names first, e.g. ["bruno", null, "Ana"] becomes
     * [null, "Ana", "bruno"]; a link with no worker would throw in the comparator.
     */
    private void ordenarListaInstrutores(List<TreinamentoRealizadoInstrutor> treinamentoRealizadoInstrutores) {
        Collections.sort(treinamentoRealizadoInstrutores, new Comparator<TreinamentoRealizadoInstrutor>() {
            @Override
            public int compare(TreinamentoRealizadoInstrutor a, TreinamentoRealizadoInstrutor b) {
                if (a.getInstrutor().getNome() == null && b.getInstrutor().getNome() == null) {
                    return 0;
                } else if (a.getInstrutor().getNome() == null) {
                    return -1;
                } else if (b.getInstrutor().getNome() == null) {
                    return 1;
                } else {
                    return a.getInstrutor().getNome().compareToIgnoreCase(b.getInstrutor().getNome());
                }
            }
        });
    }
}
