/*
 * Captures a handwritten signature on a white drawing surface, shows the signer's name and role,
 * and stores the cropped image as JPEG bytes in a record chosen from the launching intent's
 * extras. onCreate resolves the signer from the intent or the logged-in user, builds the inner
 * Assinatura view and wires the buttons. Touches on that view extend one Path and grow a bounding
 * rectangle. Saving renders the container into a bitmap and hands it, with that same rectangle, to
 * AsyncTaskAssinatura, which crops it with trimBitmap, persists it off the main thread and returns
 * null or an error text. On success the activity returns RESULT_OK with its own intent and
 * finishes.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaExecutor;
import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.RotaSegurancaAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.RotaSegurancaAssinaturaExecutor;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaDao;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaExecutorDao;
import br.com.ixvetor.nr18.dao.InspecaoFotograficaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaAssinaturaExecutorDao;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.onsafety.inspecao_fotografica.bean.InspecaoFotograficaAssinaturaExecutor;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaAssinaturaExecutorDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Activity hosting the signature pad; the fields are views found in onCreate plus the
 * term-acceptance flag that the save button checks for the EPI-term signature type.
 */
public class AssinaturaActivity extends BaseActivity {

    private Assinatura assinatura;
    private Button btnLimpar;
    private Button btnSalvar;
    private Button btnCancelar;
    private LinearLayout llAssinatura;
    private View vView;
    private ProgressBar pbProgresso;
    private Button btnTermoFichaEpi;
    private CheckBox cbTermoFichaEpi;
    /**
     * Mirrors the checkbox; it stays false until the user ticks it and is only consulted when
     * signature_type equals the EPI-term folder.
     */
    private boolean aceiteTermo = false;

