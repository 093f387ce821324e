/*
 * Shows photo thumbnails for one of two image kinds, checklist value images or route item images.
 * Checklist images are used whenever their list is non-empty. Tapping a thumbnail checks the
 * camera and permissions, then offers delete or draw. Delete removes the database row, the list
 * entry and the file, then refreshes this adapter and, if one was given, the parent
 * ChecklistValorAdapter row at posicaoItem. Draw starts DesenhoActivity for a result, or hands
 * remote route images to DownloadTask. The tap stores caminho and id in fields that the dialog
 * handlers then read.
 */
package br.com.ixvetor.nr18.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.ChecklistValorImagem;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemImagem;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.dao.ChecklistValorImagemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemImagemDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.DownloadTask;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ItemFotoAdapter extends RecyclerView.Adapter<ItemFotoAdapter.ItemFotoViewHolder> {

    /**
     * Both lists start empty and setFotos fills at most one. Every method checks
     * imagensNaoConformidade first, so it wins if both are ever non-empty.
     */
    private List<ChecklistValorImagem> imagensNaoConformidade = new ArrayList<>();
    private List<RotaSegurancaItemImagem> rotaSegurancaItemImagens = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * caminho and id belong to the most recently tapped thumbnail; the dialog buttons act on these
     * values.
     */
    private String caminho = "";
    private UUID id = null;
    private ChecklistValorAdapter adapter;
    /**
     * Row of the parent adapter to refresh; stays null together with adapter when the one-argument
     * constructor is used.
     */
    private Integer posicaoItem;

    public ItemFotoAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // Passing null leaves both lists empty, so this adapter shows nothing until a setter is
        // called.
        this.setFotos(null);
    }

    /**
     * fotos is untyped. Its first element decides which list it is assigned to. A null or
     * empty list leaves both lists empty.
     */
    public ItemFotoAdapter(Activity activity, ChecklistValorAdapter adapter, Integer posicaoItem, List fotos) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.adapter = adapter;
        this.posicaoItem = posicaoItem;
        this.setFotos(fotos);
    }

    /**
     * Only the first element's type is checked, and the list is assigned unchecked. A first
     * element of any other type assigns nothing.
     */
    private void setFotos(List fotos) {
        if (fotos != null && !fotos.isEmpty()) {
            if (fotos.get(0) instanceof ChecklistValorImagem) {
                this.setImagensNaoConformidade(fotos);
            } else if (fotos.get(0) instanceof RotaSegurancaItemImagem) {
                this.setRotaSegurancaItemImagens(fotos);
            }
        }
    }

    @Override
    public ItemFotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View layout = inflater.inflate(R.layout.item_foto, parent, false);
        return new ItemFotoViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ItemFotoViewHolder viewHolder, int i) {
        try {
            // The position is stored as the view id, and ItemFotoViewHolder.onClick reads it back.
            // A full refresh after a removal rebinds the rows so the ids match the shifted
            // positions.
            viewHolder.llFoto.setId(i);
            if (!imagensNaoConformidade.isEmpty()) {
                // Thumbnails load asynchronously at 90x90, passing the image's version along with
                // its path.
                FuncoesImagem.carregarMiniaturaAsync(activity, viewHolder.ivFoto, imagensNaoConformidade.get(i).getCaminho(), 90, 90, imagensNaoConformidade.get(i).getVersao());
                viewHolder.txtFoto.setText(imagensNaoConformidade.get(i).getDataArquivo());
            } else if (!rotaSegurancaItemImagens.isEmpty()) {
                FuncoesImagem.carregarMiniaturaAsync(activity, viewHolder.ivFoto, rotaSegurancaItemImagens.get(i).getCaminho(), 90, 90, rotaSegurancaItemImagens.get(i).getVersao());
                viewHolder.txtFoto.setText(DatePickerEditText.SDF_DATA_HORA_BR.format(rotaSegurancaItemImagens.get(i).getDataCriacao()));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        // The setters can store null, so null lists are replaced with empty ones before counting.
        if (imagensNaoConformidade == null)
            imagensNaoConformidade = new ArrayList<>();

        if (rotaSegurancaItemImagens == null)
            rotaSegurancaItemImagens = new ArrayList<>();

        // The count follows the same priority as binding: checklist images first, then route
        // images.
        return !imagensNaoConformidade.isEmpty() ? imagensNaoConformidade.size() : rotaSegurancaItemImagens.size();
    }

    class ItemFotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout llFoto;
        ImageView ivFoto;
        TextView txtFoto;

        public ItemFotoViewHolder(View itemView) {
            super(itemView);
            llFoto = (LinearLayout) itemView;
            ivFoto = (ImageView) itemView.findViewById(R.id.ivFoto);
            txtFoto = (TextView) itemView.findViewById(R.id.txtFoto);
            llFoto.setOnClickListener(this);
        }

        /**
         * Returns true only if a camera exists and every needed permission is already granted.
         * Otherwise it requests the missing permissions with PERMISSOES_FOTO and returns false, so
         * the user must tap again after granting.
         */
        private boolean possuiPermissao() {
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(activity, R.string.camera_nao_disponivel, Toast.LENGTH_LONG).show();
                return false;
            }
            List<String> permissoes = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissoes.add(Manifest.permission.CAMERA);
            }
            // Storage write permission is requested only below API 33.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissoes.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (!permissoes.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissoes.toArray(new String[0]), Funcoes.PERMISSOES_FOTO);
                return false;
            }
            return true;
        }

        @Override
        public void onClick(View v) {
            // the view id holds the image position set in onBindViewHolder
            final int position = v.getId();

            // caminho and id are set before the permission check, so they are updated even when no
            // dialog appears.
            if (!imagensNaoConformidade.isEmpty()) {
                caminho = imagensNaoConformidade.get(position).getCaminho();
                id = imagensNaoConformidade.get(position).getId();
            } else if (!rotaSegurancaItemImagens.isEmpty()) {
                caminho = rotaSegurancaItemImagens.get(position).getCaminho();
                id = rotaSegurancaItemImagens.get(position).getId();
            }

            if (possuiPermissao() == false) {
                return;
            }

            final String nomeArquivo = Funcoes.getNomeArquivo(caminho);

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.excluir_ou_visualizar_imagem)
                    .setMessage(String.format("Deseja remover ou editar %s?", nomeArquivo))
                    .setPositiveButton(R.string.excluir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!imagensNaoConformidade.isEmpty()) {
                                // The last image of a value answered "OK" cannot be removed when
                                // the group's setor has imagemObrigatoriaConformidade set to true.
                                // Example: one image, value "OK", flag true: a toast is shown and
                                // nothing is deleted.
                                ChecklistValor cv = new ChecklistValorDao().localizarPorId(imagensNaoConformidade.get(position).getIdChecklistValor());
                                Grupo grupo = new SetorGrupoService().localizar(cv.getIdSetorGrupo());
                                if (imagensNaoConformidade.size() == 1 && "OK".equals(cv.getValorString()) && grupo.getSetor().getImagemObrigatoriaConformidade() != null && grupo.getSetor().getImagemObrigatoriaConformidade()) {
                                    Toast.makeText(activity, "O parâmetro de imagem obrigatória está preenchido, não é possível remover todas as imagens.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The database row is deleted before the list entry; the file at
                                // caminho is removed after either branch.
                                new ChecklistValorImagemDao().excluir(id);
                                imagensNaoConformidade.remove(position);
                            } else if (!rotaSegurancaItemImagens.isEmpty()) {
                                new RotaSegurancaItemImagemDao().excluir(id);
                                rotaSegurancaItemImagens.remove(position);
                            }
                            Funcoes.excluirArquivo(caminho);

                            // Refreshes the owning row in the parent list so it reflects the
                            // removal.
                            if (adapter != null) {
                                adapter.notifyItemChanged(posicaoItem);
                            }
                            ItemFotoAdapter.this.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.desenhar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The version comes from the same list that supplied caminho.
                            Long versao = imagensNaoConformidade.isEmpty() ? rotaSegurancaItemImagens.get(position).getVersao() : imagensNaoConformidade.get(position).getVersao();
                            // Remote route images go to DownloadTask. Both positions are stored in
                            // the activity's own intent so they can be read back later.
                            if (caminho.startsWith("http") && !rotaSegurancaItemImagens.isEmpty()) {
                                activity.getIntent().putExtra("posicao", posicaoItem);
                                activity.getIntent().putExtra("posicao_imagem", position);

                                new DownloadTask(activity, rotaSegurancaItemImagens.get(position));
                            } else {
                                // The path, version and both positions are passed so the
                                // activity's result handling for REQUEST_CODE_DESENHO_IMAGEM can
                                // locate the edited image.
                                Intent intent = new Intent(activity, DesenhoActivity.class);
                                intent.putExtra("caminho_arquivo", caminho);
                                intent.putExtra("parametro_versao", versao);
                                intent.putExtra("posicao", posicaoItem);
                                intent.putExtra("posicao_imagem", position);
                                activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_DESENHO_IMAGEM);
                            }
                        }
                    })
                    .setNeutralButton(R.string.cancelar, null)
                    .show();

        }
    }

    /**
     * Replaces the list without notifying. A non-empty list here takes priority over any route
     * images.
     */
    public void setImagensNaoConformidade(List<ChecklistValorImagem> imagensNaoConformidade) {
        this.imagensNaoConformidade = imagensNaoConformidade;
    }

    public void setRotaSegurancaItemImagens(List<RotaSegurancaItemImagem> rotaSegurancaItemImagens) {
        this.rotaSegurancaItemImagens = rotaSegurancaItemImagens;
    }

}
