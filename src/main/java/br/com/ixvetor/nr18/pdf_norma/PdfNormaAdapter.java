/*
 * Binds norm records to list rows and opens or downloads their PDFs on tap. A tap opens the local
 * file in an external PDF viewer through a FileProvider content URI. When the path is still a URL
 * or the file is gone, the PDF is downloaded first. It is then written to disk, its new local path
 * is saved through the DAO, the row is redrawn and the file is opened. The fragment replaces the
 * list through setNormas, and each bound row keeps its position in its view id so the shared click
 * listener can find the record.
 */
package br.com.ixvetor.nr18.pdf_norma;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PdfNormaAdapter extends RecyclerView.Adapter<PdfNormaAdapter.NormaViewHolder> {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Starts empty so getItemCount works before setNormas is called.
     */
    private List<PdfNorma> normas = new ArrayList<>();

    private View.OnClickListener btnNormaClickListener;
    private PdfNormaAPI pdfNormaAPI;

    public PdfNormaAdapter(Activity activity) {

        super();
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);

        // One listener serves all rows. It reads the position that onBindViewHolder stored as the
        // row view's id.
        btnNormaClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = v.getId();
                PdfNorma pdfNorma = normas.get(position);
                abrirPDF(pdfNorma);
            }
        };
    }

    private void abrirPDF(PdfNorma pdfNorma) {

        File file = new File(pdfNorma.getCaminho());
        // Downloads when the stored path is a URL or points to a missing file. The PDF is opened
        // later from the download callback.
        if (!file.exists() || Strings.nullToEmpty(pdfNorma.getCaminho()).startsWith("http")) {
            baixarPdfDoServidor(pdfNorma, true);
            return;
        }

        Intent target = new Intent(Intent.ACTION_VIEW);
        // The viewer receives a content URI with temporary read permission instead of a raw file
        // path.
        Uri pdfUri = FileProvider.getUriForFile(activity, Moblean.FILE_AUTHORITY, file);
        target.setDataAndType(pdfUri, "application/pdf");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            activity.startActivity(target);
            // The logged value starts at the last "/" when the path contains one.
            // Otherwise the whole path is logged.
            MyFirebaseAnalytics.logEventoFirebase("evt_norma_pdf_abriu","arquivo_pdf", pdfNorma.getCaminho().substring( pdfNorma.getCaminho().contains("/")? pdfNorma.getCaminho().lastIndexOf("/"):0, pdfNorma.getCaminho().length() ));
        } catch (ActivityNotFoundException e) {
            // This message is shown when no installed app handles application/pdf. In that case
            // the analytics event is not logged.
            Toast.makeText(activity, "Por favor instale um leitor de pdf !", Toast.LENGTH_SHORT).show();
        }
    }

    private void baixarPdfDoServidor(final PdfNorma pdfNorma, final boolean abrirPdf) {

        // The download client is built on first use and reused by this adapter. A stored absolute
        // URL passed through @Url replaces the base URL set here.
        if (pdfNormaAPI == null) {
            String url = "https://arquivos.example/";
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(new OkHttpClient.Builder().build())
                    .build();
            pdfNormaAPI = retrofit.create(PdfNormaAPI.class);
        }

        Call<ResponseBody> call = pdfNormaAPI.baixarArquivo(pdfNorma.getCaminho());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(!response.isSuccessful()){
                    BaseAPI.handleGenericResponse(activity, response);
                    return;
                }

                // The record is saved only after the bytes are on disk. caminho is now the local
                // path, so the row shows its offline icon when redrawn.
                if (escreverPdfNoDisco(pdfNorma, response.body())) {
                    PdfNormaDao dao = new PdfNormaDao();
                    dao.salvar(pdfNorma);
                    // indexOf looks for this same record object in the adapter's current list.
                    notifyItemChanged(normas.indexOf(pdfNorma));

                    if (abrirPdf) {
                        // Opening again now takes the local-file branch, because caminho was
                        // rewritten and the file exists.
                        abrirPDF(pdfNorma);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }

    /**
     * Streams the body in 4 KB chunks into a new file named from the description. It returns true
     * only when every chunk was written. caminho changes only on success, so a failed write leaves
     * the URL in place for a later retry.
     */
    private boolean escreverPdfNoDisco(final PdfNorma pdfNorma, ResponseBody body) {

        File file = Funcoes.criarArquivoPdf(pdfNorma.getDescricao());
        if(file == null){
            return false;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[4096];

            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);

            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();
            pdfNorma.setCaminho(file.getAbsolutePath());
            return true;

        } catch (IOException e) {
            return false;
        } finally {
            // Close failures are ignored, so they cannot turn a completed write into a failure.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Starts one independent asynchronous download for each record whose file is missing and whose
     * path is a URL. Nothing is opened afterwards. The analytics event is logged as soon as the
     * requests are queued, not when they finish.
     */
    public void baixarTodosPdfsDoServidor(){
        for (PdfNorma pdfNorma : normas) {
            if(!new File(pdfNorma.getCaminho()).exists() && Strings.nullToEmpty(pdfNorma.getCaminho()).startsWith("http") ){
                baixarPdfDoServidor(pdfNorma, false);
            }
        }
        MyFirebaseAnalytics.logEventoFirebase("evt_norma_pdf_baixou_tudo");
    }

    @Override
    public int getItemCount() {
        // Guards against setNormas(null) by putting an empty list in its place.
        if (normas == null) {
            normas = new ArrayList<>();
        }
        return normas.size();
    }

    @Override
    public void onBindViewHolder(NormaViewHolder holder, int position) {
        // The id is rewritten on every bind, so recycled rows report their current position to
        // btnNormaClickListener.
        holder.llNormas.setId(position);
        holder.llNormas.setOnClickListener(btnNormaClickListener);

        // Splits at the first " - " only. "NR-18 - Condições" shows "NR-18" as the title and
        // "Condições" as the text. A description without the separator fills the title and clears
        // the text.
        String[] split = normas.get(position).getDescricao().split(" - ", 2);
        holder.tvNorma.setText(split[0]);
        if(split.length > 1){
            holder.tvDescricao.setText(split[1]);
        } else {
            holder.tvDescricao.setText("");
        }

        // The offline icon marks records whose path is already a local file rather than a URL.
        holder.ivOffline.setVisibility(normas.get(position).getCaminho().startsWith("http")? View.GONE : View.VISIBLE);
    }

    @Override
    public NormaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.item_pdf_norma, parent, false);
        return new NormaViewHolder(convertView);
    }

    public void setNormas(List<PdfNorma> normas) {
        this.normas = normas;
    }

    class NormaViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llNormas;
        TextView tvNorma, tvDescricao;
        ImageView ivOffline;

        public NormaViewHolder(View itemView) {
            super(itemView);
            llNormas = (LinearLayout) itemView;
            tvNorma = (TextView) itemView.findViewById(R.id.tvNorma);
            tvDescricao = (TextView) itemView.findViewById(R.id.tvDescricao);
            ivOffline = (ImageView) itemView.findViewById(R.id.ivOffline);
        }
    }

}
