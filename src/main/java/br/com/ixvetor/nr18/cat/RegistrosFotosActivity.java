/*
 * Lists the non-deleted photos of one workplace accident in a two-column grid and adds new ones
 * from the camera or the gallery. onCreate wires the views and the camera and gallery click
 * listeners, then carregarCampos reads the accident id from the intent extra "idAcidenteTrabalho"
 * and loads the photos. onActivityResult stores each returned image through adicionarImagem,
 * appends it to the list the adapter shows, and refreshes the grid. After every load or add,
 * validarQuantidadeAnexos sets the tag of both photo buttons to 0 below the limit and to null at
 * or above it. The continue button opens the root-cause analysis screen for the same accident.
 */
package br.com.ixvetor.nr18.cat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;
import br.com.ixvetor.utils.listeners.NovaFotoCameraClickListener;
import br.com.ixvetor.utils.listeners.NovaFotoGaleriaClickListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RegistrosFotosActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Photo count at which validarQuantidadeAnexos switches both button tags from 0 to null.
     */
    public static int LIMITE_IMAGENS_REGISTRO_FOTOS = 20;

    private RecyclerView rvItens;
    private RegistroFotosAdapter registroFotosAdapter;
    /**
     * Handed to the adapter by setItens; onActivityResult appends to this list and then calls
     * notifyDataSetChanged so the grid shows the addition.
     */
    private List<AcidenteFoto> registroFotos;
    private FloatingActionButton fabNovoCamera;
    private FloatingActionButton fabNovoGaleria;
    /**
     * Parsed from the intent in carregarCampos, then used to link each new photo to its accident
     * and passed on to the next screen as a string.
     */
    private UUID idAcidenteTrabalho;
    private TextView tvListaVazia;
    private Button btnContinuar;

    /**
     * Compresses the image file in place, then inserts a new AcidenteFoto row linked to the
     * accident, with the current time in milliseconds as versao and a freshly generated id. Any
     * exception is logged and turned into a null return, which both callers in onActivityResult
     * treat as a failure.
     */
    private AcidenteFoto adicionarImagem(String caminhoImagem) {
        try {
            FuncoesImagem.compactarImagem(caminhoImagem);

            AcidenteFoto novaFoto = new AcidenteFoto();
            Dao<AcidenteTrabalho, UUID> acidenteTrabalhoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
            Dao<AcidenteFoto, UUID> acidenteFotoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteFoto.class);

            novaFoto.setAcidenteTrabalho(acidenteTrabalhoDao.queryForId(this.idAcidenteTrabalho));
            novaFoto.setCaminhoImagem(caminhoImagem);
            novaFoto.setVersao(System.currentTimeMillis());
            novaFoto.setDataHora(new Date());
            novaFoto.setId(UuidGenerator.getInstance().generate());

            acidenteFotoDao.create(novaFoto);

            return novaFoto;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return null;
        }
    }

    /**
     * Loads only rows whose idAcidente matches and whose excluidoEm is null, so soft-deleted
     * photos never appear. validarQuantidadeAnexos runs whether or not the query succeeded.
     */
    private void carregarCampos() {
        QueryBuilder<AcidenteFoto, UUID> builder;

        try {

            idAcidenteTrabalho = Funcoes.getValorUUID(getIntent().getStringExtra("idAcidenteTrabalho"));

            Dao<AcidenteFoto, java.util.UUID> acidenteFotoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteFoto.class);

            builder = acidenteFotoDao.queryBuilder();
            builder.where().eq("idAcidente", idAcidenteTrabalho).and().isNull("excluidoEm");

            registroFotos = builder.query();

            registroFotosAdapter.setItens(registroFotos);
            registroFotosAdapter.notifyDataSetChanged();

            if (registroFotos.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            // Only replaces the list when no query ever produced one, so validarQuantidadeAnexos
            // and the appends in onActivityResult always have a list to work on.
            if (registroFotos == null) {
                registroFotos = new ArrayList<>();
                registroFotosAdapter.setItens(registroFotos);
            }
        }

        validarQuantidadeAnexos();
    }

    /**
     * With the limit at 20, 19 photos leave both tags at 0, and a 20th photo sets both to null.
     */
    private void validarQuantidadeAnexos() {
        if (registroFotos.size() < LIMITE_IMAGENS_REGISTRO_FOTOS) {
            this.fabNovoCamera.setTag(0);
            this.fabNovoGaleria.setTag(0);
        } else {
            this.fabNovoCamera.setTag(null);
            this.fabNovoGaleria.setTag(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AcidenteFoto novaFoto;

        // 100: foto da câmera
        if (requestCode == Preferencias.REQUEST_CODE_CAMERA) {
            // The camera image path comes from this activity's own intent extra, not from the
            // result data.
            String caminho = getIntent().getStringExtra("caminhoImagem");

            if (resultCode == RESULT_OK) {
                MyFirebaseAnalytics.logEventoFirebase("evt_acidente_trabalho_adicionou_registro_fotos");
                novaFoto = adicionarImagem(caminho);
                if (novaFoto == null) {
                    Toast.makeText(this, "Falha ao carregar imagem", Toast.LENGTH_LONG).show();
                    return;
                }
                this.registroFotos.add(novaFoto);

                tvListaVazia.setVisibility(View.GONE);
                this.registroFotosAdapter.notifyDataSetChanged();

                validarQuantidadeAnexos();
            } else {
                // A cancelled or failed capture deletes the file at that path, so it is never
                // stored.
                Funcoes.excluirArquivo(caminho);
            }

            return;
        }

        // 103: imagens da galeria
        if (requestCode == Preferencias.REQUEST_CODE_GALERIA_IMAGEM && resultCode == RESULT_OK) {
            try {
                // Receives the result data and the current photo count. A null return ends
                // handling without adding anything.
                List<String> pathsImagens = FuncoesImagem.copiarImagemGaleria(this, data, registroFotos.size());

                if (pathsImagens == null) {
                    return;
                }

                // Each image is stored and shown one at a time. If one fails, the thrown exception
                // stops the loop, the images before it stay saved and listed, and the toast shows
                // the exception message. The analytics event is logged only when every image
                // succeeds.
                for (String pathImagem : pathsImagens) {
                    novaFoto = adicionarImagem(pathImagem);

                    if (novaFoto == null) {
                        throw new Exception("Falha ao carregar imagem");
                    }

                    this.registroFotos.add(novaFoto);

                    tvListaVazia.setVisibility(View.GONE);
                    this.registroFotosAdapter.notifyDataSetChanged();
                    validarQuantidadeAnexos();
                }

                MyFirebaseAnalytics.logEventoFirebase("evt_acidente_trabalho_adicionou_registro_fotos");
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
    }

    public RecyclerView getRvItens() {
        return rvItens;
    }

    @Override
    public void onClick(View v) {
        // Only the continue button is routed here; the two photo buttons have their own listeners.
        if (v.getId() == R.id.btnContinuar) {
            Intent i = new Intent(this, AnaliseCausaRaizActivity.class);
            i.putExtra("idAcidenteTrabalho", Funcoes.getStringUUID(idAcidenteTrabalho));
            startActivity(i);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        this.contentView = R.layout.registros_fotos_activity;
        super.onCreate(savedInstanceState);

        rvItens = findViewById(R.id.rvItens);
        registroFotosAdapter = new RegistroFotosAdapter(this);
        rvItens.setAdapter(registroFotosAdapter);
        rvItens.setLayoutManager(new GridLayoutManager(this, 2));
        rvItens.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        fabNovoGaleria = findViewById(R.id.fabNovoGaleria);
        fabNovoGaleria.setOnClickListener(this.btnNovaFotoGaleriaClickListener);

        fabNovoCamera = findViewById(R.id.fabNovoCamera);
        fabNovoCamera.setOnClickListener(this.btnNovaFotoCameraClickListener);

        tvListaVazia = findViewById(R.id.tvListaVazia);

        btnContinuar = findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);

        // Runs after the adapter, both photo buttons and tvListaVazia are assigned, because
        // carregarCampos and validarQuantidadeAnexos use all of them.
        carregarCampos();

        setTitle(getResources().getString(R.string.registros_e_fotos));
    }

    public static RegistrosFotosActivity newInstance() {
        return new RegistrosFotosActivity();
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so both listeners
     * already exist when onCreate attaches them.
     */
    private View.OnClickListener btnNovaFotoCameraClickListener = new NovaFotoCameraClickListener(this);
    private View.OnClickListener btnNovaFotoGaleriaClickListener = new NovaFotoGaleriaClickListener(this);
}
