/*
 * Drives a USB fingerprint reader through the DigitalPersona U.are.U SDK and uses each capture to
 * do one of three things: find a worker, collect readings to enroll a finger, or sign a document.
 * The entry point picks a device through GetReaderActivity and waits for its result. Once USB
 * permission is held, checkDevice prepares the reader and iniciar starts a background capture
 * loop. That loop dispatches on the intent action until onDestroy sets reset and cancels it. The
 * reader, the device name, the task and the keep-alive flag are static, so they outlive one screen
 * and are shared with the next.
 */
package br.com.ixvetor.nr18.biometria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.UuidGenerator;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;
import com.google.firebase.perf.FirebasePerformance;
import com.j256.ormlite.dao.DaoManager;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BiometriaActivity extends Activity {

    /**
     * A shared static formatter that only logMensagem uses, to stamp each log line with hour,
     * minute and second.
     */
    private final static DateFormat DF_HORA = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Static and written by leitorConectado, so getError returns the reason for the most recent
     * check made by any caller.
     */
    private static String error = "";

    /**
     * Bitmap redrawn on every progress update; launchIdentification sets it to the last captured
     * image or to a placeholder.
     */
    private Bitmap imagem = null;

    private TextView txtDispositivo;
    private ImageView imgDigital;

    /**
     * Static, so an open reader can pass from one screen to the next; onDestroy closes it and sets
     * it to null only when manterLigado is false.
     */
    public static Reader leitor;

    private static final int GENERAL_ACTIVITY_RESULT = 1;

    /**
     * Static handle on the running capture loop, which onDestroy cancels.
     */
    private static AsyncTask<Void, String, Void> asyncTask;

    private Button btnSobre;

    private Button btnRecarregar;

    private TextView txtLog;

    /**
     * When true, onDestroy leaves the reader open and keeps it in leitor for the next screen.
     * onCreate reads it from the extra manter_leitor_biometrico_ligado, which defaults to true.
     */
    public static boolean manterLigado = true;

    //DigitalPersona
    private static final String ACTION_USB_PERMISSION = "com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION";

    /**
     * Resolution passed to every capture; iniciar sets it to the reader's first reported
     * resolution.
     */
    private int dpi = 0;

    /**
     * The capture loop matches these two actions against the launching intent; any other action,
     * including none, runs the signature flow.
     */
    public static final String ACTION_LOCALIZAR_TRABALHADOR_POR_BIOMETRIA = "localizar_por_biometria";
    public static final String ACTION_CADASTRAR_BIOMETRIA = "cadastrar_biometria";

    private String action;

    private BiometriaAdapter adapter;

    private RecyclerView rvBiometria;
    private Button btnCadastrar;
    private Button btnTermoFichaEpi;
    private CheckBox cbTermoFichaEpi;
    private MaterialSpinner spDedo;

    /**
     * Taken from the signer_id extra. Verification matches against this worker, and enrollment
     * loads the worker with it.
     */
    private UUID idTrabalhador;
    private Biometria biometria;

    /**
     * Static name of the chosen device, filled from GetReaderActivity's result. It is cleared when
     * opening the reader or a capture fails.
     */
    public static String nomeDispositivo = "";

    public static String nomeVersao = "";

    private boolean reset = false;
    /**
     * The latest capture, shared by the loop and the three helper methods that turn its image into
     * features.
     */
    private Reader.CaptureResult resultadoCaptura = null;

    /**
     * Set when the permission receiver is registered on the application context, so it is
     * registered once per screen and let go in onDestroy.
     */
    private boolean receiverRegistrado = false;

    /**
     * Receives the answer to the USB permission request made in onActivityResult. A grant that
     * names a device continues to checkDevice; a denial only disables the capabilities button.
     * onReceive runs on the main thread, so touching views here is allowed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            checkDevice();
                        }
                    } else {
                        btnSobre.setEnabled(false);
                    }
                }
            }
        }
    };

    /**
     * Disables the capabilities button, logs the failure and shows a modal dialog whose only
     * button closes it. The dialog is skipped when the screen is already finishing.
     */
    private void displayReaderNotFound() {
        btnSobre.setEnabled(false);

        logMensagem("Erro ao se comunicar com o leitor");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        logMensagem("Erro ao se comunicar com o leitor");
        builder.setTitle("Leitor não encontrado");
        builder.setMessage("Conecte um leitor e tente novamente.")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });

        final AlertDialog dialog = builder.create();

        // Showing a dialog on a screen that is being torn down can throw, so it is skipped then.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Opens the reader, shows its name, then starts the capture loop. The loop keeps capturing
     * until reset is set or the task is cancelled.
     */
    @SuppressLint("StaticFieldLeak")
    private void iniciar() {
        try {
            Context ctx = getApplicationContext();

            // A reader kept open by an earlier screen is reused; otherwise one is looked up by the
            // chosen device name.
            if (null == leitor) {
                leitor = Globals.getInstance().getReader(nomeDispositivo, ctx);
            }

            try {
                // If the open fails, any capture still pending is cancelled and setup carries on
                // with the same reader object.
                leitor.Open(Reader.Priority.EXCLUSIVE);
            } catch (Exception e) {
                leitor.CancelCapture();
            }

            btnRecarregar.setVisibility(View.GONE);
            txtDispositivo.setText(leitor.GetDescription().id.product_name);

            // Keeps the first resolution the reader reports; every capture in the loop below uses
            // it.
            dpi = Globals.GetFirstDPI(leitor);
        } catch (Exception e) {
            Log.w("UareUSampleJava", "error during init of reader");
            // Any setup failure forgets the device and calls onDestroy, which stops the loop and,
            // when the reader is not kept, releases it. No task is started.
            nomeDispositivo = "";
            onDestroy();
            return;
        }

        asyncTask = new AsyncTask<Void, String, Void>() {

            protected Void doInBackground(Void... params) {

                // Cleared at each start, so a restart after an earlier onDestroy call can loop
                // again.
                reset = false;
                while (!reset && !isCancelled()) {
                    publishProgress("Coloque o dedo no leitor");

                    // Cleared before each attempt, so a failed capture is not mistaken for the
                    // previous finger.
                    resultadoCaptura = null;
                    try {
                        resultadoCaptura = leitor.Capture(Fid.Format.ANSI_381_2004, Globals.DefaultImageProcessing, dpi, -1);
                    } catch (Exception e) {
                        // When reset is already set, the exception is the capture being
                        // interrupted by onDestroy, so it is not treated as a reader failure.
                        if (!reset) {
                            Log.w("UareUSampleJava", "Falha durante a captura: " + e.toString());
                            nomeDispositivo = "";
                            onDestroy();
                        }
                    }

                    // A capture that returned nothing or no image simply starts the next attempt.
                    if ((null == resultadoCaptura) || (null == resultadoCaptura.image)) {
                        continue;
                    }

                    try {
                        if (ACTION_LOCALIZAR_TRABALHADOR_POR_BIOMETRIA.equals(getIntent().getAction())) {
                            localizarTrabalhadorPorBiometria();
                        } else if (ACTION_CADASTRAR_BIOMETRIA.equals(getIntent().getAction())) {
                            adicionarLeituraAdapter();
                        } else {
                            biometriaAssinatura();
                        }

                    } catch (Exception e) {
                        // A failure in any flow, such as an unknown finger, only shows its
                        // message, and the loop then waits for the next finger.
                        publishProgress(e.getMessage());
                        continue;
                    }
                }

                // Once the loop ends by cancellation, the reload button appears only when no USB
                // device at all is attached. Views change through runOnUiThread because this runs
                // on the worker thread.
                if (isCancelled() && !leitorConectado(BiometriaActivity.this)) {
                    runOnUiThread(() -> {
                        txtDispositivo.setText("Leitor não encontrado");
                        btnRecarregar.setVisibility(View.VISIBLE);
                        logMensagem("Dispositivo desconectado.");
                    });
                }

                return null;
            }

            // Turns the capture into pre-registration features and adds them, Base64-encoded on
            // one line, as one more enrollment reading.
            private void adicionarLeituraAdapter() throws Exception {

                String leitura = Base64.encodeToString(UareUGlobal.GetEngine().CreateFmd(resultadoCaptura.image, Fmd.Format.DP_PRE_REG_FEATURES).getData(), Base64.NO_WRAP);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The list changes on the main thread, together with its notification.
                        adapter.adicionarBiometria(leitura);
                        // The insert is announced at the last index, so the new reading appears at
                        // the end of the list.
                        adapter.notifyItemInserted(adapter.getItemCount() - 1);

                        // Enrollment needs at least five readings and a chosen finger. After the
                        // fourth reading the count is 4 and the button stays off; the fifth
                        // enables it if a finger is selected.
                        btnCadastrar.setEnabled(adapter.getItemCount() >= 5 && spDedo.getSelectedItem() != null);

                    }
                });

                // publishProgress hands the quality text to onProgressUpdate on the main thread.
                publishProgress(Globals.QualityToString(resultadoCaptura));
            }

            // Matches the capture against the worker in idTrabalhador. On a match it stores a
            // signature built from the reading and returns its id in the launching intent. The
            // screen then finishes.
            private void biometriaAssinatura() throws Exception {

                String leitura = Base64.encodeToString(UareUGlobal.GetEngine().CreateFmd(resultadoCaptura.image, Fmd.Format.DP_VER_FEATURES).getData(), Base64.NO_WRAP);
                publishProgress(Globals.QualityToString(resultadoCaptura));

                Biometria biometriaRetorno = new BiometriaService().verificar(idTrabalhador, leitura);

                if (biometriaRetorno == null) {
                    // Thrown so the loop shows the message and keeps capturing instead of closing
                    // the screen.
                    throw new Exception("Digital não foi identificada");
                }

                publishProgress(String.format("Encontrada assinatura de %s", biometriaRetorno.getTrabalhador().getNome()));

                final Intent intent = getIntent();

                Assinatura assinatura = createSignature(leitura, biometriaRetorno.getId(), intent);

                // A null signature means the database write failed, so the caller receives a
                // cancelled result with no data.
                if (assinatura == null) {
                    BiometriaActivity.this.setResult(RESULT_CANCELED);
                    BiometriaActivity.this.finish();
                    return;
                }

                // The result reuses the launching intent, so the caller gets its own extras back
                // along with the new signature id.
                intent.putExtra("id_assinatura", Funcoes.getStringUUID(assinatura.getId()));

                // When the screen is hosted inside a parent activity, the result goes to the
                // parent.
                if (getParent() == null) {
                    BiometriaActivity.this.setResult(RESULT_OK, intent);
                } else {
                    BiometriaActivity.this.getParent().setResult(RESULT_OK, intent);
                }

                BiometriaActivity.this.finish();
            }

            // Reads signer and signature kind, signer id and source id from the intent, then
            // builds the signature image and persists it. Only SQLException is caught here. A
            // missing or malformed UUID extra makes UUID.fromString throw, and that reaches the
            // capture loop's catch.
            private Assinatura createSignature(String leitura, UUID idBiometria, Intent intent) {

                SignerType signerType = SignerType.get(intent.getStringExtra("signer_type"));
                AssinaturaTipo tipo = AssinaturaTipo.get(intent.getStringExtra("signature_type"));
                UUID signerId = UUID.fromString(intent.getStringExtra("signer_id"));
                UUID idOrigem = UUID.fromString(intent.getStringExtra("signature_source"));

                byte[] imagem = FuncoesImagem.criarImagem(BiometriaActivity.this, R.drawable.ic_fingerprint, Funcoes.getValorUUID(getIntent().getStringExtra("signature_source")), leitura);

                try {
                    Assinatura assinatura = new AssinaturaService().novaImagem(signerType, tipo, imagem, signerId, idBiometria, leitura, idOrigem);
                    // createOrUpdate inserts the row or updates the one with the same id.
                    DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class)
                            .createOrUpdate(assinatura);
                    return assinatura;

                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }

                return null;
            }

            // Looks up whose registered finger matches the capture within the currently selected
            // project. The result carries the worker id, the reading and the matched biometry id.
            private void localizarTrabalhadorPorBiometria() throws Exception {

                String leitura = Base64.encodeToString(UareUGlobal.GetEngine().CreateFmd(resultadoCaptura.image, Fmd.Format.DP_VER_FEATURES).getData(), Base64.NO_WRAP);
                publishProgress(Globals.QualityToString(resultadoCaptura));

                Biometria biometriaRetorno = new BiometriaService().localizarPorBiometria(Moblean.getIdProjetoSelecionado(), leitura);

                if (biometriaRetorno == null) {
                    throw new Exception("Digital não foi identificada");
                }

                // A fresh intent, so the result holds only these three extras.
                Intent intent = new Intent();
                intent.putExtra("idPesquisa", Funcoes.getStringUUID(biometriaRetorno.getTrabalhador().getId()));
                intent.putExtra("leitura_biometria", leitura);
                intent.putExtra("id_biometria", Funcoes.getStringUUID(biometriaRetorno.getId()));

                if (getParent() == null) {
                    BiometriaActivity.this.setResult(RESULT_OK, intent);
                } else {
                    BiometriaActivity.this.getParent().setResult(RESULT_OK, intent);
                }

                BiometriaActivity.this.finish();
            }

            // Runs on the main thread for each publishProgress: it redraws the current bitmap and
            // appends the first message with a timestamp.
            protected void onProgressUpdate(String... values) {
                imgDigital.setImageBitmap(imagem);
                imgDigital.invalidate();
                logMensagem(values[0]);
            }

            protected void onPreExecute() {
                super.onPreExecute();
            }
        };

        asyncTask.execute();
    }

    /**
     * Opens device selection, passing the current name. Its answer arrives in onActivityResult
     * under GENERAL_ACTIVITY_RESULT.
     */
    private void launchGetReader() {
        Intent enrollmentIntent = new Intent(this, GetReaderActivity.class);
        enrollmentIntent.putExtra("device_name", nomeDispositivo);
        startActivityForResult(enrollmentIntent, GENERAL_ACTIVITY_RESULT);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // No data means the selection screen closed without choosing a device.
        if (data == null) {
            displayReaderNotFound();
            return;
        }

        // Clears the stored last image before the new device is used.
        Globals.ClearLastBitmap();
        nomeDispositivo = (String) data.getExtras().get("device_name");


        if (requestCode == GENERAL_ACTIVITY_RESULT) {
            if ((null != nomeDispositivo) && !nomeDispositivo.isEmpty()) {

                try {
                    Context ctx = getApplicationContext();
                    leitor = Globals.getInstance().getReader(nomeDispositivo, ctx);

                    // The system adds the device and the grant to this intent, so from API 31,
                    // where a flag is required, it must be mutable; a mutable intent names its
                    // package. Earlier versions pass no flags.
                    int FLAG_MUTABLE = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        FLAG_MUTABLE = PendingIntent.FLAG_MUTABLE;
                    }

                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), FLAG_MUTABLE);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

                    // The flag keeps a repeated selection from registering the receiver twice.
                    // Registration uses the application context, and onDestroy unregisters on that
                    // same context.
                    if (!receiverRegistrado) {
                        receiverRegistrado = true;
                        // From API 33 a receiver registered at runtime must say whether it is
                        // exported; this one only takes the app's own broadcast.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            ctx.registerReceiver(receiver, filter);
                        }
                    }

                    // If this returns true the device is checked at once. Otherwise the receiver
                    // above calls checkDevice once the grant broadcast arrives.
                    if (DPFPDDUsbHost.DPFPDDUsbCheckAndRequestPermissions(ctx, mPermissionIntent, nomeDispositivo)) {
                        checkDevice();
                    }

                } catch (UareUException | DPFPDDUsbException e1) {
                    displayReaderNotFound();
                }
            } else {
                displayReaderNotFound();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change the screen is not rebuilt here; only the shown image and the
        // processing mode are refreshed.
        launchIdentification();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Performance collection stays off while this screen is alive. onDestroy turns it back on
        // only when the system destroys the screen.
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biometria_activity);
        txtLog = (TextView) findViewById(R.id.txtLog);
        txtLog.setMovementMethod(LinkMovementMethod.getInstance());

        try {
            nomeVersao = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }

        setTitle("DigitalPersona U are U SDK Sample v" + nomeVersao);

        if (getIntent().hasExtra("signer_id")) {
            idTrabalhador = Funcoes.getValorUUID(getIntent().getStringExtra("signer_id"));
        }

        // The default of true keeps the reader open after this screen unless the caller passes
        // false.
        manterLigado = getIntent().getBooleanExtra("manter_leitor_biometrico_ligado", true);

        action = getIntent().getAction();

        btnSobre = (Button) findViewById(R.id.btnSobre);
        btnSobre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                launchGetCapabilities();
            }
        });

        btnRecarregar = (Button) findViewById(R.id.btnRecarregar);
        btnRecarregar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                launchGetReader();
            }
        });

        txtDispositivo = (TextView) findViewById(R.id.txtDispositivo);

        imgDigital = (ImageView) findViewById(R.id.imgDigital);

        rvBiometria = (RecyclerView) findViewById(R.id.rvBiometria);
        adapter = new BiometriaAdapter(this);
        rvBiometria.setAdapter(adapter);

        btnCadastrar = (Button) findViewById(R.id.btnCadastrar);
        btnCadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cadastrar();
            }
        });

        btnTermoFichaEpi = (Button) findViewById(R.id.btnTermoFichaEpiBiometria);
        cbTermoFichaEpi = (CheckBox) findViewById(R.id.checkboxTermoFichaEpiBiometria);

        spDedo = (MaterialSpinner) findViewById(R.id.spDedo);
        spDedo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both listeners apply the same rule as the capture loop: a selected finger and at
                // least five readings.
                btnCadastrar.setEnabled(spDedo.getSelectedItem() != null && adapter.getItemCount() >= 5);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                btnCadastrar.setEnabled(adapter.getItemCount() >= 5 && spDedo.getSelectedItem() != null);
            }
        });

        String signatureType = getIntent().getStringExtra("signature_type");
        //habilitar botao de leitura do termo ficha EPI
        if (AssinaturaTipo.ASSINATURA_TERMO_FICHA_EPI.getFolder().equals(signatureType)) {
            cbTermoFichaEpi.setVisibility(View.VISIBLE);
            btnTermoFichaEpi.setVisibility(View.VISIBLE);
        } else {
            cbTermoFichaEpi.setVisibility(View.GONE);
            btnTermoFichaEpi.setVisibility(View.GONE);
        }


        if (ACTION_CADASTRAR_BIOMETRIA.equals(getIntent().getAction())) {
            btnCadastrar.setVisibility(View.VISIBLE);
            // The button starts disabled unless both conditions already hold.
            btnCadastrar.setEnabled(adapter.getItemCount() < 5 || spDedo.getSelectedItem() == null ? false : true);
            spDedo.setVisibility(View.VISIBLE);

            List<String> dedos = new ArrayList<>(Biometria.DEDOS);
            //remove do filtro os dedos ja cadastrados
            if (getIntent().getExtras().containsKey("dedos_biometria")) {
                // The extra is a comma-separated list of fingers. For example "a,b" becomes [a,
                // b], and both are removed from the choices.
                List<String> dedosCadastrados = Arrays.asList(getIntent().getStringExtra("dedos_biometria").split(","));
                dedos.removeAll(dedosCadastrados);
            }
            ArrayAdapter arrayAdapter = Funcoes.preencheArrayAdapterFiltro(this, dedos);
            spDedo.setAdapter(arrayAdapter);
        } else {
            btnCadastrar.setVisibility(View.GONE);
            spDedo.setVisibility(View.GONE);
        }


        //ler termo ficha epi
        btnTermoFichaEpi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BiometriaActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.termo_ficha_epi)
                        .setMessage(R.string.texto_termo_ficha_epi)
                        .setPositiveButton("Voltar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // Asks for permission on every attached USB device first, then opens device selection,
        // whose result drives the rest of setup.
        requestUsbPermission();

        launchGetReader();
    }

    //DigitalPersona
    protected void checkDevice() {

        try {
            // A trial open and close confirms the reader responds, and only then enables the
            // capabilities button. A failed open cancels any pending capture, and setup continues.
            leitor.Open(Reader.Priority.EXCLUSIVE);
            btnSobre.setEnabled(true);
            leitor.Close();
        } catch (UareUException e) {
            try {
                leitor.CancelCapture();
            } catch (UareUException e1) {
                Crashlytics.logException(e);
            }
        }

        launchIdentification();
        // launchIdentification prepares the image and processing mode, which iniciar's captures
        // then use.
        iniciar();
    }

    /**
     * Lists the reader's description and capabilities in a dialog titled with the product name.
     * Any exception, including when no reader is set, ends the method quietly and shows nothing.
     */
    protected void launchGetCapabilities() {

        try {
            Reader.Capabilities cap = leitor.GetCapabilities();
            Reader.Description des = leitor.GetDescription();

            String artigo_tipo_leitor = des.id.product_name;
            List<String> listArray = new ArrayList<>();

            listArray.add("Name: " + des.name);
            listArray.add("Serial Number: " + des.serial_number);
            listArray.add("Product Id: " + des.id.product_id);
            listArray.add("Vendor Id: " + des.id.vendor_id);
            listArray.add("Vendor Name: " + des.id.vendor_name);
            listArray.add("Modality: " + String.valueOf(des.modality).replace('_', ' '));
            listArray.add("Technology: " + String.valueOf(des.technology).replace('_', ' '));
            // Joins the three version parts with dots; firmware 1, 2 and 3 reads "v1.2.3".
            listArray.add("Firmware Version: v" + des.version.firmware_version.major + "." + des.version.firmware_version.minor + "." + des.version.firmware_version.maintenance);
            listArray.add("Hardware Version: v" + des.version.hardware_version.major + "." + des.version.hardware_version.minor + "." + des.version.hardware_version.maintenance);

            listArray.add("Can Capture: " + cap.can_capture);
            listArray.add("Can Extract Features: " + cap.can_extract_features);
            listArray.add("Can Identify: " + cap.can_identify);
            listArray.add("Can Match: " + cap.can_match);
            listArray.add("Can Stream: " + cap.can_stream);
            listArray.add("Has Calibration: " + cap.has_calibration);
            listArray.add("Has Fingerprint Storage: " + cap.has_fingerprint_storage);
            listArray.add("Has Power Management: " + cap.has_power_management);
            // Shows the indicator type as eight uppercase hex digits, so 5 becomes "0x00000005".
            listArray.add("Indicator Type: " + String.format("0x%08X", cap.indicator_type));
            listArray.add("PIV Compliant: " + cap.piv_compliant);

            for (int i = 0; i < cap.resolutions.length; i++) {
                // Numbers the resolutions from one; with two resolutions the first line reads
                // "Resolution (1 of 2): " followed by its value.
                listArray.add("Resolution (" + (i + 1) + " of " + cap.resolutions.length + "): " + String.valueOf(cap.resolutions[i]));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, listArray.toArray(new String[0]));

            LayoutInflater factory = LayoutInflater.from(this);

            View content_get_list = factory.inflate(R.layout.biometria_get_list_activity, null);
            ((ListView) content_get_list.findViewById(R.id.list)).setAdapter(adapter);

            new android.app.AlertDialog.Builder(this).setTitle(artigo_tipo_leitor).setView(content_get_list).setPositiveButton("Fechar", null).show();

        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the last captured bitmap, or the placeholder when there is none. Resets the image
     * processing mode that iniciar passes to each capture.
     */
    protected void launchIdentification() {

        if (null == (imagem = Globals.GetLastBitmap())) {
            imagem = BitmapFactory.decodeResource(getResources(), R.drawable.ic_undo);
        }

        imgDigital.setImageBitmap(imagem);
        imgDigital.invalidate();

        Globals.DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;
    }

    //DigitalPersona pra permitir USB
    private void requestUsbPermission() {
        // From API 23 the permission intent is immutable; older versions pass no flags.
        int FLAG_IMMUTABLE = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FLAG_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), FLAG_IMMUTABLE);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Requests permission for each attached USB device, not only fingerprint readers. The
        // answers use the same action the receiver listens for.
        for (UsbDevice dev : usbManager.getDeviceList().values()) {
            usbManager.requestPermission(dev, permissionIntent);
        }
    }

    /**
     * Checks in order that the worker exists, a finger is chosen and at least five readings were
     * taken; the first failing check shows its message and stops. It then builds a biometry with a
     * new id, the current time in milliseconds as its version and all readings, and registers it.
     * An error is logged and appended to the on-screen log.
     */
    public void cadastrar() {

        Trabalhador trabalhador = null;

        if (idTrabalhador != null) {
            trabalhador = new TrabalhadorService().localizar(idTrabalhador);
        }

        if (trabalhador == null) {
            Funcoes.mostrarMensagem(this, "Não foi possível localizar o trabalhador");
            return;
        }

        if (spDedo.getSelectedItem() == null) {
            Funcoes.mostrarMensagem(this, "Selecione um dedo para cadastrar");
            return;
        }

        if (adapter.getItemCount() < 5) {
            Funcoes.mostrarMensagem(this, "Quantidade de leituras insuficiente");
            return;
        }

        biometria = new Biometria();
        biometria.setId(UuidGenerator.getInstance().generate());
        biometria.setDedo(spDedo.getSelectedItem().toString());
        biometria.setTrabalhador(trabalhador);
        biometria.setVersao(System.currentTimeMillis());
        biometria.setLeiturasRegistro(adapter.getBiometrias());

        // Called from a click, so this already runs on the main thread and the Runnable runs at
        // once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BiometriaService service = new BiometriaService();
                    service.registrarBiometria(biometria, BiometriaActivity.this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    txtLog.append(e.getMessage());
                }
            }
        });
    }

    /**
     * Below Android 5.0 it returns false with an explanatory error. Otherwise it returns true when
     * any USB device is attached, not only a fingerprint reader, and clears error.
     */
    public static boolean leitorConectado(Activity biometriaActivity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            error = "Biometria não suportada para Android inferior a 5.0";
            return false;
        }

        UsbManager usbManager = (UsbManager) biometriaActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> list = usbManager.getDeviceList();

        if (list != null && list.size() > 0) {
            error = "";
            return true;
        }

        error = "Nenhum leitor foi encontrado";
        return false;
    }

    public static String getError() {
        return error;
    }

    /**
     * Also called directly from iniciar and from the capture thread. reset is set before the task
     * is cancelled, so the capture it interrupts is not treated as a failure. Such a call only
     * stops the loop and releases the reader; the screen stays until the system destroys it.
     */
    @Override
    protected void onDestroy() {
        // Set before the task is cancelled. The loop exits on its next check, and a capture
        // failure caused by the cancellation is ignored.
        reset = true;

        if (null != asyncTask) {
            asyncTask.cancel(true);
        }

        if (!manterLigado) {
            try {
                // The reader is closed even when its capture cannot be cancelled, and leitor is
                // set to null in every case.
                leitor.CancelCapture();
                leitor.Close();
            } catch (Exception e) {
                Log.w("UareUSampleJava", "Falha durante o desligamento do leitor");
            } finally {
                leitor = null;
            }
        }

        // The system marks the screen destroyed before calling onDestroy, so only the lifecycle
        // call gets past this point. Direct calls return here, without unregistering or calling
        // super.
        if (!isDestroyed()) {
            return;
        }

        if (receiverRegistrado) {
            getApplicationContext().unregisterReceiver(receiver);
        }

        // Turns performance collection back on, since onCreate turned it off for this screen.
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
        super.onDestroy();
    }

    private void logMensagem(String mensagem) {
        String hora = DF_HORA.format(new Date());
        // Each message becomes one line such as "14:05:09 Coloque o dedo no leitor", ending with
        // the platform line separator.
        txtLog.append(String.format("%s %s%n", hora, mensagem));
    }
}
