/*
 * Static helpers for the app's photo handling. They copy images picked from the gallery or another
 * document provider into app files, shrink and rotate them in place, load thumbnails into views
 * with Glide, draw a token label image and infer a photo's date. getDecodeOptions, getExifRotation
 * and getJpegQuality feed compactarImagem and tamanhoImagem. The first and last of these read the
 * image-quality preference ('baixa' by default, 'alta' or 'original') through the context from
 * Moblean. copyUriToFile backs copiarImagemGaleria and names its copies with getNomeArquivo, while
 * getDataNomeArquivo tries EXIF metadata and then several filename patterns in a fixed order.
 */
package br.com.ixvetor.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.components.DatePickerEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.common.net.MediaType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FuncoesImagem {
    /**
     * Fallback image name; getImagens looks up the drawable named by its part before the first dot
     * when an item name can't be resolved.
     */
    public static final String SEM_IMAGEM = "sem_imagem.png";

    /**
     * Gives decode options that bring the longer side down to maxLado, or to the preference limit
     * (1600 for 'alta', 1280 otherwise). Returns null when the image already fits, or when the
     * preference is 'original' and no size is given. Example: 4000x3000 with limit 1280 gives
     * ratio 3.125, and scaleFactor 3 is rounded down to 2. The decoder samples to 2000 wide and
     * then scales by 2560/4000, which is exactly 1280.
     */
    @Nullable
    private static BitmapFactory.Options getDecodeOptions(@NonNull final String caminhoImagem, @Nullable Integer maxLado) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(caminhoImagem, options);
        int width = options.outWidth;
        int height = options.outHeight;

        Context context = Moblean.getContext();
        String qualidade = PreferenceManager.getDefaultSharedPreferences(context).getString(Preferencias.getQualidadeImagem(), "baixa");

        int maxSide;
        // An explicit maxLado wins over the preference, including 'original'.
        if (maxLado != null) {
            maxSide = maxLado;
        } else if ("original".equals(qualidade)) {
            return null;
        } else if ("alta".equals(qualidade)) {
            maxSide = 1600;
        } else { // baixa
            maxSide = 1280;
        }

        // A longer side equal to the limit still enters here, gets ratio 1 and sample size 1, and
        // is decoded at full size.
        if (maxSide <= height || maxSide <= width) {
            double ratio;
            if (width >= height) {
                ratio = width / (double) maxSide;
            } else {
                ratio = height / (double) maxSide;
            }
            // Truncating keeps the sample size at or below the real ratio, so sampling alone never
            // shrinks the image past the limit.
            int scaleFactor = (int) ratio;

            // arredonda para um valor par
            scaleFactor = Math.max(1, scaleFactor - scaleFactor % 2);

            BitmapFactory.Options outOpts = new BitmapFactory.Options();
            outOpts.inScaled = true;
            outOpts.inSampleSize = scaleFactor;
            outOpts.inDensity = width;
            // The decoder scales the sampled bitmap by inTargetDensity/inDensity, which equals
            // scaleFactor/ratio and finishes the reduction left over by the sample size.
            outOpts.inTargetDensity = ((Double) (width / ratio * scaleFactor)).intValue();
            return outOpts;
        } else {
            return null;
        }
    }

    /**
     * Maps the quality preference to a JPEG quality: 80 for 'original', 70 for 'alta', and 60 for
     * 'baixa' or any other value.
     */
    private static int getJpegQuality() {
        Context context = Moblean.getContext();
        String qualidade = PreferenceManager.getDefaultSharedPreferences(context).getString(Preferencias.getQualidadeImagem(), "baixa");

        int qualidadeJpeg = 60;

        if ("original".equals(qualidade)) {
            qualidadeJpeg = 80;
        } else if ("alta".equals(qualidade)) {
            qualidadeJpeg = 70;
        }

        return qualidadeJpeg;
    }

    /**
     * Returns a rotation matrix for the EXIF orientations 90, 180 and 270. Any other value returns
     * null so callers skip rotation. This includes a read failure, which leaves the orientation at
     * 0.
     */
    @Nullable
    private static Matrix getExifRotation(String caminhoImagem) {
        Matrix matrix = new Matrix();

        int exifRotation = 0;

        try {
            ExifInterface exif = new ExifInterface(caminhoImagem);
            exifRotation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

        } catch (IOException e) {
            Crashlytics.log(String.format("Retorno da rotação de imagem %s", e.getMessage()));
        }

        switch (exifRotation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            default:
                return null;
        }

        return matrix;
    }

    /**
     * Reduz e rotaciona a imagem conforme a qualidade configurada e a tag EXIF, sobrescrevendo o arquivo
     */
    public static void compactarImagem(String imagem, Integer width) {
        try {
            BitmapFactory.Options options = FuncoesImagem.getDecodeOptions(imagem, width);

            // verifica a rotação da imagem pela tag e decide se fará uma transformação manual
            Matrix matrix = getExifRotation(imagem);

            // When neither a resize nor a rotation is needed, the file is left untouched and keeps
            // its original format and bytes.
            if (options != null || matrix != null) {
                Bitmap scaledBitmap;
                if (options != null) {
                    scaledBitmap = BitmapFactory.decodeFile(imagem, options);
                } else {
                    scaledBitmap = BitmapFactory.decodeFile(imagem);
                }

                // Aplicar rotação no bitmap e salvar no bitmap original
                if (matrix != null) {
                    // filter=true smooths the rotated pixels; for 90 and 270 the width and height
                    // swap.
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                }

                // Opening this stream truncates the source file, so decoding must finish first;
                // the bitmap is written back as JPEG whatever the original format was.
                try (FileOutputStream fileOut = new FileOutputStream(imagem)) {

                    int qualidadeJpeg = getJpegQuality();

                    if (scaledBitmap != null) {
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, qualidadeJpeg, fileOut);
                    }
                }
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the in-memory byte count of the decoded, rotated bitmap at the preference limit, not
     * the size on disk. For example, a 1280x960 ARGB_8888 result gives 1280*960*4 = 4915200.
     */
    public static int tamanhoImagem(String imagem) {
        int tamanhobyte = 0;
        BitmapFactory.Options options = FuncoesImagem.getDecodeOptions(imagem, null);

        // verifica a rotação da imagem pela tag e decide se fará uma transformação manual
        Matrix matrix = getExifRotation(imagem);

        Bitmap scaledBitmap;
        if (options != null) {
            scaledBitmap = BitmapFactory.decodeFile(imagem, options);
        } else {
            scaledBitmap = BitmapFactory.decodeFile(imagem);
        }

        // Aplicar rotação no bitmap e salvar no bitmap original
        if (matrix != null) {
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

        }
        tamanhobyte = scaledBitmap.getByteCount();
        return tamanhobyte;
    }

    /**
     * Prepara a imagem para ser exibida em ImageView em baixa resolução
     */
    public static void carregarMiniaturaAsync(Activity activity, ImageView imgImagem, String imagem, Integer width, Integer height) {
        // Glide loads off the main thread and binds the result to the view; a null width or height
        // becomes SIZE_ORIGINAL, so that dimension is not reduced.
        RequestBuilder<Drawable> req = Glide.with(activity).load(imagem).override(width != null ? width : Target.SIZE_ORIGINAL, height != null ? height : Target.SIZE_ORIGINAL);
        req.into(imgImagem);
    }

    /**
     * The ObjectKey becomes part of Glide's cache key. Passing a new value after the file is
     * overwritten makes Glide reload instead of reusing the cached image.
     */
    public static void carregarMiniaturaAsync(Activity activity, ImageView imgImagem, String imagem, Integer width, Integer height, Object signature) {
        RequestBuilder<Drawable> req = Glide.with(activity).load(imagem)
                .signature(new ObjectKey(signature))
                .override(width != null ? width : Target.SIZE_ORIGINAL, height != null ? height : Target.SIZE_ORIGINAL);
        req.into(imgImagem);
    }

    /**
     * Replaces any existing file at the path. I/O errors are only logged through Crashlytics and
     * not rethrown, so callers can't tell the write failed.
     */
    public static void salvarImagem(byte[] bytesImagem, String nomeArquivo) {
        try {
            File f = new File(nomeArquivo);
            try (FileOutputStream fs = new FileOutputStream(f, false)) {
                fs.write(bytesImagem);
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    public static void compactarImagem(String imagem) {
        compactarImagem(imagem, null);
    }

    /**
     * Builds a PNG on a white canvas with three parts. The resource is drawn at 500x500 at the
     * top, and the MD5 token of the client id (hyphens removed) joined with qrcode is centred
     * below it. An asterisk sits near the top-right corner.
     */
    public static byte[] criarImagem(Context context, int resource, UUID idCliente, String qrcode) {
        String token = FuncoesString.md5Checksum(idCliente.toString().replace("-", "") + qrcode);

        Paint paint = new Paint();
        paint.setTextSize(60);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        // The measured width of "yY" at size 60 is used as the text line height, reserving a band
        // under the picture for the token.
        int height = Math.round(paint.measureText("yY"));
        int tokenWidth = Math.round(paint.measureText(token));

        Bitmap scaledBitmap = getBitmapFromVectorDrawable(context, resource);

        // getBitmapFromVectorDrawable returns a 500 px square, so the canvas is at least 510 px
        // wide; the extra 10 px is margin.
        int width = Math.max(scaledBitmap.getWidth(), tokenWidth) + 10;
        height = scaledBitmap.getHeight() + height + 10;

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(scaledBitmap, b.getWidth() / 2f - scaledBitmap.getWidth() / 2f, 0, null);

        // The baseline sits 10 px above the bottom edge, inside the reserved band.
        canvas.drawText(token, (b.getWidth() - tokenWidth) / 2f, b.getHeight() - 10, paint);

        paint.setTextSize(100);
        // Drawn at text size 100 with x = width - 100 and baseline y = 100, over the top-right of
        // the picture.
        canvas.drawText("*", b.getWidth() - 100, 100, paint);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        return byteArray;
    }

    /**
     * Same as the full overload with a limit of 10 images.
     */
    public static List<String> copiarImagemGaleria(Activity activity, Intent dados, int imagemCount) throws IOException {
        return copiarImagemGaleria(activity, dados, imagemCount, 10);
    }

    public static List<String> copiarImagemGaleria(Fragment fragment, Intent dados, int imagemCount, int maxImagens) throws IOException {
        return copiarImagemGaleria(fragment.getActivity(), dados, imagemCount, maxImagens);
    }

    /**
     * Copies picked images into new app files and returns their paths. A multi-selection that
     * exceeds the remaining room is rejected before any copy. For example, with maxImagens 10 and
     * imagemCount 8, three items give 3 > 2, so a toast is shown and null is returned. A single
     * pick is copied first and checked afterwards. An empty list means the intent carried no data.
     */
    public static List<String> copiarImagemGaleria(Activity activity, Intent dados, int imagemCount, int maxImagens) throws IOException {
        List<String> listaImagens = new ArrayList<>();
        if (dados.getClipData() != null) {
            ClipData clipData = dados.getClipData();

            if (clipData.getItemCount() > maxImagens - imagemCount) {
                Toast.makeText(activity, activity.getResources().getString(R.string.mensagem_limite_imagens, maxImagens), Toast.LENGTH_LONG).show();
                return null;
            }

            for (int i = 0; i < clipData.getItemCount(); i++) {
                // An IOException from copyUriToFile propagates and abandons the remaining items;
                // items whose stream opens as null are skipped.
                String caminhoImagem = copyUriToFile(activity, clipData.getItemAt(i).getUri());
                if (caminhoImagem != null) {
                    listaImagens.add(caminhoImagem);
                }
            }
        } else if (dados.getData() != null) {
            String caminhoImagem = copyUriToFile(activity, dados.getData());

            if (caminhoImagem != null) {
                if (imagemCount + 1 > maxImagens) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.mensagem_limite_imagens, maxImagens), Toast.LENGTH_LONG).show();
                    return null;
                } else {
                    listaImagens.add(caminhoImagem);
                }
            }
        }

        return listaImagens;
    }

    /**
     * Copies one picked document to caminhoArquivoDestino after checking Funcoes' size limit and
     * that the MIME type starts with mediaType's string form. A provider that reports no type
     * passes that check. Size and type problems throw their own messages. Any failure during the
     * copy is logged, the destination is deleted and a generic selection error is thrown. It
     * returns true on success.
     */
    public static Boolean copiarArquivoGaleria(Context context, Intent dados, String caminhoArquivoDestino, MediaType mediaType) throws Exception {
        DocumentFile singleFile = DocumentFile.fromSingleUri(context, dados.getData());

        String tipoImagem = singleFile.getType();

        if (singleFile.length() > Funcoes.TAMANHO_MAXIMO_ARQUIVO_BYTES) {
            // Reports the size in MB as bytes / 1024 / 1024.
            throw new Exception(context.getString(R.string.erro_tamanho_arquivo_invalido_variavel, singleFile.length() / 1024f / 1024, Funcoes.TAMANHO_MAXIMO_ARQUIVO_MB));
        }

        if (tipoImagem != null && !tipoImagem.startsWith(mediaType.toString())) {
            throw new Exception(context.getString(R.string.erro_formato_arquivo_invalido_variavel, singleFile.getType()));
        }

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(singleFile.getUri());
            if (inputStream != null) {
                Funcoes.copiarArquivo(inputStream, new File(caminhoArquivoDestino));
                return true;
            } else {
                new File(caminhoArquivoDestino).delete();
                // The catch below intercepts this throw and rethrows the same message after
                // deleting the destination again.
                throw new Exception(context.getString(R.string.erro_selecao_imagem));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.excluirArquivo(caminhoArquivoDestino);
            throw new Exception(context.getString(R.string.erro_selecao_imagem));
        }
    }

    /**
     * Display name without its last extension, e.g. "foto.final.jpg" becomes "foto.final"; null
     * when the provider gives no name.
     */
    public static String getNomeArquivo(Context context, Uri uri) {
        DocumentFile singleFile = DocumentFile.fromSingleUri(context, uri);

        if (singleFile != null && singleFile.getName() != null) {
            String nomeArquivo = singleFile.getName();
            if (nomeArquivo.contains(".")) {
                nomeArquivo = nomeArquivo.substring(0, nomeArquivo.lastIndexOf("."));
            }
            return nomeArquivo;
        }

        return null;
    }

    /**
     * Copies the content into a file made by Funcoes.criarArquivo, typed from the resolver's MIME
     * type or as JPEG when none is reported. Returns the absolute path, or null when the stream
     * can't be opened.
     */
    private static String copyUriToFile(Activity activity, Uri imageUri) throws IOException {
        InputStream stream = activity.getContentResolver().openInputStream(imageUri);
        if (stream != null) {
            String contentType = activity.getContentResolver().getType(imageUri);
            String nomeArquivo = getNomeArquivo(activity, imageUri);

            File arquivoImagem = null;
            if (contentType == null) {
                arquivoImagem = Funcoes.criarArquivo(MediaType.JPEG, nomeArquivo);
            } else {
                // "image/png" is split at the slash into type "image" and subtype "png".
                arquivoImagem = Funcoes.criarArquivo(MediaType.create(contentType.split("/")[0], contentType.split("/")[1]), nomeArquivo);
            }

            Funcoes.copiarArquivo(stream, arquivoImagem);

            return arquivoImagem.getAbsolutePath();
        }

        return null;
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the drawable is wrapped through DrawableCompat and mutated, giving
            // an instance separate from the shared resource state.
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        // The result is 500x500 with no filtering, so a non-square drawable is stretched.
        return Bitmap.createScaledBitmap(bitmap, 500, 500, false);
    }

    /**
     * Tries the EXIF DateTime tag first, then each filename pattern in turn. The first rule that
     * matches and parses wins, and parse errors fall through to the next rule. Returns null for a
     * null name or when nothing matches.
     */
    public static Date getDataNomeArquivo(@Nullable String nomeArquivo) {
        if (nomeArquivo == null) {
            return null;
        }

        try {
            ExifInterface exif = new ExifInterface(nomeArquivo);
            String exifDataString = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (exifDataString != null) {
                Date dataExif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(exifDataString);
                return dataExif;
            }
        } catch (Exception e) {
            // ignorar
        }

        // troca underscore por hífen no nome do arquivo
        nomeArquivo = nomeArquivo.replace("_", "-");
        // Matches yyyyMMdd-HHmmss with years 1900 to 2299. Because underscores became hyphens,
        // "IMG_20171110_080914.jpg" gives 10 Nov 2017 08:09:14.
        Pattern pMedium = Pattern.compile(String.format("%s%s%s-%s%s%s", "(19[0-9]{2}|2[0-2][0-9]{2})", "(0[1-9]|1[0-2])", "(0[1-9]|[1-2][0-9]|3[0-1])", "([0-1][0-9]|2[0-3])", "([0-5][0-9])", "([0-5][0-9])"));
        Matcher mMedium = pMedium.matcher(nomeArquivo);
        try {
            if (mMedium.find()) {
                Date dataNome = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).parse(mMedium.group());
                return dataNome;
            }
        } catch (Exception e) {
            // ignorar
        }

        // trata datas de id 2017-11-10-at-08.09.14-am.jpg
        Pattern pFbIg = Pattern.compile(String.format("%s-%s-%s-at-%s\\.%s\\.%s-[ap]m", "(19[0-9]{2}|2[0-2][0-9]{2})", "(0[1-9]|1[0-2])", "(0[1-9]|[1-2][0-9]|3[0-1])", "([0-1][0-9]|2[0-3])", "([0-5][0-9])", "([0-5][0-9])"));
        Matcher mFbIg = pFbIg.matcher(nomeArquivo);
        try {
            if (mFbIg.find()) {
                // Uses 12-hour fields with the am/pm marker from the name deciding morning or
                // afternoon.
                Date dataNome = new SimpleDateFormat("yyyy-MM-dd-'at'-hh.mm.ss-a", Locale.US).parse(mFbIg.group());
                return dataNome;
            }
        } catch (Exception e) {
            // ignorar
        }

        // trata datas de id 2017-11-10-at-08.09.14.jpg
        Pattern pFbIgNoAmPm = Pattern.compile(String.format("%s-%s-%s-at-%s\\.%s\\.%s", "(19[0-9]{2}|2[0-2][0-9]{2})", "(0[1-9]|1[0-2])", "(0[1-9]|[1-2][0-9]|3[0-1])", "([0-1][0-9]|2[0-3])", "([0-5][0-9])", "([0-5][0-9])"));
        Matcher mFbIgNoAmPm = pFbIgNoAmPm.matcher(nomeArquivo);
        try {
            if (mFbIgNoAmPm.find()) {
                // Same layout without a marker, read as 24-hour time.
                Date dataNome = new SimpleDateFormat("yyyy-MM-dd-'at'-HH.mm.ss", Locale.US).parse(mFbIgNoAmPm.group());
                return dataNome;
            }
        } catch (Exception e) {
            // ignorar
        }

        Pattern pGoogleFoto = Pattern.compile("generation=[0-9]{16}");
        Matcher mGoogleFoto = pGoogleFoto.matcher(nomeArquivo);
        try {
            if (mGoogleFoto.find()) {
                long timestampNome = Long.parseLong(mGoogleFoto.group().replace("generation=", ""));
                // Values above 9999999999999 are treated as microseconds and divided by 1000 for
                // Date's milliseconds, e.g. 1510301354000000 becomes 1510301354000.
                Date dataNome = new Date(timestampNome > 9999999999999L ? timestampNome / 1000 : timestampNome);
                return dataNome;
            }
        } catch (Exception e) {
            // ignorar
        }

        return null;
    }

    /**
     * Formats the inferred date with DatePickerEditText.SDF_DATA_HORA_BR, or returns the name
     * itself when no date can be inferred.
     */
    public static String getStringDataNomeArquivo(@Nullable String nomeArquivo) {
        if (nomeArquivo == null) {
            return null;
        }

        Date dataNome = getDataNomeArquivo(nomeArquivo);

        if (dataNome == null) {
            return nomeArquivo;
        }

        return DatePickerEditText.SDF_DATA_HORA_BR.format(dataNome);
    }

    /**
     * Returns the last path segment after removerAcentuacao; a null path becomes "semNome_" plus
     * the current time in milliseconds.
     */
    public static String tratarCaminho(String caminhoArquivo) {
        if (caminhoArquivo == null) {
            caminhoArquivo = "semNome_" + System.currentTimeMillis();
        }

        // File.separator is used as a regex here; on Android it is "/", which has no special
        // meaning.
        String[] partesImagem = caminhoArquivo.split(File.separator);
        String nomeImagem = FuncoesString.removerAcentuacao(partesImagem[partesImagem.length - 1]);

        return nomeImagem;
    }

    /**
     * Resolves an item name to a drawable id in Moblean.PACOTE_MOBLEAN: "" gives 0, and "foto.png"
     * looks up "foto". A name without a dot makes substring throw and falls back to the id for
     * "sem_imagem". A dotted name that isn't found gets 0 from getIdentifier rather than the
     * fallback.
     */
    public static Integer getImagens(String item) {
        Integer selImagem; // Código da imagem
        try {
            if (item.equals("")) {
                // Sem Imagem
                selImagem = 0;
            } else {
                item = item.substring(0, item.indexOf("."));

                Context context = Moblean.getContext();
                selImagem = context.getResources().getIdentifier(item, "drawable", Moblean.PACOTE_MOBLEAN);
            }
        } catch (Exception e) {
            // Não achou a imagem joga uma genérica
            Context context = Moblean.getContext();
            selImagem = context.getResources().getIdentifier(SEM_IMAGEM.substring(0, SEM_IMAGEM.indexOf(".")), "drawable", Moblean.PACOTE_MOBLEAN);
        }

        return selImagem;
    }

}
