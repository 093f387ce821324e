/*
 * Hosts a web page in a WebView that captures a face image and passes it back through a JavaScript
 * bridge. On a background task, the image is then either checked against the worker's stored
 * biometrics (the "assinar" action) or registered as new biometrics (the "cadastrar" action).
 * onCreate loads the worker from the "signer_id" extra before the page loads. The background task
 * reads the shared trabalhador and imagem fields, so both must be set before the page calls back.
 * The outcome goes back to the caller through setResult, carrying either the created ids or an
 * error message extra.
 */
package br.com.ixvetor.nr18.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.biometria_facial.BiometriaFacial;
import br.com.ixvetor.nr18.biometria_facial.BiometriaFacialService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.UUID;

public class BiometriaFacialActivity extends BaseActivity {
    /**
     * Extra keys for messages returned to the caller: MENSAGEM_AVISO carries a warning,
     * MENSAGEM_ERRO a failure reason.
     */
    public static final String MENSAGEM_AVISO = "mensagem_aviso";
    public static final String MENSAGEM_ERRO = "mensagem_erro";
    public static final String ACTION_ASSINAR = "assinar";
    public static final String ACTION_CADASTRAR = "cadastrar";
    /**
     * Last image string received from the page, written by coletarImagem and read by the
     * background task.
     */
    private String imagem;
    private WebView wvPagina;
    private Trabalhador trabalhador;

    /**
     * Exposed to the page's JavaScript through the "Android" object registered in onCreate; each
     * call stores the image and starts a new processing task.
     */
    @JavascriptInterface
    public void coletarImagem(String imagem) {
        this.imagem = imagem;
        new AsyncTaskProcessarImagem().execute();
    }

    private class AsyncTaskProcessarImagem extends AsyncTask<Void, Void, BiometriaFacial> {
        /**
         * Filled in doInBackground and read in onPostExecute only when the result is null.
         */
        private String erro;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Funcoes.mostrarMensagem(BiometriaFacialActivity.this, "Processando imagem");
        }

        @Override
        protected BiometriaFacial doInBackground(Void... voids) {
            BiometriaFacialService biometriaFacialService = new BiometriaFacialService();
            BiometriaFacial biometriaFacial = null;
            // The intent action chooses the flow; any action other than the two constants throws.
            switch (getIntent().getAction()) {
                case ACTION_ASSINAR:
                    try {
                        // A successful validation returns the worker's existing biometric record.
                        // Any other outcome, including an exception, falls through and overwrites
                        // erro with the generic message, so the exception text is only logged.
                        if (biometriaFacialService.validar(trabalhador, imagem)) {
                            return trabalhador.getBiometriaFacial();
                        }
                    } catch (Exception e) {
                        erro = e.getMessage();
                        Crashlytics.logException(e);
                    }
                    erro = "Não foi possível validar a face";
                    break;
                case ACTION_CADASTRAR:
                    try {
                        // Registration returns the new record; on exception erro keeps the
                        // exception's message and the method returns null.
                        biometriaFacial = biometriaFacialService.registrar(trabalhador, imagem);
                    } catch (Exception e) {
                        erro = e.getMessage();
                        break;
                    }
                    break;
                default:
                    throw new RuntimeException("Não foi possível concluir a ação");
            }
            return biometriaFacial;
        }