    /**
     * Remove margens em branco da imagem, mantendo uma margem em volta da assinatura.
     * Os limites recebidos são alterados.
     */
    private Bitmap trimBitmap(Bitmap bmp, final RectF bounds) {

        // Grows bounds by margem on every side, then clamps to the bitmap so createBitmap never
        // reads outside it. Example: an 800x400 bitmap with bounds (10,50)-(300,390) becomes
        // (-10,30)-(320,410), clamped to x 0..320 and y 30..400, giving a 320x370 crop.
        int imgHeight = bmp.getHeight();
        int imgWidth  = bmp.getWidth();

        int margem = 20;

        // bounds is the view's own rectangle, passed by reference, so this margin stays on it;
        // another save without clearing starts from the widened values.
        bounds.left = bounds.left - margem;
        bounds.right = bounds.right + margem;
        bounds.top = bounds.top - margem;
        bounds.bottom = bounds.bottom + margem;

        int smallX = (int)Math.max(0, bounds.left);
        int largeX = (int)Math.min(imgWidth, bounds.right);
        int smallY = (int)Math.max(0, bounds.top);
        int largeY = (int)Math.min(imgHeight, bounds.bottom);

        // Now we have the bounding box.  We need to make new one,
        // that does not go outside the bitmap
        int newWidth = largeX-smallX;
        int newHeight = largeY-smallY;

        // Requires at least one touch to have expanded bounds; with the untouched starting values
        // largeX-smallX is negative and createBitmap throws. In the UI, save is first enabled by a
        // move event, which has already expanded bounds.
        return Bitmap.createBitmap(bmp, smallX, smallY, newWidth, newHeight);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Shifts the progress bar down by its own height; getHeight is only non-zero after layout,
        // so this runs on focus change rather than in onCreate.
        pbProgresso.setTranslationY(pbProgresso.getHeight());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        contentView = R.layout.activity_assinatura;

        super.onCreate(savedInstanceState);

        // Defaults kept when no signer record is found: the sem_funcao string for the role and an
        // empty name.
        String textoFuncao = AssinaturaActivity.this.getActivity().getString(R.string.sem_funcao);
        String textoNome = "";

        // Stays null when signer_id is absent, and that null is still passed to the lookup
        // services below.
        UUID parametroIdSigner = null;

        if (getIntent().hasExtra("signer_id")){
            String parametroSignerId = getIntent().getStringExtra("signer_id");
            parametroIdSigner = Funcoes.getValorUUID(parametroSignerId);
        }

        // Resolution order: a signer_type equal to the RESPONSIBLE prefix looks up an Encarregado,
        // any other signer_type a Trabalhador, otherwise id_usuario a Usuario, and with none of
        // these the logged-in user is shown. A failed lookup keeps the defaults, except in the
        // id_usuario branch, which shows its own not-found name.
        if (SignerType.RESPONSIBLE.getPrefix().equals(getIntent().getStringExtra("signer_type"))) {
            EncarregadoService encarregadoService = new EncarregadoService();

            Encarregado encarregado;

            encarregado = encarregadoService.localizar(parametroIdSigner);

            if (encarregado != null) {
                // A null or empty role keeps the sem_funcao default.
                if (!Strings.isNullOrEmpty(encarregado.getFuncao())) {
                    textoFuncao = encarregado.getFuncao();
                }

                textoNome = encarregado.getNome();
            }
        } else if (getIntent().hasExtra("signer_type")){
            TrabalhadorService trabalhadorService = new TrabalhadorService();

            Trabalhador trabalhador = trabalhadorService.localizar(parametroIdSigner);

            if (trabalhador != null) {
                // Without a project occupation the role stays at its default.
                if (trabalhador.getOcupacaoProjeto() != null) {
                    textoFuncao = trabalhador.getOcupacaoProjeto().getDescricao();
                }
                textoNome = trabalhador.getNome();
            }
        } else if (getIntent().hasExtra("id_usuario")){
            UUID idUsuario = Funcoes.getValorUUID(getIntent().getStringExtra("id_usuario"));

            UsuarioService usuarioService = new UsuarioService();

            Usuario usuario = usuarioService.findById(idUsuario);

            textoFuncao = usuario != null && usuario.getCargo() != null ? usuario.getCargo() : AssinaturaActivity.this.getActivity().getString(R.string.sem_funcao);
            textoNome = usuario != null ? usuario.getNome() : "Usuário não encontrado";
        } else {
            // A null cargo shows a fixed text here instead of the sem_funcao string resource.
            textoFuncao = Moblean.getUsuarioLogado().getCargo() == null ? "Sem função" : Moblean.getUsuarioLogado().getCargo();
            textoNome = Moblean.getUsuarioLogado().getNome();
        }

        //  Recuperar layout
        llAssinatura = (LinearLayout)findViewById(R.id.llAssinatura);

        // The pad is built in code without attributes and fills the container; save renders
        // llAssinatura rather than the pad alone, so the bitmap has the container's size.
        assinatura = new Assinatura(this, null);
        llAssinatura.addView(assinatura, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Acessar botoes
        btnLimpar = (Button)findViewById(R.id.btnLimparAssinatura);
        btnSalvar = (Button)findViewById(R.id.btnSalvarAssinatura);
        // Stays disabled until a stroke with movement is drawn; the pad's ACTION_MOVE handler
        // enables it.
        btnSalvar.setEnabled(false);
        btnCancelar = (Button)findViewById(R.id.btnCancelarAssinatura);
        // vView is the container that save draws into the bitmap.
        vView = llAssinatura;

        btnTermoFichaEpi = (Button)findViewById(R.id.btnTermoFichaEpi);
        cbTermoFichaEpi = (CheckBox) findViewById(R.id.checkboxTermoFichaEpi);

        // The term checkbox and its text button are shown only for the EPI-term signature type;
        // otherwise they keep the layout's visibility.
        if(AssinaturaTipo.ASSINATURA_TERMO_FICHA_EPI.getFolder().equals(getIntent().getStringExtra("signature_type"))){
            cbTermoFichaEpi.setVisibility(View.VISIBLE);
            btnTermoFichaEpi.setVisibility(View.VISIBLE);
        }

        TextView txtNomeAssinatura = (TextView) findViewById(R.id.txtNomeAssinatura);
        txtNomeAssinatura.setText(textoNome);

        TextView txtFuncao = (TextView) findViewById(R.id.txtFuncao);
        txtFuncao.setText(textoFuncao);

        btnLimpar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clearing also resets the bounding rectangle, and disabling save keeps an empty
                // pad from being saved.
                assinatura.limpar();
                btnSalvar.setEnabled(false);
            }
        });

        btnSalvar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                vView.setDrawingCacheEnabled(true);
                // For the EPI-term type, saving is refused with a message until the checkbox is
                // ticked; every other type goes straight to save.
                if(AssinaturaTipo.ASSINATURA_TERMO_FICHA_EPI.getFolder().equals(getIntent().getStringExtra("signature_type"))
                        && !aceiteTermo){
                    Funcoes.mostrarMensagem(AssinaturaActivity.this, "É necessário aceitar os termos antes de salvar");
                }else {
                    assinatura.save(vView);
                }
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cancel returns RESULT_CANCELED with no data, and nothing is stored.
                AssinaturaActivity.this.setResult(Activity.RESULT_CANCELED);
                AssinaturaActivity.this.finish();
            }
        });

        btnTermoFichaEpi.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Only displays the term text; closing the dialog leaves aceiteTermo unchanged.
                new AlertDialog.Builder(AssinaturaActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.termo_ficha_epi)
                        .setMessage(R.string.texto_termo_ficha_epi)
                        .setPositiveButton("Voltar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Nada a ser feito
                            }
                        })
                        .show();
            }
        });

        cbTermoFichaEpi.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Read from the checkbox, which keeps its state when the screen is recreated.
                aceiteTermo = cbTermoFichaEpi.isChecked();
            }
        });

        // Assigned after the listeners are set, yet before any of them or onWindowFocusChanged can
        // run, since those arrive after onCreate returns.
        pbProgresso = (ProgressBar)findViewById(R.id.pbProgresso);

        ImageView btnAfinar = (ImageView) findViewById(R.id.btnAfinar);
        btnAfinar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                assinatura.afinar();
            }
        });
        ImageView btnEngrossar = (ImageView) findViewById(R.id.btnEngrossar);
        btnEngrossar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                assinatura.engrossar();
            }
        });
    }

    /**
     * Drawing surface: touches extend one Path drawn with one Paint, and every touch point widens
     * retangulo, which save hands to the background task for cropping.
     */
    private class Assinatura extends View {

        private static final float ESPESSURA_TRACO = 5;
        /**
         * Half the initial stroke width, used to pad the invalidated region so stroke edges lying
         * outside the point rectangle are repainted.
         */
        private static final float MEIA_ESPESSURA_TRACO = ESPESSURA_TRACO / 2;

        private Paint paint = new Paint();
        private Path caminho = new Path();
        /**
         * Starts inverted (left and top huge, right and bottom 0) so the first point inside the
         * view sets all four edges through min and max; limpar restores these values.
         */
        private final RectF retangulo = new RectF(999999, 999999, 0, 0);

        public Assinatura(Context context, AttributeSet attrs) {

            super (context,attrs);

            // Fundo sempre branco, sem escurecimento forçado pelo tema escuro
            setBackgroundColor(Color.WHITE);
            // setForceDarkAllowed exists only from API 29 (Q), so older versions skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.setForceDarkAllowed(false);
            }

            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // Round joins avoid spikes where consecutive short segments meet at sharp angles.
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(ESPESSURA_TRACO);
        }

        /**
         * Expande o retângulo mínimo que envolve toda a assinatura.
         */
        private void expandirRetangulo(float eventX, float eventY) {

            // Example: with edges (100,50)-(200,80), the point (90,120) moves left to 90 and
            // bottom to 120, while top and right stay.
            this.retangulo.left   = Math.min(this.retangulo.left,   eventX);
            this.retangulo.right  = Math.max(this.retangulo.right,  eventX);
            this.retangulo.top    = Math.min(this.retangulo.top,    eventY);
            this.retangulo.bottom = Math.max(this.retangulo.bottom, eventY);
        }

        public void limpar() {

            // Only the path and rectangle are reset; the current stroke width is kept.
            caminho.reset();

            // Zerar dimensões
            this.retangulo.left = 999999;
            this.retangulo.top = 999999;
            this.retangulo.right = 0;
            this.retangulo.bottom = 0;

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The whole signature is one path, redrawn in full with the current paint settings.
            canvas.drawPath(caminho, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            float eventX = event.getX();
            float eventY = event.getY();

            // Runs for every action, including ACTION_UP and the actions refused below, so the
            // rectangle covers every reported point.
            expandirRetangulo(eventX, eventY);

            switch (event.getAction()) {
                // Coloca o pincel na posição onde o dedo tocou
                case MotionEvent.ACTION_DOWN:
                    // Each down starts a new contour so separate strokes are not joined by a line;
                    // returning true for it is what makes Android deliver the following MOVE
                    // events.
                    caminho.moveTo(eventX, eventY);
                    break;

                // Move o pincel na posição atual do dedo
                case MotionEvent.ACTION_MOVE:

                    try {

                        // MOVE events batch intermediate samples; replaying them in order before
                        // the current point keeps fast strokes smooth and inside the rectangle.
                        int historySize = event.getHistorySize();

                        // Saving becomes possible on the first movement; a down with no following
                        // move does not enable it.
                        btnSalvar.setEnabled(true);

                        for (int i = 0; i < historySize; i++) {
                            float historicalX = event.getHistoricalX(i);
                            float historicalY = event.getHistoricalY(i);
                            expandirRetangulo(historicalX, historicalY);

                            caminho.lineTo(historicalX, historicalY);
                        }
                        caminho.lineTo(eventX, eventY);

                    }  catch (Exception e){
                        // A failure is logged and the event is still consumed; the redraw below
                        // runs either way.
                        Crashlytics.logException(e);
                    }

                    // Invalidates the rectangle of the whole signature so far, not just the newest
                    // segment, padded by half the initial stroke width.
                    invalidate(
                        (int)(this.retangulo.left   - MEIA_ESPESSURA_TRACO),
                        (int)(this.retangulo.top    - MEIA_ESPESSURA_TRACO),
                        (int)(this.retangulo.right  + MEIA_ESPESSURA_TRACO),
                        (int)(this.retangulo.bottom + MEIA_ESPESSURA_TRACO));

                    break;

                default:
                    // ACTION_UP, ACTION_CANCEL and any other action are reported as not handled;
                    // the path keeps what was drawn.
                    return false;
            }

            return true;
        }



        /**
         * Renders the container at its current size into an RGB_565 bitmap, which has no alpha
         * channel, and starts the background save with the view's live rectangle rather than a
         * copy.
         */
        public void save(View v) {

            // assinatura is the activity's field, the same instance as this view.
            assinatura.setBackgroundColor(Color.WHITE);

            Bitmap bmp = Bitmap.createBitmap(llAssinatura.getWidth(), llAssinatura.getHeight(), Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bmp);
            v.draw(canvas);

            AsyncTaskAssinatura task = new AsyncTaskAssinatura(retangulo);

            task.execute(new Bitmap[]{bmp});
        }

        public void afinar() {
            // Steps the width down by one with a floor of 1: 5 becomes 4, 2 becomes 1, 1 stays 1.
            // Since one Paint serves the whole path, the entire signature takes the new width at
            // the next redraw.
            paint.setStrokeWidth(paint.getStrokeWidth() <= 2 ? 1 : paint.getStrokeWidth() - 1);
        }

        public void engrossar() {
            // Steps the width up by one, capped at 20: 19 becomes 20 and 20 stays 20. No
            // invalidate is issued, so the change appears on the next touch or redraw.
            paint.setStrokeWidth(paint.getStrokeWidth() >= 20 ? 20 : paint.getStrokeWidth() + 1);
        }
    }

    /**
     * The String result is null on success or an error text, and that decides whether the activity
     * finishes.
     */
    private class AsyncTaskAssinatura extends AsyncTask<Bitmap, Void, String>{

        /**
         * Same RectF object as the view's; trimBitmap widens it in place.
         */
        private RectF retangulo;

        public AsyncTaskAssinatura(RectF retangulo) {
            this.retangulo = retangulo;
        }

        @Override
        protected void onPreExecute() {
            // Disabling save while the task runs keeps a second tap from starting another task.
            pbProgresso.setVisibility(View.VISIBLE);
            btnSalvar.setEnabled(false);
        }

        @Override
        protected String doInBackground(Bitmap... params) {

            try {

                // Only the first bitmap passed to execute is used.
                final Bitmap bmp = params[0];

                Bitmap bmpCortado = trimBitmap(bmp, this.retangulo);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // JPEG at quality 100; these bytes are what every branch below stores.
                bmpCortado.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                // The first extra present picks the record: route, then checklist history, then
                // photo inspection, else the generic signature service. In the first three,
                // assinatura_executor (default false) chooses the executor record over the
                // encarregado one.
                if(getIntent().hasExtra("parametro_id_rota")){

                    if(getIntent().getBooleanExtra("assinatura_executor", false)){

                        RotaSegurancaAssinaturaExecutor rotaSegurancaAssinaturaExecutor = new RotaSegurancaAssinaturaExecutor();
                        rotaSegurancaAssinaturaExecutor.setIdRota(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_rota")));
                        rotaSegurancaAssinaturaExecutor.setImagem(byteArray);

                        new RotaSegurancaAssinaturaExecutorDao().salvar(rotaSegurancaAssinaturaExecutor);
                    } else {
                        RotaSegurancaAssinaturaEncarregado rotaSegurancaAssinaturaEncarregado = new RotaSegurancaAssinaturaEncarregado();
                        rotaSegurancaAssinaturaEncarregado.setIdRota(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_rota")));
                        rotaSegurancaAssinaturaEncarregado.setImagem(byteArray);
                        new RotaSegurancaAssinaturaEncarregadoDao().salvar(rotaSegurancaAssinaturaEncarregado);
                    }

                } else if (getIntent().hasExtra("id_checklist_historico")) {
                    if(getIntent().getBooleanExtra("assinatura_executor", false)){

                        ChecklistHistoricoAssinaturaExecutor checklistHistoricoAssinaturaExecutor = new ChecklistHistoricoAssinaturaExecutor();
                        checklistHistoricoAssinaturaExecutor.setIdChecklistHistorico(Funcoes.getValorUUID(getIntent().getStringExtra("id_checklist_historico")));
                        checklistHistoricoAssinaturaExecutor.setImagem(byteArray);
                        new ChecklistHistoricoAssinaturaExecutorDao().salvar(checklistHistoricoAssinaturaExecutor);

                    } else {

                        // Only the encarregado variants also store signer_id and the signing time
                        // in epoch milliseconds, and this one also the parametro_id_setor
                        // environment.
                        ChecklistHistoricoAssinaturaEncarregado checklistHistoricoAssinaturaEncarregado = new ChecklistHistoricoAssinaturaEncarregado();
                        checklistHistoricoAssinaturaEncarregado.setIdChecklistHistorico(Funcoes.getValorUUID(getIntent().getStringExtra("id_checklist_historico")));
                        checklistHistoricoAssinaturaEncarregado.setIdEncarregado(Funcoes.getValorUUID(getIntent().getStringExtra("signer_id")));
                        checklistHistoricoAssinaturaEncarregado.setImagem(byteArray);
                        checklistHistoricoAssinaturaEncarregado.setAssinadoEm(System.currentTimeMillis());
                        checklistHistoricoAssinaturaEncarregado.setEnvironmentId(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_setor")));

                        new ChecklistHistoricoAssinaturaDao().salvar(checklistHistoricoAssinaturaEncarregado);
                    }
                } else if (getIntent().hasExtra("parametro_id_inspecao_fotografica")) {
                    if(getIntent().getBooleanExtra("assinatura_executor", false)){

                        InspecaoFotograficaAssinaturaExecutor inspecaoFotograficaAssinaturaExecutor= new InspecaoFotograficaAssinaturaExecutor();
                        inspecaoFotograficaAssinaturaExecutor.setIdInspecaoFotografica(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_inspecao_fotografica")));
                        inspecaoFotograficaAssinaturaExecutor.setImagem(byteArray);
                        new InspecaoFotograficaAssinaturaExecutorDao().salvar(inspecaoFotograficaAssinaturaExecutor);

                    } else {

                        InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado = new InspecaoFotograficaAssinaturaEncarregado();
                        inspecaoFotograficaAssinaturaEncarregado.setIdInspecaoFotografica(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_inspecao_fotografica")));
                        inspecaoFotograficaAssinaturaEncarregado.setIdEncarregado(Funcoes.getValorUUID(getIntent().getStringExtra("signer_id")));
                        inspecaoFotograficaAssinaturaEncarregado.setImagem(byteArray);
                        inspecaoFotograficaAssinaturaEncarregado.setAssinadoEm(System.currentTimeMillis());

                        new InspecaoFotograficaAssinaturaEncarregadoDao().salvar(inspecaoFotograficaAssinaturaEncarregado);
                    }
                } else {
                    // Here signer_id and signature_source go through UUID.fromString, which throws
                    // on a missing or malformed value; the catch below turns that into an error
                    // text.
                    AssinaturaService assinaturaService = new AssinaturaService();

                    br.com.ixvetor.nr18.assinatura.Assinatura assinatura = assinaturaService.novaImagem(
                            SignerType.get(getIntent().getStringExtra("signer_type")),
                            AssinaturaTipo.get(getIntent().getStringExtra("signature_type")),
                            byteArray,
                            UUID.fromString(getIntent().getStringExtra("signer_id")),
                            UUID.fromString(getIntent().getStringExtra("signature_source")));

                    // The new id is written onto this activity's intent, which onPostExecute
                    // returns as result data.
                    getIntent().putExtra("id_assinatura", Funcoes.getStringUUID(assinatura.getId()));
                }

                // Null tells onPostExecute the save succeeded.
                return null;

            } catch (Exception e) {
                Crashlytics.logException(e);
                // A null return means success, so an exception without a message is named by its class.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        @Override
        protected void onPostExecute(String erro) {
            // Save is re-enabled whatever the outcome, so a failed save can be retried with the
            // same drawing.
            pbProgresso.setVisibility(View.GONE);
            btnSalvar.setEnabled(true);

            // On error the activity stays open and only shows the message.
            if(erro != null){
                Funcoes.mostrarMensagem(AssinaturaActivity.this, String.format("Erro ao gravar assinatura: %s", erro));
            } else {

                // When embedded in a parent activity the result goes to the parent; either way the
                // data is this activity's intent, carrying the original extras plus id_assinatura
                // from the generic branch.
                if (AssinaturaActivity.this.getParent() == null) {

                    AssinaturaActivity.this.setResult(Activity.RESULT_OK, AssinaturaActivity.this.getIntent());
                } else {

                    AssinaturaActivity.this.getParent().setResult(Activity.RESULT_OK, AssinaturaActivity.this.getIntent());
                }

                AssinaturaActivity.this.finish();
            }

        }
    }

}
