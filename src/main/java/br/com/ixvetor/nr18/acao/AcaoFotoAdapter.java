/*
 * A RecyclerView adapter that shows the photos of one action as thumbnails with their creation
 * date and lets the user delete or draw on them. Binding hides rows with no path or with a
 * deletion date, and a row whose binding throws is deleted through AcaoService. Tapping a row
 * first checks camera and storage permission, then opens a dialog. Delete removes a local photo
 * from the list but only marks a server photo with excluidoEm. Draw downloads a server photo or
 * opens DesenhoActivity for a local one. Both buttons check permissions, and drawing also needs
 * the user to be the action's responsible user or creator, or to hold PLANO_ACAO_ALTERAR_OUTRO.
 */
package br.com.ixvetor.nr18.acao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.DesenhoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.DownloadTask;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.Preferencias;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Objetivo: Exibir imagens de uma ação
 */

public class AcaoFotoAdapter extends RecyclerView.Adapter<AcaoFotoAdapter.ItemFotoViewHolder> {

    private List<AcaoFoto> itens = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity activity;


    public AcaoFotoAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * A null list from setItens is replaced with an empty one here. Hidden rows still count, since
     * they stay in the list.
     */
    @Override
    public int getItemCount() {
        if(itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onBindViewHolder(ItemFotoViewHolder holder, final int posicao) {
        try {
            // Rows with no path, or marked with excluidoEm, are hidden and left unbound.
            if (itens.get(posicao).getCaminhoFoto() == null) {
                holder.itemView.setVisibility(View.GONE);
                return;
            } else if (itens.get(posicao).getExcluidoEm() != null) {
                holder.itemView.setVisibility(View.GONE);
                return;
            }
            holder.itemView.setVisibility(View.VISIBLE);
            // The position is also stored as the row's view id. It only
            // stays valid until the list changes and the row is rebound.
            holder.llFoto.setId(posicao);
            if (!itens.isEmpty()) {
                FuncoesImagem.carregarMiniaturaAsync(activity, holder.ivFoto, itens.get(posicao).getCaminhoFoto(), 90, 90);
                holder.txtFoto.setText(DatePickerEditText.SDF_DATA_HORA_BR.format(itens.get(posicao).getDataCriacao()));
            }
        } catch (Exception e) {
            // On any exception while binding, the error is logged and the photo is deleted through
            // AcaoService; the adapter's list is not changed here.
            Crashlytics.logException(e);
            try {
                if (!itens.isEmpty()) {
                    new AcaoService().excluirFoto(itens.get(posicao));
                }
            } catch (SQLException e1) {
                Crashlytics.logException(e1);
            }
        }
    }

    @Override
    public ItemFotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_acao_foto, parent, false);
        return new ItemFotoViewHolder(view);
    }

    public List<AcaoFoto> getItens() {
        return itens;
    }

    /**
     * Keeps the caller's list itself, so removals made by the delete button also change it.
     */
    public void setItens(List<AcaoFoto> itens) {
        this.itens = itens;
    }

    class ItemFotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivFoto;
        TextView txtFoto;

        LinearLayout llFoto;

        public ItemFotoViewHolder(View itemView) {
            super(itemView);
            // The row's root view must be the LinearLayout; it is the view that receives the
            // click.
            llFoto = (LinearLayout) itemView;
            ivFoto = (ImageView) itemView.findViewById(R.id.ivFoto);
            txtFoto = (TextView) itemView.findViewById(R.id.txtFoto);
            llFoto.setOnClickListener(this);
        }

        /**
         * Returns true only when the device has a camera and both permissions are granted. Missing
         * permissions are requested together under PERMISSOES_FOTO and false is returned, so the
         * tap must be repeated after granting. For example, with camera granted but storage not,
         * only storage is asked for.
         */
        private boolean possuiPermissao() {
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(activity, R.string.camera_nao_disponivel, Toast.LENGTH_LONG).show();
                return false;
            } else {
                List<String> permissoes = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissoes.add(Manifest.permission.CAMERA);
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissoes.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (!permissoes.isEmpty()) {
                    ActivityCompat.requestPermissions(activity, permissoes.toArray(new String[0]), Funcoes.PERMISSOES_FOTO);
                    return false;
                }
            }
            return true;
        }

        public void excluirFoto(AcaoFoto item) {
            try {
                new AcaoService().excluirFoto(item);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onClick(View view) {
            // The position is read once and used by both dialog buttons; NO_POSITION means the row
            // is being removed or is not laid out yet.
            final int posicao = getAdapterPosition();
            if (posicao == RecyclerView.NO_POSITION) {
                return;
            }

            if (!possuiPermissao()) {
                return;
            }

            String imagem = Funcoes.getNomeArquivo(itens.get(posicao).getCaminhoFoto());
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.excluir_ou_visualizar_imagem)
                    .setMessage(String.format("Deseja remover ou editar %s?", imagem))
                    .setPositiveButton(R.string.excluir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_EXCLUIR)) {
                                return;
                            }
                            // The file is deleted before the item is updated, for local and server
                            // paths alike.
                            Funcoes.excluirArquivo(itens.get(posicao).getCaminhoFoto());

                            // A server photo stays in the list with excluidoEm set and is hidden
                            // on rebind; a local one is removed, and the rows after it move up by
                            // one.
                            if (itens.get(posicao).getCaminhoFoto().startsWith("http")) {
                                itens.get(posicao).setExcluidoEm(new Date());
                                notifyItemChanged(posicao);
                            } else {
                                itens.remove(itens.get(posicao));
                                notifyItemRemoved(posicao);
                            }
                        }
                    })
                    .setNegativeButton(R.string.desenhar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_ALTERAR)) {
                                return;
                            }
                            // Ownership comes from the photo's action: a user who is neither its
                            // responsible user nor its creator needs PLANO_ACAO_ALTERAR_OUTRO to
                            // draw.
                            UUID usuarioQuemId = itens.get(posicao).getAcao().getUsuarioQuem() != null ? itens.get(posicao).getAcao().getUsuarioQuem().getId() : null;
                            UUID usuarioCriacaoId = itens.get(posicao).getAcao().getUsuarioCriacao() != null ? itens.get(posicao).getAcao().getUsuarioCriacao().getId() : null;

                            if (!Moblean.getUsuarioLogado().getId().equals(usuarioQuemId) && !Moblean.getUsuarioLogado().getId().equals(usuarioCriacaoId) && !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.PLANO_ACAO_ALTERAR_OUTRO)) {
                                return;
                            }
                            if (itens.get(posicao).getCaminhoFoto().startsWith("http")) {
                                // Server images go through DownloadTask with the photo itself.
                                // Local ones open the drawing screen with the file path, and the
                                // result returns to the activity under
                                // REQUEST_CODE_DESENHO_IMAGEM.
                                new DownloadTask(activity, itens.get(posicao));
                            } else {
                                Intent intent = new Intent(activity, DesenhoActivity.class);
                                intent.putExtra("caminho_arquivo", itens.get(posicao).getCaminhoFoto());
                                activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_DESENHO_IMAGEM);
                            }
                        }
                    })
                    .setNeutralButton(R.string.cancelar, null)
                    .show();
        }
    }
}
