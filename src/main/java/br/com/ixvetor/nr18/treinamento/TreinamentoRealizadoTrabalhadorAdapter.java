/*
 * Shows, for one training date, a row per worker with name, occupation, photo thumbnail, a
 * presence checkbox and a signature icon. setItens takes the training's workers and setData picks
 * the date, and setData rebuilds the rows through TreinamentoRealizadoService. Because of that,
 * setItens must come before setData, or be followed by atualizarItensPorData, for the rows to
 * reflect the new list. Presence, removal and signature clicks reach onClick through position
 * tags. Permissions are checked against the DDS set or the training set depending on typeDds.
 * Every activity for a result starts from the fragment, so results return there.
 */
package br.com.ixvetor.nr18.treinamento;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.cidade.EnderecoService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.listeners.NovaFotoCameraClickListener;

import com.google.zxing.integration.android.IntentIntegrator;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Attendees of a training for one date: one row per worker, holding that date's attendance and
 * signature (drawn 401, fingerprint 402 or scanned badge 404), plus the worker's photo in the
 * training and its removal. Results return to TreinamentoRealizadoTrabalhadorFragment; the photo
 * goes through the host activity (request 100) and comes back in atualizarFoto.
 */
public class TreinamentoRealizadoTrabalhadorAdapter extends RecyclerView.Adapter<TreinamentoRealizadoTrabalhadorAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Context, permission dialogs and every startActivityForResult or scan go through this
     * fragment.
     */
    private final TreinamentoRealizadoTrabalhadorFragment fragment;
    /**
     * Active workers of the training.
     */
    private List<TreinamentoRealizadoTrabalhador> itens;
    /**
     * One row per worker for the selected date; these are the rows shown.
     */
    private List<TreinamentoRealizadoTrabalhadorData> itensPorData = new ArrayList<>();
    /**
     * The selected date; while it is null the row list stays empty.
     */
    private TreinamentoRealizadoData data;
    /**
     * Picks the DDS permissions instead of the training ones.
     */
    private boolean typeDds;

    public TreinamentoRealizadoTrabalhadorAdapter(TreinamentoRealizadoTrabalhadorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // Counts the date rows, not itens, so the list is empty until a date is set.
        return itensPorData.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.treinamento_realizado_trabalhador_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder vh, int position) {
        TreinamentoRealizadoTrabalhadorData trtd = itensPorData.get(position);
        TreinamentoRealizadoTrabalhador trt = trtd.getTreinamentoRealizadoTrabalhador();

        // Every clickable view carries its position; onClick reads it back.
        vh.ivFoto.setTag(position);
        vh.ckPresente.setTag(position);
        vh.inAssinado.setTag(position);
        vh.imgClear.setTag(position);

        // The worker link holds only the id when read from the database, so the name is looked up.
        Trabalhador trabalhador = trt.getTrabalhador();
        // The lookup runs only when the name is missing. A record that is found replaces the link
        // on trt, so later binds skip the lookup.
        if (trabalhador != null && trabalhador.getNome() == null) {
            Trabalhador local = new TrabalhadorService().localizar(trabalhador.getId());
            if (local != null) {
                trabalhador = local;
                trt.setTrabalhador(local);
            }
        }
        if (trabalhador == null || trabalhador.getNome() == null) {
            vh.tvDescricao.setText("Trabalhador não carregado");
            vh.tvDetalhe.setVisibility(View.VISIBLE);
            vh.tvDetalhe.setText("Talvez este trabalhador pertença à um empregador que você não tem acesso, ou ainda não foi carregado.");
        } else {
            vh.tvDescricao.setText(trabalhador.getNome());
            // Visibility is set in both branches because recycled rows may carry the previous
            // state.
            if (trabalhador.getOcupacaoProjeto() == null) {
                vh.tvDetalhe.setVisibility(View.GONE);
            } else {
                vh.tvDetalhe.setVisibility(View.VISIBLE);
                vh.tvDetalhe.setText(trabalhador.getOcupacaoProjeto().getDescricao());
            }
        }

        if (trt.getCaminhoFoto() != null) {
            // The thumbnail loads asynchronously at 150 by 140.
            FuncoesImagem.carregarMiniaturaAsync(fragment.getActivity(), vh.ivFoto, trt.getCaminhoFoto(), 150, 140);
        } else {
            vh.ivFoto.setImageResource(android.R.drawable.ic_menu_camera);
        }

        // Checked means present, so the stored absence flag is inverted.
        vh.ckPresente.setChecked(!trtd.isFalta());

        // The icon turns green only when a signature with a stored path exists.
        if (trtd.getAssinatura() != null && trtd.getAssinatura().getCaminhoAssinatura() != null) {
            vh.inAssinado.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.verde_onsafety), PorterDuff.Mode.SRC_IN);
        } else {
            vh.inAssinado.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.cinza), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v) {
        final int posicao = (int) v.getTag();
        final TreinamentoRealizadoTrabalhadorData trtd = itensPorData.get(posicao);

        if (v.getId() == R.id.ckPresente) {
            // The checkbox has already toggled itself by the time onClick runs, so without
            // permission the row is rebound to restore the stored state.
            if (!podeAlterar()) {
                notifyItemChanged(posicao);
                return;
            }
            // The version is stamped with the current time. The row returned by the service
            // replaces the old one so later clicks use it.
            trtd.setFalta(!((CheckBox) v).isChecked());
            trtd.setVersao(System.currentTimeMillis());
            try {
                itensPorData.set(posicao, new TreinamentoRealizadoService().alterarPresencaTrabalhador(trtd));
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        } else if (v.getId() == R.id.imgClear) {
            // Nothing has changed visually here, so no rebind is needed.
            if (!podeAlterar()) {
                return;
            }
            new AlertDialog.Builder(fragment.getActivity())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirmacao_exclusao)
                    .setMessage("Tem certeza que deseja excluir este registro?")
                    .setPositiveButton(R.string.sim, (dialog, which) -> excluir(trtd))
                    .setNegativeButton(R.string.nao, null)
                    .show();
        } else if (v.getId() == R.id.inAssinado) {
            // Permissions for signing are checked inside solicitarAssinatura.
            solicitarAssinatura(trtd);
        }
    }

    /**
     * Either the create or the update permission is enough to change the attendees.
     */
    private boolean podeAlterar() {
        // The || means the update permission is checked only when the create check fails.
        return Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(), typeDds ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_CADASTRAR)
                || Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(), typeDds ? Permissao.DDS_UPDATE : Permissao.TREINAMENTO_ALTERAR);
    }

    /**
     * Soft-deletes the worker from the training with all its dates, then drops it from both lists.
     */
    private void excluir(TreinamentoRealizadoTrabalhadorData trtd) {
        try {
            new TreinamentoRealizadoService().excluirTrabalhador(trtd);
            // Removing the worker from itens as well keeps it out of the rows when
            // atualizarItensPorData rebuilds them.
            itens.remove(trtd.getTreinamentoRealizadoTrabalhador());
            itensPorData.remove(trtd);
            // A full refresh rebinds the rows after the removed one, whose positions and tags have
            // shifted.
            notifyDataSetChanged();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    private void solicitarAssinatura(final TreinamentoRealizadoTrabalhadorData trtd) {
        // DDS signing needs create or update permission, while a training needs the signing
        // permission.
        if (typeDds) {
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(), Permissao.DDS_CREATE) &&
                    !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(), Permissao.DDS_UPDATE)) {
                return;
            }
        } else if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(), Permissao.TREINAMENTO_ASSINAR)) {
            return;
        }

        // A true result from verifyLocation stops the signature flow.
        if (new EnderecoService().verifyLocation(fragment.getActivity(), fragment.getString(R.string.assinatura).toLowerCase(Locale.ROOT))) {
            return;
        }

        // The buttons are created with null listeners and replaced on each Button in the show
        // listener. That way the biometry button can refuse without the dialog's automatic
        // dismissal.
        AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Assinatura de Participação")
                .setMessage("Assinatura para a participação do Trabalhador no Treinamento")
                .setPositiveButton("Assinatura", null)
                .setNegativeButton(fragment.getContext().getString(R.string.biometria), null)
                .setNeutralButton("Código", null)
                .create();

        // Dialog buttons exist only after show(), so they are wired in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                abrirAssinaturaActivity(trtd);
                dialogInterface.dismiss();
            });

            Button bBiometria = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // The activated state records whether a reader is connected. When there is none, the
            // text is greyed, and a tap shows BiometriaActivity.getError while the dialog stays
            // open.
            bBiometria.setActivated(BiometriaActivity.leitorConectado(fragment.getActivity()));
            if (!bBiometria.isActivated()) {
                bBiometria.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.disabled_color));
            }
            bBiometria.setOnClickListener(view -> {
                if (!view.isActivated()) {
                    Funcoes.mostrarMensagem(fragment.getActivity(), BiometriaActivity.getError());
                    return;
                }
                abrirBiometriaActivity(trtd);
                dialogInterface.dismiss();
            });

            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                lerCodigo(trtd);
                dialogInterface.dismiss();
            });
        });
        dialog.show();
    }

    private void abrirAssinaturaActivity(TreinamentoRealizadoTrabalhadorData trtd) {
        Intent intent = new Intent(fragment.getContext(), AssinaturaActivity.class);
        putExtrasAssinatura(intent, trtd);
        // Request code 401 marks a drawn signature; biometry uses 402.
        fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA);
    }

    private void abrirBiometriaActivity(TreinamentoRealizadoTrabalhadorData trtd) {
        Intent intent = new Intent(fragment.getContext(), BiometriaActivity.class);
        putExtrasAssinatura(intent, trtd);
        intent.putExtra("manter_leitor_biometrico_ligado", true);
        fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA);
    }

    /**
     * The signer is the worker, the source is the worker's row in the training, and the date row
     * id comes back with the result so the fragment finds the row to sign.
     */
    private void putExtrasAssinatura(Intent intent, TreinamentoRealizadoTrabalhadorData trtd) {
        TreinamentoRealizadoTrabalhador trt = trtd.getTreinamentoRealizadoTrabalhador();
        // signer_id is null when the row has no worker link.
        intent.putExtra("signer_id", trt.getTrabalhador() != null ? Funcoes.getStringUUID(trt.getTrabalhador().getId()) : null);
        intent.putExtra("signer_type", SignerType.EMPLOYEE.getPrefix());
        intent.putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_TREINAMENTO.getFolder());
        intent.putExtra("signature_source", Funcoes.getStringUUID(trt.getId()));
        intent.putExtra("id_treinamento_realizado_trabalhador_data", Funcoes.getStringUUID(trtd.getId()));
    }

    /**
     * Scans the worker's badge; the fragment signs the row kept here when result 404 arrives.
     */
    private void lerCodigo(TreinamentoRealizadoTrabalhadorData trtd) {
        // Code scanning is refused below Android 7 (API 24).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Funcoes.mostrarMensagem(fragment.getActivity(), fragment.getString(R.string.erro_funcionalidade_indiponivel_android_inferior_7));
            return;
        }
        // IntentIntegrator.forSupportFragment delivers the scan result to the fragment's
        // onActivityResult with the request code set below.
        fragment.setTrtdSelecionadoParaAssinatura(trtd);
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);
        integrator.setPrompt(fragment.getString(R.string.ler_codigo_matricula));
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setRequestCode(Preferencias.REQUEST_CODE_ASSINATURA_CODIGO);
        integrator.initiateScan();
    }

    /**
     * Stores the photo taken for the row's worker in this training.
     */
    public void atualizarFoto(int position, String pathFoto) {
        // A position at or past the row count is ignored, for example 5 when only 4 rows remain.
        if (position >= itensPorData.size()) {
            return;
        }
        // The photo is stored on the worker's training row, not on the date row, so it shows on
        // every date.
        TreinamentoRealizadoTrabalhador trt = itensPorData.get(position).getTreinamentoRealizadoTrabalhador();
        trt.setCaminhoFoto(pathFoto);
        // The row's version is bumped, and then the training's version is updated through the
        // service.
        trt.setVersao(System.currentTimeMillis());
        try {
            DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoTrabalhador.class).update(trt);
            new TreinamentoRealizadoService().atualizarVersaoTreinamento(trt.getTreinamentoRealizado().getId());
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        // The row is rebound even when saving failed, so the in-memory path is what shows.
        notifyItemChanged(position);
    }

    /**
     * Rebuilds the rows of the selected date from the current workers, creating the missing date
     * rows.
     */
    public void atualizarItensPorData() {
        // Starting from an empty list means a null date, null itens or a failed query leave no
        // rows rather than the previous date's rows.
        itensPorData = new ArrayList<>();
        if (data != null && itens != null) {
            try {
                itensPorData = new TreinamentoRealizadoService().buscarPorDataETrabalhadores(data, itens);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Saves a date row through the service. An SQLException is logged and not rethrown, so the
     * caller gets no signal.
     */
    public void salvarTrtd(TreinamentoRealizadoTrabalhadorData trtd) {
        try {
            new TreinamentoRealizadoService().salvarTreinamentoRealizadoTrabalhadorData(trtd);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the live list; excluir removes workers from it.
     */
    public List<TreinamentoRealizadoTrabalhador> getItens() {
        return itens;
    }

    public void setItens(List<TreinamentoRealizadoTrabalhador> itens) {
        this.itens = itens;
    }

    public List<TreinamentoRealizadoTrabalhadorData> getItensPorData() {
        return itensPorData;
    }

    /**
     * Setting the date rebuilds the rows at once.
     */
    public void setData(TreinamentoRealizadoData data) {
        this.data = data;
        atualizarItensPorData();
    }

    /**
     * Affects only permission checks made after this call.
     */
    public void setTypeDds(boolean typeDds) {
        this.typeDds = typeDds;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItem;
        ImageView ivFoto;
        TextView tvDescricao;
        TextView tvDetalhe;
        CheckBox ckPresente;
        ImageView inAssinado;
        ImageView imgClear;

        ViewHolder(View itemView) {
            super(itemView);
            llItem = (LinearLayout) itemView;
            ivFoto = itemView.findViewById(R.id.ivFoto);
            // The photo goes to the host activity, which hands it back through the fragment.
            ivFoto.setOnClickListener(new NovaFotoCameraClickListener(fragment.getActivity()));
            tvDescricao = itemView.findViewById(R.id.tvDescricao);
            tvDetalhe = itemView.findViewById(R.id.tvDetalhe);
            ckPresente = itemView.findViewById(R.id.ckPresente);
            // Presence, signature and removal share the adapter's onClick, which tells them apart
            // by view id.
            ckPresente.setOnClickListener(TreinamentoRealizadoTrabalhadorAdapter.this);
            inAssinado = itemView.findViewById(R.id.inAssinado);
            inAssinado.setOnClickListener(TreinamentoRealizadoTrabalhadorAdapter.this);
            imgClear = itemView.findViewById(R.id.imgClear);
            imgClear.setOnClickListener(TreinamentoRealizadoTrabalhadorAdapter.this);
        }
    }
}
