/*
 * Opens an image file given by the caller in a Desenho view layered over a thumbnail background,
 * and fixes the screen orientation from the image's shape. onCreate reads the path, picks the
 * orientation and adds the view. onWindowFocusChanged, once the views have real sizes, loads the
 * background and resizes the drawing frame using the Desenho view.
 */
package br.com.ixvetor.nr18.activity;

import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.utils.Desenho;
import br.com.ixvetor.utils.FuncoesImagem;

/**
 * Activity responsavel por abrir um desenho para o usuario via Desenho.java
 */
public class DesenhoActivity extends BaseActivity {

    // layout proporcional a imagem real
    private FrameLayout flDesenho;
    private ImageView ivFundo;
    private String caminhoArquivo;
    private Desenho desenho;
    private Long versao;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        contentView = R.layout.activity_desenho;

        super.onCreate(savedInstanceState);

        // Without a file path there is nothing to open, so the caller gets RESULT_CANCELED.
        if (!getIntent().hasExtra("caminho_arquivo")) {

            setResult(RESULT_CANCELED);

            finish();

            return;

        }

        // versao stays null when the extra is absent, and that later selects the thumbnail call
        // without a version.
        if (getIntent().hasExtra("parametro_versao")) {
            versao = getIntent().getLongExtra("parametro_versao", 0L);
        }

        flDesenho = findViewById(R.id.flDesenho);
        ivFundo = findViewById(R.id.ivFundo);

        caminhoArquivo = getIntent().getStringExtra("caminho_arquivo");

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read and no pixels are decoded, so no bitmap memory is used.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(caminhoArquivo, options);

        // Square or taller images go portrait, e.g. 1080x1920 or 1000x1000, while 1920x1080 goes
        // landscape.
        if (options.outHeight >= options.outWidth) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        desenho = new Desenho(this, null, caminhoArquivo);
        flDesenho.addView(desenho, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs both when focus is gained and when it is lost, so the thumbnail load and the resize
        // can repeat; the sizes read here are non-zero only after layout has happened.
        super.onWindowFocusChanged(hasFocus);

        if (versao == null) {
            FuncoesImagem.carregarMiniaturaAsync(this, ivFundo, caminhoArquivo, ivFundo.getWidth(), ivFundo.getHeight());
        } else {
            FuncoesImagem.carregarMiniaturaAsync(this, ivFundo, caminhoArquivo, ivFundo.getWidth(), ivFundo.getHeight(), versao);
        }

        // The returned params replace flDesenho's own, so the frame's size comes from Desenho
        // rather than from the layout file.
        final RelativeLayout.LayoutParams params = desenho.ajustarProporcaoDaTela(flDesenho.getWidth(), flDesenho.getHeight());
        flDesenho.setLayoutParams(params);

    }

}
