/*
 * RecyclerView adapter that lists the instructors linked to a completed training, or to a DDS when
 * typeDds is set, showing each one's name, project occupation and whether a signature exists. Each
 * row lets the user delete the link with a soft delete, open the instructor's employee record, or
 * sign in person or by biometrics. Setup and the row views all work on the shared itens list,
 * whose positions are stored as view tags at bind time and read back on click. Every activity is
 * started from the fragment, so results reach the fragment's onActivityResult under different
 * request codes.
 */
package br.com.ixvetor.nr18.treinamento;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity;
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
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TreinamentoRealizadoInstrutorAdapter extends RecyclerView.Adapter<TreinamentoRealizadoInstrutorAdapter.ViewHolder> {

    /**
     * Rows shown by the adapter. It is null until setItens or getItemCount assigns it, and it is
     * the caller's own list, so removals in excluir also change the list the caller holds.
     */
    List<TreinamentoRealizadoInstrutor> itens;
    /**
     * Supplies the context, the activity for messages and permission alerts, and
     * startActivityForResult.
     */
    private Fragment fragment;
    /**
     * When true, delete, edit and sign checks use the DDS permissions instead of the training
     * permissions.
     */
    boolean typeDds;

    public TreinamentoRealizadoInstrutorAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The layout root must
        // be a LinearLayout, since ViewHolder casts itemView to one.
        View v = LayoutInflater.from(fragment.getContext())
                .inflate(R.layout.treinamento_realizado_instrutor_item, parent, false);

        return new ViewHolder(v);
    }




    /**
     * Inner, not static, so onClick can reach itens, fragment and the adapter's private methods.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgClear, inAssinado;
        TextView tvDescricao, tvDetalhe;
        LinearLayout llItem;

        public ViewHolder(View itemView) {
            super(itemView);
            llItem = (LinearLayout)itemView;
            llItem.setOnClickListener(this);
            tvDescricao = (TextView)itemView.findViewById(R.id.tvDescricao);
            tvDetalhe = (TextView)itemView.findViewById(R.id.tvDetalhe);

            imgClear = (ImageView)itemView.findViewById(R.id.imgClear);
            imgClear.setOnClickListener(this);

            inAssinado = (ImageView)itemView.findViewById(R.id.inAssinado);
            inAssinado.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // All three clickable views carry the position set by onBindViewHolder, so any of them
            // can find its row.
            final int posicao = (int)v.getTag();

            // An instructor with no name counts as not loaded. Any click on such a row only shows
            // a message and tries a reload, so it cannot be edited, deleted or signed.
            if(itens.get(posicao).getInstrutor().getNome() == null ){
                Funcoes.mostrarMensagem(fragment.getActivity(),"Instrutor não carregado");
                atualizarInstrutor(posicao);

                return;
            }

            // Deleting returns early only when both the create and the update checks fail, so
            // either permission is enough.
            if(v.getId() == R.id.imgClear){
                // verifica se tem permissao para apagar
                if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(),isTypeDds() ? Permissao.DDS_CREATE:Permissao.TREINAMENTO_CADASTRAR) &&
                    !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(),isTypeDds() ? Permissao.DDS_UPDATE: Permissao.TREINAMENTO_ALTERAR)) {

                    return;
                }
                solicitarExcluir(posicao);

            }else if(v.getId() == R.id.llItem){
                // verifica se tem permissao para editar vínculo
                if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(),isTypeDds() ? Permissao.DDS_CREATE:Permissao.TREINAMENTO_CADASTRAR) &&
                    !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(),isTypeDds() ? Permissao.DDS_UPDATE: Permissao.TREINAMENTO_ALTERAR)) {

                    return;
                }

                Intent it = new Intent(fragment.getContext(), CadastroFuncionarioActivity.class);
                it.setAction("instrutor");
                // Checks the bounds and the instructor again before its id is read for the extra.
                if(itens.size() <= posicao || itens.get(posicao).getInstrutor() == null || itens.get(posicao).getInstrutor().getNome() == null){
                    Funcoes.mostrarMensagem(fragment.getActivity(),"Registro não encontrado. Tente novamente");
                    return;
                }
                else {
                    it.putExtra("id_funcionario", Funcoes.getStringUUID(itens.get(posicao).getInstrutor().getId()));
                }

                fragment.startActivityForResult(it, Preferencias.REQUEST_CODE_CADASTRO_TRABALHADOR);

            }else if(v.getId() == R.id.inAssinado){
                // DDS signing accepts create or update permission, while training signing needs
                // TREINAMENTO_ASSINAR.
                if(isTypeDds()){
                    // verifica se tem permissao de assinar dds
                    if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(),Permissao.DDS_CREATE) &&
                            !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(),Permissao.DDS_UPDATE)) {
                        return;
                    }
                }else{
                    // verifica se tem permissao de assinar treinamento
                    if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(),Permissao.TREINAMENTO_ASSINAR)) {
                        return;
                    }
                }

                // verifica localização ativa
                if (new EnderecoService().verifyLocation(fragment.getActivity(),fragment.getString(R.string.assinatura).toLowerCase(Locale.ROOT))){
                    return;
                };
                // The buttons get null listeners here and are rewired in the show listener.
                // Handlers set directly on the buttons replace the dialog's automatic dismiss, so
                // the biometric button can refuse and keep the dialog open.
                AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Assinatura de Participação")
                        .setMessage("Assinatura para a participação como Instrutor do Treinamento")
                        .setPositiveButton("Assinatura", null)
                        .setNegativeButton(fragment.getContext().getString(R.string.biometria), null)
                        .setNeutralButton("Cancelar", null)
                        .create();

                // Dialog buttons exist only once the dialog is shown, so they are looked up here.
                dialog.setOnShowListener(dialogInterface -> {
                    AlertDialog alertDialog=(AlertDialog)dialogInterface;

                    Button bAssinatura = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    bAssinatura.setOnClickListener(view -> {
                        abrirAssinaturaActivity(itens.get(posicao));
                        dialogInterface.dismiss();
                    });

                    Button bBiometria = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    bBiometria.setOnClickListener(view -> {
                        // The activated flag is set below when the dialog is shown, from whether a
                        // reader is connected. An inactive button shows BiometriaActivity's error
                        // and leaves the dialog open.
                        if (!view.isActivated()) {
                            Funcoes.mostrarMensagem(fragment.getActivity(), BiometriaActivity.getError());
                            return;
                        }
                        abrirBiometriaActivity(itens.get(posicao));
                        dialogInterface.dismiss();
                    });

                    // This is the same negative button as bBiometria. It is greyed out and
                    // deactivated when no reader is connected.
                    Button bBiometriaColor = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (!BiometriaActivity.leitorConectado(fragment.getActivity())) {
                        bBiometriaColor.setActivated(false);
                        bBiometriaColor.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.disabled_color));
                    } else {
                        bBiometriaColor.setActivated(true);
                    }
                });
                dialog.show();


            }
        }
    }

    /**
     * Signs in person. The signer is the instructor's employee UUID, and the link record's UUID
     * goes out both as signature_source and as id_treinamento_realizado_instrutor.
     */
    private void abrirAssinaturaActivity(TreinamentoRealizadoInstrutor instrutor) {
        if(instrutor == null){
            Funcoes.mostrarMensagem(fragment.getActivity(),"Instrutor não selecionado para assinatura, tente novamente");
            return;
        }
        // Each id is converted only when present; a missing one is sent as a null extra.
        String source_id = (instrutor.getId() !=null ? Funcoes.getStringUUID(instrutor.getId()):null);
        String id_funcionario = (instrutor.getInstrutor() !=null ? Funcoes.getStringUUID(instrutor.getInstrutor().getId()):null);

        Intent intent = new Intent(fragment.getContext(), AssinaturaActivity.class);
        intent.putExtra("signer_id", id_funcionario);
        intent.putExtra("signer_type", SignerType.INSTRUCTOR.getPrefix());
        intent.putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_TREINAMENTO.getFolder());
        intent.putExtra("id_treinamento_realizado_instrutor", Funcoes.getStringUUID(instrutor.getId()));
        intent.putExtra("signature_source", source_id);
        fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA);
    }

    /**
     * Same extras as the in-person signature, plus a flag asking to keep the biometric reader on.
     * It uses its own request code so the fragment can tell the two results apart.
     */
    private void abrirBiometriaActivity(TreinamentoRealizadoInstrutor instrutor) {
        String source_id = (instrutor.getId() !=null ? Funcoes.getStringUUID(instrutor.getId()):null);
        String id_funcionario = (instrutor.getInstrutor() !=null ? Funcoes.getStringUUID(instrutor.getInstrutor().getId()):null);

        Intent intent = new Intent(fragment.getContext(), BiometriaActivity.class);
        intent.putExtra("signer_id", id_funcionario);
        intent.putExtra("signer_type", SignerType.INSTRUCTOR.getPrefix());
        intent.putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_TREINAMENTO.getFolder());
        intent.putExtra("signature_source", source_id);

        intent.putExtra("id_treinamento_realizado_instrutor", Funcoes.getStringUUID(instrutor.getId()));
        intent.putExtra("manter_leitor_biometrico_ligado", true);
        fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA);
    }

    /**
     * Looks the instructor up in local storage by id. A local hit replaces the row's instructor
     * and redraws only that row. A miss starts a remote lookup whose result is not applied to the
     * row here.
     */
    private void atualizarInstrutor(int posicao){
        TrabalhadorService trabalhadorService = new TrabalhadorService();
        Trabalhador trabalhador = trabalhadorService.localizar(itens.get(posicao).getInstrutor().getId());
        if(trabalhador == null){
            new TrabalhadorService().localizarRemoto(itens.get(posicao).getInstrutor().getId());
        }else{
            itens.get(posicao).setInstrutor(trabalhador);
            notifyItemChanged(posicao);
        }
    }

    /**
     * Soft delete: the row is updated with a deletion time, a cleared notificado flag and a new
     * version taken from the current time in milliseconds, instead of being removed from the
     * table.
     */
    private void excluir(TreinamentoRealizadoInstrutor instrutor){
        try {
            Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoInstrutor.class);
            instrutor.setExcluidoEm(new Date());
            instrutor.setNotificado(false);
            instrutor.setVersao(System.currentTimeMillis());
            dao.update(instrutor);
            // This runs only after the update succeeds, so on SQLException the row stays in the
            // list and the error is only logged. notifyDataSetChanged rebinds every row, which
            // renumbers the position tags after the removal.
            itens.remove(instrutor);
            notifyDataSetChanged();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

    }



    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {

        // Tags are reset on every bind because recycled views move between positions.
        vh.llItem.setTag(position);
        vh.imgClear.setTag(position);
        vh.inAssinado.setTag(position);

        TreinamentoRealizadoInstrutor item = itens.get(position);

        // An unloaded instructor gets a grey icon and an explanation, and the method returns
        // before the name, occupation and signature state are filled in.
        if(item.getInstrutor().getNome() == null ){
            vh.tvDescricao.setText("Instrutor não carregado");
            vh.tvDetalhe.setVisibility(View.VISIBLE);
            vh.inAssinado.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.cinza), PorterDuff.Mode.SRC_IN);
            vh.tvDetalhe.setText("Talvez este instrutor pertença à um empregador que você não tem acesso, ou ainda não foi carregado. Isso não te impedirá de prosseguir com o lançamento, mas este instrutor não poderá ser editado nem assinado. Caso você tenha permissão no empregador deste registro, clique para atualizar.");
            return;
        }

        vh.tvDescricao.setText((item.getInstrutor().getNome()));
        // Both branches set visibility, because a recycled view may keep the state of its previous
        // row.
        if(item.getInstrutor().getOcupacaoProjeto() == null) {
            vh.tvDetalhe.setVisibility(View.GONE);
        }else {
            vh.tvDetalhe.setVisibility(View.VISIBLE);
            vh.tvDetalhe.setText(item.getInstrutor().getOcupacaoProjeto().getDescricao());
        }

        // Green means a signature with a stored file path exists. Any other case, including a
        // signature without a path, is grey.
        if(item.getAssinatura() != null && item.getAssinatura().getCaminhoAssinatura() != null){
            vh.inAssinado.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.verde_onsafety), PorterDuff.Mode.SRC_IN);
        }else{
            vh.inAssinado.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.cinza), PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public int getItemCount() {
        // Replaces a null list with an empty one, so counting before setItens gives 0 and later
        // code can use itens safely.
        if(itens == null) itens = new ArrayList<>();
        return itens.size();
    }


    public List<TreinamentoRealizadoInstrutor> getItens() {
        return itens;
    }

    /**
     * Stores the reference without notifying the RecyclerView, so the caller must refresh the
     * display itself.
     */
    public void setItens(List<TreinamentoRealizadoInstrutor> itens) {
        this.itens = itens;

    }

    public void setTypeDds(boolean typeDds) {
        this.typeDds = typeDds;
    }

    public boolean isTypeDds() {
        return typeDds;
    }

    /**
     * Asks for confirmation. Yes deletes the item at the position captured when the delete icon
     * was clicked, and No just closes the dialog.
     */
    private void solicitarExcluir(final int posicao) {
        AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.confirmacao_exclusao)
                .setMessage("Tem certeza que deseja excluir este registro?")
                .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        excluir(itens.get(posicao));

                    }
                })
                .setNegativeButton(R.string.nao, null)
                .show();
    }
}
