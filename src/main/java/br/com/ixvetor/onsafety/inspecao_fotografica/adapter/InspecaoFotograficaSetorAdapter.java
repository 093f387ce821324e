/*
 * Lists the sectors of a photographic inspection. Each card shows the sector name, camera and
 * gallery buttons for a new photo and an edit button, and, when the sector has photos, its latest
 * thumbnail, a small grid and a photo count. The adapter keeps a full sector list and a separate
 * display list. Item count, binding and clicks use the display list, while getTotalItemCount
 * reports the full one. The adapter itself listens for clicks on rows, the latest-photo area and
 * the edit button, tells them apart by view id and reads the position from each view's tag.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.onsafety.inspecao_fotografica.activity.CadastroInspecaoFotograficaItemActivity;
import br.com.ixvetor.onsafety.inspecao_fotografica.activity.ListagemInspecaoFotograficaItemActivity;
import br.com.ixvetor.onsafety.inspecao_fotografica.activity.ListagemInspecaoFotograficaSetorActivity;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.listeners.NovaFotoCameraClickListener;
import br.com.ixvetor.utils.listeners.NovaFotoGaleriaClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class InspecaoFotograficaSetorAdapter extends RecyclerView.Adapter<InspecaoFotograficaSetorAdapter.SetorViewHolder> implements View.OnClickListener {

    private LayoutInflater inflater;
    /**
     * Full set of sectors; here only its size is used, through getTotalItemCount.
     */
    private List<Setor> setores = new ArrayList<>();
    /**
     * Sectors actually shown; every position in this class indexes this list.
     */
    private List<Setor> setoresDisplay = new ArrayList<>();
    private Activity activity;
    /**
     * Must be set through setInspecaoFotografica before a sector row is clicked, because its id
     * goes into the listing intent.
     */
    private InspecaoFotografica inspecaoFotografica;

    public InspecaoFotograficaSetorAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        if (setoresDisplay == null){
            setoresDisplay = new ArrayList<>();
        }

        return setoresDisplay.size();
    }

    public int getTotalItemCount() {
        if (setores == null){
            setores = new ArrayList<>();
        }

        return setores.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llSetores){
            int position = (int)v.getTag();
            Intent it = new Intent(activity, ListagemInspecaoFotograficaItemActivity.class);
            // The sector id is sent under two extra keys with the same value.
            it.putExtra("parametro_id_inspecao_fotografica", Funcoes.getStringUUID(inspecaoFotografica.getId()));
            it.putExtra("parametro_id_setor", Funcoes.getStringUUID(setoresDisplay.get(position).getId()));
            it.putExtra("id_setor", Funcoes.getStringUUID(setoresDisplay.get(position).getId()));
            activity.startActivity(it);
        } else if (v.getId() == R.id.llUltimaFoto){
            int position = (int)v.getTag();
            Intent it = new Intent(activity, CadastroInspecaoFotograficaItemActivity.class);
            it.putExtra("parametro_id_inspecao_fotografica_item", Funcoes.getStringUUID(setoresDisplay.get(position).getIdUltimoInspecaoFotograficaItem()));
            activity.startActivity(it);
        } else if (v.getId() == R.id.imgEditar){
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.AMBIENTE_ALTERAR))
                return;

            // Parses the tag through its string form instead of casting, so any tag whose text is
            // an integer works.
            int position = Integer.parseInt(v.getTag().toString());
            // Editing runs only when the host is the sector listing activity; in any other host
            // the tap does nothing after the permission check.
            if (activity instanceof ListagemInspecaoFotograficaSetorActivity)
                ((ListagemInspecaoFotograficaSetorActivity) activity).alterarSetor(setoresDisplay.get(position));
        }
    }

    @Override
    public void onBindViewHolder(SetorViewHolder holder, int position) {
        // Listeners and position tags are set again on every bind because holders are reused for
        // other positions.
        holder.rootLayout.setTag(position);
        holder.rootLayout.setOnClickListener(this);
        holder.setorNome.setText(setoresDisplay.get(position).getNome());
        holder.novaFoto.setTag(position);
        holder.novaFoto.setOnClickListener(new NovaFotoCameraClickListener(activity));
        holder.novaFotoGaleria.setTag(position);
        holder.novaFotoGaleria.setOnClickListener(new NovaFotoGaleriaClickListener(activity));
        holder.editarButton.setOnClickListener(this);
        holder.editarButton.setTag(position);

        if (setoresDisplay.get(position).getQuantidadeItensInspecaoFotografica() > 0){
            holder.fotosAtuais.setVisibility(View.VISIBLE);
            holder.ultimaFotoText.setText(DatePickerEditText.SDF_DATA_HORA_BR.format(setoresDisplay.get(position).getDataUltimaImagemInspecaoFotografica()));
            holder.ultimaFotoLayout.setTag(position);
            holder.ultimaFotoLayout.setOnClickListener(this);
            // Clears the grid and the large thumbnail left over from an earlier bind of this
            // reused holder.
            holder.galeria.removeAllViews();
            holder.ultimaFotoImage.setImageDrawable(null);

            // Grid shape follows the path count: 1 path gives 1x1, 2 or 3 paths give 2 columns by
            // 1 row, and 4 or more give 2 by 2. The count is taken before missing files are
            // dropped below.
            int quantidadeImagens = setoresDisplay.get(position).getCaminhosUltimasImagensInspecaoFotografica().size();

            int columnCount = 1;
            if (quantidadeImagens > 1){
                columnCount = 2;
            }
            int rowCount = 1;
            if (quantidadeImagens > 3){
                rowCount = 2;
            }
            holder.galeria.setColumnCount(columnCount);
            holder.galeria.setRowCount(rowCount);

            // Walks the sector's path list with a list iterator, so missing files can be removed
            // from that list in place.
            ListIterator<String> pathImages = setoresDisplay.get(position).getCaminhosUltimasImagensInspecaoFotografica().listIterator();
            while (pathImages.hasNext()){
                String imagePath = pathImages.next();
                File file = new File(imagePath);
                // Drop paths whose image file no longer exists on the device
                if (!file.exists()){
                    pathImages.remove();
                    continue;
                }

                // After next(), previousIndex is the current element's index. Because removals
                // shift later paths down, the first path whose file exists sits at index 0 and
                // fills the large 100 by 100 thumbnail.
                if (pathImages.previousIndex() == 0){
                    FuncoesImagem.carregarMiniaturaAsync(activity, holder.ultimaFotoImage, imagePath, 100, 100);
                }

                ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Converts 40 dp to pixels for the screen density, for example 80 px at density
                // 2.0; the margins of 5 are raw pixels.
                int tamanhoPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(tamanhoPx, tamanhoPx);
                layoutParams.setMargins(5, 5, 5, 5);
                imageView.setLayoutParams(layoutParams);
                FuncoesImagem.carregarMiniaturaAsync(activity, imageView, imagePath, 40, 40);

                holder.galeria.addView(imageView);
            }

            // The photo count is both the plural selector and the format argument, and the
            // resulting text is rendered as HTML.
            holder.galeriaText.setText(Funcoes.fromHtml(activity.getResources().getQuantityString(R.plurals.variavel_fotos, setoresDisplay.get(position).getQuantidadeItensInspecaoFotografica(), setoresDisplay.get(position).getQuantidadeItensInspecaoFotografica())));
        } else {
            // Sectors with no photos hide the whole photo section.
            holder.fotosAtuais.setVisibility(View.GONE);
        }
    }

    @Override
    public SetorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_inspecao_fotografica_setor, parent, false);
        return new SetorViewHolder(v);
    }

    public List<Setor> getSetores() {
        return setores;
    }

    public void setInspecaoFotografica(InspecaoFotografica inspecaoFotografica) {
        this.inspecaoFotografica = inspecaoFotografica;
    }

    /**
     * Only caches the card's view lookups; clicks are handled by the adapter and the photo
     * listeners.
     */
    class SetorViewHolder extends RecyclerView.ViewHolder{

        ConstraintLayout rootLayout;
        TextView setorNome;
        ImageView novaFoto;
        ImageView novaFotoGaleria;
        ImageView editarButton;

        LinearLayout fotosAtuais;
        LinearLayout ultimaFotoLayout;
        TextView ultimaFotoText;
        ImageView ultimaFotoImage;
        TextView galeriaText;
        GridLayout galeria;

        public SetorViewHolder(View itemView) {
            super(itemView);
            rootLayout = (ConstraintLayout) itemView;
            setorNome = itemView.findViewById(R.id.tvSetor);
            novaFoto = itemView.findViewById(R.id.ivNovaFoto);
            novaFotoGaleria = itemView.findViewById(R.id.ivNovaFotoGaleria);
            editarButton = itemView.findViewById(R.id.imgEditar);

            fotosAtuais = itemView.findViewById(R.id.llFotosAtuais);
            ultimaFotoLayout = itemView.findViewById(R.id.llUltimaFoto);
            ultimaFotoText = itemView.findViewById(R.id.txtUltimaFoto);
            ultimaFotoImage = itemView.findViewById(R.id.ivUltimaFoto);
            galeriaText = itemView.findViewById(R.id.txtGaleria);
            galeria = itemView.findViewById(R.id.glGaleria);
        }
    }

    public void setSetores(List<Setor> setores) {
        this.setores = setores;
    }

    public void setSetoresDisplay(List<Setor> setoresDisplay) {
        this.setoresDisplay = setoresDisplay;
    }
}
