/*
 * Lists the photos of a completed training, showing each photo's creation date-time and a
 * thumbnail. Each row's view tag holds its position, which onClick uses to find the item. Tapping
 * a row first checks for the camera and, below Android 13, storage permission. It then offers
 * removal, which deletes the file, soft-deletes the row with a new timestamp and version, and
 * removes the item from the list before refreshing.
 */
package br.com.ixvetor.nr18.treinamento;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TreinamentoRealizadoFotoAdapter extends RecyclerView.Adapter<TreinamentoRealizadoFotoAdapter.ViewHolder> {

    private Fragment fragment;
    private Activity activity;
    private List<TreinamentoRealizadoFoto> itens = new ArrayList<>();
    private AlertDialog dialog;

    public TreinamentoRealizadoFotoAdapter(Fragment fragment) {
        this.fragment = fragment;
        // The activity is read once here, so the fragment must already be attached when the
        // adapter is built.
        this.activity = fragment.getActivity();
    }

    public List<TreinamentoRealizadoFoto> getItens() {
        return itens;
    }

    /**
     * Keeps the caller's list object, so removals made from the dialog change that same list.
     */
    public void setItens(List<TreinamentoRealizadoFoto> itens) {
        this.itens = itens;
    }

    /**
     * A soft delete: the row stays in the table with excluidoEm set and is saved through salvar.
     */
    public void excluirFoto(TreinamentoRealizadoFoto foto) {
        foto.setExcluidoEm(new Date());
        salvar(foto);
    }

    @Override
    public int getItemCount() {
        // Replaces a null list with an empty one, so the count is 0 and later binds find a list to
        // read.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.
                from(fragment.getContext()).
                inflate(R.layout.treinamento_realizado_foto_item, viewGroup, false);

        return new ViewHolder(v);
    }

    /**
     * Stamps a new version before createOrUpdate; a database error is only logged and the caller
     * is not told.
     */
    public void salvar(TreinamentoRealizadoFoto foto) {
        foto.setVersao(System.currentTimeMillis());
        try {
            Dao<TreinamentoRealizadoFoto, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoFoto.class);
            dao.createOrUpdate(foto);
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // onClick reads this tag back to find the item.
        viewHolder.flitem.setTag(position);

        // Rows without a photo path get a grey placeholder instead of a thumbnail.
        viewHolder.tvDataHora.setText(DatePickerEditText.SDF_DATA_HORA_BR.format(itens.get(position).getDataCriacao()));
        if (itens.get(position).getCaminhoFoto() == null) {
            viewHolder.ivFoto.setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.cinza), PorterDuff.Mode.SRC_IN);
        } else {
            viewHolder.ivFoto.clearColorFilter();
            FuncoesImagem.carregarMiniaturaAsync(activity, viewHolder.ivFoto, itens.get(position).getCaminhoFoto(), 150, 140);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FrameLayout flitem;
        TextView tvDataHora;
        ImageView ivFoto;

        public ViewHolder(View itemView) {
            super(itemView);

            flitem = (FrameLayout) itemView;
            flitem.setOnClickListener(this);

            tvDataHora = (TextView) itemView.findViewById(R.id.tvDataHora);
            ivFoto = (ImageView) itemView.findViewById(R.id.ivFoto);
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in onBindViewHolder, and notifyDataSetChanged
            // after a removal rebinds every tag.
            final int posicao = (int) v.getTag();

            // If permissions are missing they are requested and this tap is dropped, so the user
            // must tap again once they are granted.
            if (!possuiPermissao()) {
                return;
            }
            final String caminho = itens.get(posicao).getCaminhoFoto();
            String nomeArquivoFoto = Funcoes.getNomeArquivo(caminho);

            new android.app.AlertDialog.Builder(activity)
                    .setTitle(R.string.excluir_ou_visualizar_imagem)
                    .setMessage(String.format("Deseja remover %s?", nomeArquivoFoto))
                    .setPositiveButton(R.string.excluir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The file is deleted before the row is soft-deleted and the item is
                            // taken out of the list.
                            Funcoes.excluirArquivo(caminho);
                            excluirFoto(itens.get(posicao));
                            itens.remove(itens.get(posicao));
                            // A full refresh rebinds every row, so the tags of the rows after the
                            // removed one are updated to their shifted positions.
                            notifyDataSetChanged();
                        }
                    })
                    .setNeutralButton(R.string.cancelar, null)
                    .show();
        }

        private boolean possuiPermissao() {
            // On a device with no camera a toast is shown and removal is never offered.
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(activity, R.string.camera_nao_disponivel, Toast.LENGTH_LONG).show();
                return false;
            }

            List<String> permicoes = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permicoes.add(Manifest.permission.CAMERA);
            }

            // Write-storage permission is checked only below API 33 (TIRAMISU).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permicoes.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (!permicoes.isEmpty()) {
                // The result comes back to the activity under Funcoes.PERMISSOES_FOTO.
                ActivityCompat.requestPermissions(activity, permicoes.toArray(new String[]{}), Funcoes.PERMISSOES_FOTO);
                return false;
            }

            return true;
        }
    }
}