        @Override
        protected void onPostExecute(BiometriaFacial biometriaFacial) {
            Intent intent = new Intent();
            // A null result means failure in either action, and the caller gets RESULT_CANCELED
            // with the stored error.
            if (biometriaFacial == null) {
                intent.putExtra(MENSAGEM_ERRO, erro);
                setResult(RESULT_CANCELED, intent);
                finish();
            } else {
                try {
                    switch (getIntent().getAction()) {
                        case ACTION_ASSINAR:
                            // The signature type comes from an optional extra; if the extra is
                            // missing or names no known folder, getSignatureType gives null.
                            String tipoStr = null;
                            if (getIntent().hasExtra("signature_type")) {
                                tipoStr = getIntent().getStringExtra("signature_type");
                            }
                            AssinaturaTipo tipo = getSignatureType(tipoStr);
                            // Builds a signature whose image is generated from the face-scan
                            // drawable, the signature source and the biometric id, and links it to
                            // the signer and source UUIDs from the extras. UUID.fromString throws
                            // on a malformed or null extra; the catch below turns that into a
                            // cancelled result.
                            Assinatura assinatura = new AssinaturaService().novaImagem(
                                    SignerType.EMPLOYEE,
                                    tipo,
                                    FuncoesImagem.criarImagem(
                                            BiometriaFacialActivity.this, R.drawable.ic_facescan,
                                            Funcoes.getValorUUID(getIntent().getStringExtra("signature_source")),
                                            biometriaFacial.getId().toString()),
                                    UUID.fromString(getIntent().getStringExtra("signer_id")),
                                    null,
                                    biometriaFacial.getId().toString(),
                                    UUID.fromString(getIntent().getStringExtra("signature_source")), biometriaFacial);
                            intent.putExtra("id_biometria_facial", Funcoes.getStringUUID(biometriaFacial.getId()));
                            intent.putExtra("id_assinatura", Funcoes.getStringUUID(assinatura.getId()));
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        case ACTION_CADASTRAR:
                            // Updates only the worker row with this id: it stores the biometric
                            // id, sets versao to the current millis and sets exportado to false.
                            UpdateBuilder updateBuilder = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class).updateBuilder();
                            updateBuilder.updateColumnValue("idBiometriaFacial", biometriaFacial.getId())
                                    .updateColumnValue("versao", System.currentTimeMillis())
                                    .updateColumnValue("exportado", false)
                                    .where().eq("id", trabalhador.getId());
                            updateBuilder.update();
                            intent.putExtra("id_biometria_facial", Funcoes.getStringUUID(biometriaFacial.getId()));
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        default:
                            throw new RuntimeException("Ação não detectada na BiometriaFacialActivity");
                    }
                } catch (Exception e) {
                    intent.putExtra(MENSAGEM_ERRO, e.getMessage());
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Maps a folder name to its signature type by comparing it with each constant's getFolder().
     * For example, a value equal to SERVICE_ORDER_RESPONSIBLE_SIGNATURE.getFolder() yields that
     * constant; null, empty or unmatched input yields null.
     */
    private AssinaturaTipo getSignatureType(String tipo) {
        if (!Strings.isNullOrEmpty(tipo)) {
            if (tipo.equals(AssinaturaTipo.ASSINATURA_CONTROLE_EPI.getFolder())) {
                return AssinaturaTipo.ASSINATURA_CONTROLE_EPI;
            } else if (tipo.equals(AssinaturaTipo.SERVICE_ORDER_EMPLOYEE_SIGNATURE.getFolder())) {
                return AssinaturaTipo.SERVICE_ORDER_EMPLOYEE_SIGNATURE;
            } else if (tipo.equals(AssinaturaTipo.SERVICE_ORDER_RESPONSIBLE_SIGNATURE.getFolder())) {
                return AssinaturaTipo.SERVICE_ORDER_RESPONSIBLE_SIGNATURE;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only requests the close, so the rest of onCreate still runs after each of these
        // early checks.
        if (getActivity().getIntent().getAction() == null) {
            Toast.makeText(this, "Não é possível validar biometria facial sem ação", Toast.LENGTH_LONG).show();
            finish();
        }
        // If the extra is absent or empty, the lookup is skipped and trabalhador stays null.
        String trabalhadorId = getActivity() != null && getActivity().getIntent() != null ? getActivity().getIntent().getStringExtra("signer_id") : null;
        if (!Strings.isNullOrEmpty(trabalhadorId)) {
            TrabalhadorService trabalhadorService = new TrabalhadorService();
            trabalhador = trabalhadorService.localizar(UUID.fromString(trabalhadorId));
        }
        if (trabalhador == null) {
            Toast.makeText(this, "Não é possível validar biometria facial sem trabalhador", Toast.LENGTH_LONG).show();
            finish();
        }
        // Without camera permission, the screen asks for it and closes at once with a warning
        // telling the user to reopen; it does not wait for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Funcoes.PERMISSOES_FOTO);
            Intent intent = new Intent();
            intent.putExtra(MENSAGEM_AVISO, "Conceda a permissão e abra novamente");
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        contentView = R.layout.activity_webview;
        super.onCreate(savedInstanceState);
        wvPagina = findViewById(R.id.wvPagina);
        WebSettings webSettings = wvPagina.getSettings();
        // JavaScript is needed for the page and the bridge. Lifting the user-gesture requirement
        // lets the camera stream play without a tap.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        wvPagina.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        request.grant(request.getResources());
                    }
                });
            }
        });
        // Makes coletarImagem callable from the page as Android.coletarImagem.
        wvPagina.addJavascriptInterface(this, "Android");
        wvPagina.loadUrl(String.format("%s/coletaBiometriaFacial.xhtml", "https://app.portal.example"));
        // Only "cadastrar" gets the register title; any other action shows the sign title.
        if (ACTION_CADASTRAR.equals(getIntent().getAction())) {
            setTitle(R.string.cadastrar_biometria_facial);
        } else {
            setTitle(R.string.assinar_biometria_facial);
        }
        if (getSupportActionBar() != null && trabalhador != null) {
            getSupportActionBar().setSubtitle(trabalhador.getNome());
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView along with the screen so its page and resources are released.
        if (wvPagina != null) {
            wvPagina.destroy();
        }
        super.onDestroy();
    }
}
