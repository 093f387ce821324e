/*
 * Shows the audio recordings attached to one checklist item's non-conformity as a list of date
 * labels, with every row sharing one click listener built in the private constructor. Tapping a
 * row opens a dialog to delete or play the recording. Deleting removes the file, the database row
 * and the list entry, then refreshes this list and the item's row in the parent
 * ChecklistValorAdapter. Playing hands the file to the media scanner and, once the scan finishes,
 * opens the resulting uri with any app that can view it.
 */
package br.com.ixvetor.nr18.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.ChecklistValorAudio;
import br.com.ixvetor.nr18.dao.ChecklistValorAudioDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemAudioAdapter extends RecyclerView.Adapter<ItemAudioAdapter.ItemAudioViewHolder> {
    private List<ChecklistValorAudio> audiosNaoConformidade = new ArrayList<>();
    private Activity activity;
    private ChecklistValorAdapter adapter;
    private Integer posicaoItem;
    private LayoutInflater inflater;
    private View.OnClickListener imgAudioClickListener;


    /**
     * Chains to the private constructor, which creates the inflater and the shared listener, then
     * records the parent adapter and the item's position in it.
     */
    public ItemAudioAdapter(Activity activity, ChecklistValorAdapter adapter, Integer posicaoItem, List<ChecklistValorAudio> audiosNaoConformidade) {
        this(activity, audiosNaoConformidade);
        this.activity = activity;
        this.adapter = adapter;
        this.posicaoItem = posicaoItem;
    }

    @Override
    public int getItemCount() {
        if (audiosNaoConformidade == null) audiosNaoConformidade = new ArrayList<>();
        return audiosNaoConformidade.size();
    }

    @Override
    public void onBindViewHolder(ItemAudioViewHolder holder, int position) {
        // The view id carries the item position for the click listener
        holder.imgAudio.setId(position);
        holder.imgAudio.setText(audiosNaoConformidade.get(position).getDataArquivo());
        // Every row uses the same listener, which tells rows apart only by the view id set just
        // above.
        holder.imgAudio.setOnClickListener(imgAudioClickListener);
    }

    @Override
    public ItemAudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_audio, parent, false);
        return new ItemAudioViewHolder(view);
    }

    @SuppressLint("ResourceAsColor")
    class ItemAudioViewHolder extends RecyclerView.ViewHolder {

        TextView imgAudio;

        public ItemAudioViewHolder(View itemView) {
            super(itemView);
            imgAudio = (TextView) itemView.findViewById(R.id.imgAudio);
        }
    }

    private ItemAudioAdapter(Activity activity, List<ChecklistValorAudio> audiosNaoConformidade) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.audiosNaoConformidade = audiosNaoConformidade;
        imgAudioClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The position comes from the view id set at bind time; after a delete,
                // notifyDataSetChanged rebinds every row, so the ids match the shortened list
                // again.
                final int posicao = v.getId();
                final ChecklistValorAudio audio = ItemAudioAdapter.this.audiosNaoConformidade.get(posicao);
                final String nomeArquivo = Funcoes.getNomeArquivo(audio.getCaminho());
                new AlertDialog.Builder(ItemAudioAdapter.this.activity).setTitle(R.string.excluir_ou_reproduzir_audio)
                        .setMessage(String.format("Deseja remover ou reproduzir %s?", nomeArquivo))
                        .setPositiveButton(R.string.excluir, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Funcoes.excluirArquivo(audio.getCaminho());
                                new ChecklistValorAudioDao().excluir(audio.getId());
                                ItemAudioAdapter.this.audiosNaoConformidade.remove(posicao);
                                ItemAudioAdapter.this.notifyDataSetChanged();
                                // The parent row at posicaoItem is redrawn so it reflects the
                                // smaller audio list; without a parent adapter this step is
                                // skipped.
                                if (adapter != null) {
                                    adapter.notifyItemChanged(posicaoItem);
                                }
                            }
                        }).setNegativeButton(R.string.reproduzir, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File f = new File(audio.getCaminho());
                        // The object is built only for its constructor, which connects to the
                        // media scanner and starts playback through the callbacks.
                        VisualizadorGaleria visualizador = new VisualizadorGaleria(f, posicao);
                    }
                }).setNeutralButton(R.string.cancelar, null).show();
            }
        };
    }


    public void setAudiosNaoConformidade(List<ChecklistValorAudio> audiosNaoConformidade) {
        this.audiosNaoConformidade = audiosNaoConformidade;
    }

    /**
     * Turns a file path into a content uri by scanning it: the constructor connects,
     * onMediaScannerConnected starts the scan, and onScanCompleted opens the viewer and then
     * disconnects.
     */
    public class VisualizadorGaleria implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mediaScannerConnection;
        private File arquivo;
        private Integer posicao;

        public VisualizadorGaleria(File arquivo, Integer posicao) {
            this.arquivo = arquivo;
            this.posicao = posicao;
            mediaScannerConnection = new MediaScannerConnection(activity, this);
            mediaScannerConnection.connect();
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // Stores the item position in the hosting activity's own intent under "posicao" before
            // the viewer starts.
            activity.getIntent().putExtra("posicao", posicaoItem);
            try {
                activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_VISUALIZAR);

            } catch (ActivityNotFoundException e) {
                // Without an app that can handle the uri, the user gets a message and the
                // exception is logged.
                Funcoes.mostrarMensagem(activity, "Nenhum aplicativo padr\u00e3o encontrado para reproduzir \u00e1udio.");
                Crashlytics.logException(e);
            }


            // Runs after both outcomes, so the connection is released once the single scan is
            // done.
            mediaScannerConnection.disconnect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            mediaScannerConnection.scanFile(arquivo.getAbsolutePath(), null);
        }
    }
}
