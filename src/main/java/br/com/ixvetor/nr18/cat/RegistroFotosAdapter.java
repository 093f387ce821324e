/*
 * Shows the photos of an accident in a RecyclerView, each cell with the capture date and time and
 * an asynchronously loaded thumbnail, or a grey tint when the photo has no image path. Tapping a
 * cell first checks for a camera and the camera and storage permissions, then asks whether to
 * remove the photo. Removal deletes the file, marks the AcidenteFoto as deleted with a new version
 * in the database, and drops it from the list. The list is set from outside through setItens, and
 * each cell's position travels in its view tag.
 */
package br.com.ixvetor.nr18.cat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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

public class RegistroFotosAdapter extends RecyclerView.Adapter<RegistroFotosAdapter.ViewHolder> {

    /**
     * Starts empty. setItens may store null, which getItemCount turns back into an empty list.
     */
    private List<AcidenteFoto> itens = new ArrayList<>();
    private Activity activity;

    public RegistroFotosAdapter(RegistrosFotosActivity registrosFotosActivity) {
        this.activity = registrosFotosActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.registros_fotos_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is stored as the tag, because onClick reads it to
        // find the item.
        holder.flitem.setTag(position);

        holder.tvDataHora.setText(DatePickerEditText.SDF_DATA_HORA_BR.format(itens.get(position).getDataHora()));

        if (itens.get(position).getCaminhoImagem() == null) {
            // With no file, the placeholder image is tinted grey and no thumbnail load starts.
            holder.ivFoto.setColorFilter(ContextCompat.getColor(activity, R.color.cinza), PorterDuff.Mode.SRC_IN);
        } else {
            // Holders are reused, so a tint left by an earlier row without an image must be
            // cleared before the thumbnail loads.
            holder.ivFoto.clearColorFilter();
            FuncoesImagem.carregarMiniaturaAsync(activity, holder.ivFoto, itens.get(position).getCaminhoImagem(), 150, 140);
        }

    }

    @Override
    public int getItemCount() {
        if (itens == null) itens = new ArrayList<>();

        return itens.size();
    }

    public void salvar(AcidenteFoto acidenteFoto) {
        // Each save sets the version to the current time in milliseconds.
        acidenteFoto.setVersao(System.currentTimeMillis());
        try {
            Dao<AcidenteFoto, UUID> daoAcidenteFoto =
                    DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(),
                            AcidenteFoto.class);
            // createOrUpdate inserts a new row or updates the one with the same id. A database
            // error is only logged.
            daoAcidenteFoto.createOrUpdate(acidenteFoto);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    public void excluirFoto(AcidenteFoto acidenteFoto) {
        // The row is kept and saved with a deletion timestamp rather than removed from the
        // database.
        acidenteFoto.setExcluidoEm(new Date());
        salvar(acidenteFoto);
    }

    public List<AcidenteFoto> getItens() {
        return itens;
    }

    public void setItens(List<AcidenteFoto> itens) {
        this.itens = itens;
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

        /**
         * Returns true only when the device has a camera and every needed permission is granted.
         * Missing permissions are requested together under Funcoes.PERMISSOES_FOTO and false is
         * returned, so the tap stops there. WRITE_EXTERNAL_STORAGE is asked for only below Android
         * 13 (TIRAMISU).
         */
        private boolean possuiPermissao() {
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(activity, R.string.camera_nao_disponivel, Toast.LENGTH_LONG).show();
                return false;
            } else {
                List<String> solicitarPermissoes = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    solicitarPermissoes.add(Manifest.permission.CAMERA);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        solicitarPermissoes.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }

                if (!solicitarPermissoes.isEmpty()) {
                    ActivityCompat.requestPermissions(activity, solicitarPermissoes.toArray(new String[]{}), Funcoes.PERMISSOES_FOTO);
                    return false;
                } else {
                    return true;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The position was stored as the tag in onBindViewHolder.
            int posicao = (Integer) v.getTag();
            if (!possuiPermissao())
                return;

            String diretorioFoto = itens.get(posicao).getCaminhoImagem();
            String nomeArquivoFoto = Funcoes.getNomeArquivo(diretorioFoto);

            // The dialog offers only removal or cancel, and cancel changes nothing.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.excluir_ou_visualizar_imagem)
                    .setMessage(String.format("Deseja remover %s?", nomeArquivoFoto))
                    .setPositiveButton(R.string.excluir, (dialog, which) -> {
                        // The file is deleted first, then the record is marked deleted and saved,
                        // then the item leaves the list. notifyDataSetChanged rebinds every cell
                        // so each tag holds its new position.
                        Funcoes.excluirArquivo(diretorioFoto);
                        excluirFoto(itens.get(posicao));
                        itens.remove(itens.get(posicao));
                        notifyDataSetChanged();
                    })
                    .setNeutralButton(R.string.cancelar, null)
                    .show();
        }
    }
}
