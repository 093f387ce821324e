package br.com.ixvetor.nr18.notificacao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Loads the images of a notification's HTML with Glide. Each image starts empty and is drawn into
 * the TextView once it arrives, scaled to the view's width.
 */
public class GlideImageGetter implements Html.ImageGetter {

    private final Activity activity;
    private final TextView textView;

    public GlideImageGetter(Activity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final ImagemCarregada imagem = new ImagemCarregada();
        Glide.with(activity).asBitmap().load(source).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                int largura = textView.getWidth() > 0 ? Math.min(textView.getWidth(), bitmap.getWidth()) : bitmap.getWidth();
                int altura = bitmap.getHeight() * largura / bitmap.getWidth();
                imagem.drawable = new BitmapDrawable(activity.getResources(), bitmap);
                imagem.drawable.setBounds(0, 0, largura, altura);
                imagem.setBounds(0, 0, largura, altura);
                // Setting the same text again makes the TextView measure the new image.
                textView.setText(textView.getText());
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
        return imagem;
    }

    private static class ImagemCarregada extends BitmapDrawable {

        private Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
