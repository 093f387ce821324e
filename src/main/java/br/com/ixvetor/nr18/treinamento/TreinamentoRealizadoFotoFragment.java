/*
 * Shows the active photos of the host activity's training record in a two-column grid, and adds
 * new ones from the camera or the gallery up to LIMITE_FOTOS_TREINAMENTO. onCreateView builds the
 * adapter, wires the activity's two floating buttons to listeners that receive this fragment, and
 * loads the existing photos through carregarCampos. Results come back in onActivityResult. There,
 * each new file path is filled in by preencherImagem, saved with adapter.salvar and appended to
 * the adapter's list, and the empty-list text is toggled. The adapter and the empty-list view are
 * created in onCreateView, so results can only be handled after the view exists.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;
import br.com.ixvetor.utils.listeners.NovaFotoCameraClickListener;
import br.com.ixvetor.utils.listeners.NovaFotoGaleriaClickListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TreinamentoRealizadoFotoFragment extends Fragment implements View.OnClickListener {

    /**
     * Cap on photos per training: the camera path checks it here, and the gallery path passes it,
     * with the current count, to the copy routine.
     */
    public static int LIMITE_FOTOS_TREINAMENTO = 20;
    private FloatingActionButton fabNovoFoto;
    private FloatingActionButton fabNovoGaleria;
    private RecyclerView rvItens;
    private TreinamentoRealizadoFotoAdapter adapter;
    private TextView tvListaVazia;

    /**
     * Replaces the adapter's whole list with the record's active photos, so every row is redrawn
     * rather than notified one by one.
     */
    private void carregarCampos() {

        if (getTreinamentoRealizado() == null) {
            return;
        }

        List<TreinamentoRealizadoFoto> fotos = getTreinamentoRealizado().getFotosAtivas();

        adapter.setItens(fotos);

        adapter.notifyDataSetChanged();

        if (fotos.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            // Foto tirada pela câmera
            case Preferencias.REQUEST_CODE_CAMERA:

                // The camera writes to a path stored as an extra on the host activity's intent. It
                // is read before the result check so the file can be deleted both when it is
                // rejected and when it is cancelled.
                String url = getActivity().getIntent().getStringExtra("caminhoImagem");
                if (resultCode == Activity.RESULT_OK) {

                    // Refuses the shot once the grid is full. With 20 photos already shown, 20 + 1
                    // > 20, so the 21st is refused and its file deleted.
                    if (adapter.getItemCount() + 1 > LIMITE_FOTOS_TREINAMENTO) {
                        Toast.makeText(
                                getActivity(),
                                getActivity().getResources().getString(R.string.mensagem_limite_imagens, LIMITE_FOTOS_TREINAMENTO),
                                Toast.LENGTH_LONG)
                                .show();
                        if (url != null) {
                            Funcoes.excluirArquivo(url);
                        }
                        return;
                    }
                    MyFirebaseAnalytics.logEventoFirebase("evt_treinamento_realizado_add_foto");
                    TreinamentoRealizadoFoto foto = preencherImagem(new TreinamentoRealizadoFoto(), url);

                    // The photo is saved first and only then appended, so the new row sits at the
                    // last position, itemCount - 1.
                    adapter.salvar(foto);
                    adapter.getItens().add(foto);

                    adapter.notifyItemInserted(adapter.getItemCount() - 1);

                    // Atualizar a lista
                    if (adapter.getItens().isEmpty()) {
                        tvListaVazia.setVisibility(View.VISIBLE);
                    } else {
                        tvListaVazia.setVisibility(View.GONE);
                    }

                } else {
                    // A cancelled or failed capture may still leave a file at the prepared path,
                    // so it is removed.
                    if (url != null) {
                        Funcoes.excluirArquivo(url);
                    }
                }
                break;
            // Imagens escolhidas na galeria
            case Preferencias.REQUEST_CODE_GALERIA_IMAGEM:
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        // The copy routine is given the current count and the limit; a null result
                        // returns with the list unchanged.
                        List<String> arquivosCopiados = FuncoesImagem.copiarImagemGaleria(this, data, adapter.getItemCount(), LIMITE_FOTOS_TREINAMENTO);
                        if (arquivosCopiados == null) {
                            return;
                        }

                        List<TreinamentoRealizadoFoto> imagensInseridas = new ArrayList<TreinamentoRealizadoFoto>();

                        for (String arquivoCopiado : arquivosCopiados) {
                            TreinamentoRealizadoFoto foto = preencherImagem(new TreinamentoRealizadoFoto(), arquivoCopiado);
                            adapter.salvar(foto);
                            imagensInseridas.add(foto);
                        }

                        adapter.getItens().addAll(imagensInseridas);
                        // The new rows occupy the tail. With 5 photos before and 3 copied, the
                        // count is 8, so the range starts at 8 - 3 = 5 and spans 3 items.
                        adapter.notifyItemRangeInserted(adapter.getItemCount() - imagensInseridas.size(), imagensInseridas.size());
                        // Atualizar a lista
                        if (adapter.getItens().isEmpty()) {
                            tvListaVazia.setVisibility(View.VISIBLE);
                        } else {
                            tvListaVazia.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // A failure while copying or saving shows the exception message and
                        // returns before addAll, so the grid shows none of this batch.
                        Toast.makeText(
                                getContext(),
                                e.getMessage(),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.treinamento_realizado_foto_fragment, container, false);

        rvItens = (RecyclerView) view.findViewById(R.id.rvItens);
        adapter = new TreinamentoRealizadoFotoAdapter(this);
        rvItens.setAdapter(adapter);
        rvItens.setLayoutManager(new GridLayoutManager(getContext(), 2));
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        tvListaVazia = (TextView) view.findViewById(R.id.tvListaVazia);
        // The buttons belong to the activity layout, not to this fragment's view, so they are
        // looked up through getActivity.
        fabNovoFoto = (FloatingActionButton) getActivity().findViewById(R.id.fabNovoFoto);
        fabNovoFoto.setTag(0);
        fabNovoFoto.setOnClickListener(new NovaFotoCameraClickListener(this));
        fabNovoGaleria = (FloatingActionButton) getActivity().findViewById(R.id.fabNovoGaleria);
        fabNovoGaleria.setTag(0);
        fabNovoGaleria.setOnClickListener(new NovaFotoGaleriaClickListener(this));

        carregarCampos();

        return view;
    }

    @Override
    public void onClick(View view) {


    }

    /**
     * Fills the given photo with a new UUID, the owning record, the path, the creation time and
     * the size, and returns the same instance.
     */
    public TreinamentoRealizadoFoto preencherImagem(TreinamentoRealizadoFoto foto, String url) {
        //Compactar a imagem
        FuncoesImagem.compactarImagem(url);

        foto.setId(UuidGenerator.getInstance().generate());

        foto.setTreinamentoRealizado(this.getTreinamentoRealizado());
        foto.setCaminhoFoto(url);
        foto.setDataCriacao(new Date());
        // The size is read after compactarImagem has run on the same path, so it reflects the file
        // as that call left it.
        long tamanhoImagem = FuncoesImagem.tamanhoImagem(url);
        // Integer division truncates: 2,500 becomes 2, and anything under 1,000 becomes 0.
        foto.setTamanhokb(tamanhoImagem / 1000);
        return foto;
    }

    /**
     * The host must be TreinamentoRealizadoCadastroActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private TreinamentoRealizado getTreinamentoRealizado() {
        return ((TreinamentoRealizadoCadastroActivity) getActivity()).getTreinamentoRealizado();
    }
}
