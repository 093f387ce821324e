/*
 * A view that draws red freehand strokes above an image file and writes them into that file. The
 * constructor decodes the file into memory. Touch events build one Path per stroke, and onDraw
 * paints only the strokes, not the image. When a stroke ends, salvar draws every stroke onto a
 * fresh copy of the decoded image, scaled from view pixels to image pixels, and overwrites the
 * file as JPEG. Views registered with addComponenteTransacao are hidden while a finger is down.
 * ajustarProporcaoDaTela gives the view the image's proportions, so the scale along x and along y
 * is the same.
 */
package br.com.ixvetor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camada de desenho livre sobre a imagem do arquivo informado. Cada traço concluído é gravado
 * sobre a imagem original no próprio arquivo, e a activity que a exibe recebe RESULT_OK com a sua
 * intent. Os componentes de transação ficam ocultos enquanto o dedo desenha.
 */
public class Desenho extends View {

    private final String caminhoArquivo;
    /**
     * Never drawn on. Each save copies it and redraws all strokes, so strokes are not added twice
     * even though the file is rewritten on each save.
     */
    private final Bitmap imagemOriginal;
    private final Paint paint = new Paint();
    private final List<Path> tracos = new ArrayList<>();
    private final List<View> componentesTransacao = new ArrayList<>();
    private Path tracoAtual;

    public Desenho(Context context, AttributeSet attrs, String caminhoArquivo) {
        super(context, attrs);
        this.caminhoArquivo = caminhoArquivo;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        // This is null when the file cannot be decoded, and then both the proportion fit and the
        // save are skipped.
        this.imagemOriginal = BitmapFactory.decodeFile(caminhoArquivo, options);

        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 6 dp turned into pixels. For example, at density 3 it is 18 px.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void addComponenteTransacao(View componente) {
        componentesTransacao.add(componente);
    }

    /**
     * Parâmetros de layout que cabem na área informada mantendo a proporção da imagem, centrados.
     */
    public RelativeLayout.LayoutParams ajustarProporcaoDaTela(int largura, int altura) {
        int larguraFinal = largura;
        int alturaFinal = altura;

        if (imagemOriginal != null && largura > 0 && altura > 0) {
            // Example: a 4000x3000 image has ratio 1.333. For an area of 1080x1920, 0.5625 is not
            // greater than that, so the height becomes round(1080/1.333) = 810. For 2000x1000, 2
            // is greater, so the width becomes round(1000*1.333) = 1333.
            float proporcaoImagem = (float) imagemOriginal.getWidth() / imagemOriginal.getHeight();
            if ((float) largura / altura > proporcaoImagem) {
                larguraFinal = Math.round(altura * proporcaoImagem);
            } else {
                alturaFinal = Math.round(largura / proporcaoImagem);
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(larguraFinal, alturaFinal);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the strokes are painted here, so the image must be shown by another view behind
        // this one.
        for (Path traco : tracos) {
            canvas.drawPath(traco, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch starts a new Path, so separate strokes are not joined by a line.
                tracoAtual = new Path();
                tracoAtual.moveTo(x, y);
                tracos.add(tracoAtual);
                for (View componente : componentesTransacao) {
                    componente.setVisibility(View.INVISIBLE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                tracoAtual.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                tracoAtual.lineTo(x, y);
                for (View componente : componentesTransacao) {
                    componente.setVisibility(View.VISIBLE);
                }
                // The file is rewritten after every finished stroke, not once at the end.
                salvar();
                break;
            case MotionEvent.ACTION_CANCEL:
                for (View componente : componentesTransacao) {
                    componente.setVisibility(View.VISIBLE);
                }
                salvar();
                break;
            // Other actions are not consumed, and the view is not redrawn.
            default:
                return false;
        }

        invalidate();
        return true;
    }

    /**
     * Grava a imagem original com todos os traços, na escala da imagem, sobre o arquivo.
     */
    private void salvar() {
        if (imagemOriginal == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        Bitmap imagem = imagemOriginal.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(imagem);
        Matrix escala = new Matrix();
        // Maps view coordinates to image pixels. For example, a 1080x810 view over a 4000x3000
        // image scales both axes by about 3.70. The concat also scales the stroke width, so in the
        // file the line has the same thickness relative to the image.
        escala.setScale((float) imagem.getWidth() / getWidth(), (float) imagem.getHeight() / getHeight());
        canvas.concat(escala);
        for (Path traco : tracos) {
            canvas.drawPath(traco, paint);
        }

        try (FileOutputStream saida = new FileOutputStream(caminhoArquivo)) {
            // Overwrites the file the image was decoded from, using JPEG quality 90, whatever
            // format the file had before.
            imagem.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        } catch (IOException e) {
            Crashlytics.logException(e);
            // When the write fails, the activity result is not set.
            return;
        }

        // The hosting activity gets RESULT_OK with its own intent only when the context is an
        // Activity and the write succeeded.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.setResult(Activity.RESULT_OK, activity.getIntent());
        }
    }
}
