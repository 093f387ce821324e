/*
 * Runs the settings screen: onCreate fills the connection, welcome, usage-data and image-quality
 * widgets from the default shared preferences, and salvar writes the same keys back and then
 * resets the BaseAPI Retrofit client. The backup flow runs from a confirmation dialog through
 * fazerBackup (with a storage-permission round trip through onRequestPermissionsResult) to
 * compactarArquivo, which zips the local database, and then to uploadBackup, which posts the zip
 * and deletes it once the call ends. Account deletion goes from the excluirConta dialog, which
 * picks a reauthentication method by sign-in provider, to AsyncTaskExcluirConta, which deletes the
 * account on the server and then wipes local data. contarRegistros shows record counts on the
 * reload labels, and each label's click disables it and starts the matching service refresh.
 * Status, progress, result and error callbacks from ApiInterface are all forwarded to
 * ApiResultDispatcher with this activity.
 */
package br.com.ixvetor.nr18.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.cliente.ClienteAPI;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi.Epi;
import br.com.ixvetor.nr18.epi.EpiDao;
import br.com.ixvetor.nr18.epi.EpiEmpregadorOcupacaoService;
import br.com.ixvetor.nr18.epi.EpiEmpregadorService;
import br.com.ixvetor.nr18.epi.EpiService;
import br.com.ixvetor.nr18.exame.ProcedimentoDiagnostico;
import br.com.ixvetor.nr18.exame.ProcedimentoDiagnosticoDao;
import br.com.ixvetor.nr18.exame.ProcedimentoDiagnosticoService;
import br.com.ixvetor.nr18.fator_risco.FatorRisco;
import br.com.ixvetor.nr18.fator_risco.FatorRiscoDao;
import br.com.ixvetor.nr18.fator_risco.FatorRiscoService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.TransferenciaContext;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoDao;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoService;
import br.com.ixvetor.nr18.norma.NormaService;
import br.com.ixvetor.nr18.terceiro.Terceiro;
import br.com.ixvetor.nr18.terceiro.TerceiroDao;
import br.com.ixvetor.nr18.terceiro.TerceiroService;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorDao;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.gms.tasks.Tasks;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.j256.ormlite.dao.DaoManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity de configurações do usuario.
 */
public class ConfiguracaoActivity extends BaseActivityCadastro implements View.OnClickListener, ApiInterface {

    /**
     * Default hosts and secure flag are the fallbacks when the preference is absent in onCreate,
     * and are what btnRestaurar puts back into the widgets.
     */
    public static final String DEFAULT_HOST_API = "api.backend.example";
    public static final int PORTA_API_DEV = 8081;
    public static final String DEFAULT_HOST_SOCKET = "socket.backend.example";
    public static final int PORTA_SOCKET = 143;
    public static final int PORTA_SOCKET_DEV = 18001;
    public static final boolean CONEXAO_SEGURA_PADRAO = true;

    /**
     * All three buttons route to onClick, which tells them apart by view id.
     */
    private Button btnBackup, btnExcluirConta, btnRestaurar;
    private LinearLayout llExclusaoConta, llRecarregar;
    /**
     * Each label shows a record count written by contarRegistros and starts a refresh when tapped;
     * disableButton then turns it off, so a second tap does not start another refresh while the
     * screen stays open.
     */
    private AppCompatTextView tvRecarregarChecklist, tvRecarregarOcupacao, tvRecarregarEpis, tvRecarregarFatoresRisco, tvRecarregarProcedimentos,
            tvRecarregarTerceiros, tvRecarregarTrabalhadores, tvRecarregarMedicos, tvRecarregarInstrutores;
    /**
     * Found at the end of onCreate and shown only while uploadBackup has a request in flight.
     */
    private ProgressBar progressBar;
    private EditText txtServidorApi, txtServidorSocket;
    private CheckBox ckConexaoSegura, ckExibirBoasVindas, ckPermitirColetarInformacoes;
    private RadioButton rbOriginal, rbQualidade, rbVelocidade;
    /**
     * Values stored under Preferencias.getQualidadeImagem(): onCreate maps them to rbOriginal,
     * rbQualidade and rbVelocidade, and any other stored value selects rbVelocidade.
     */
    public static final String QUALIDADE_ORIGINAL = "original";
    public static final String QUALIDADE_ALTA = "alta";
    public static final String QUALIDADE_BAIXA = "baixa";

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBackup) {
            // A backup needs a logged-in user because the zip is named after the user id; the
            // dialog's positive button is the only path into fazerBackup from this screen.
            if (Moblean.isUsuarioLogado()) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.send_backup_title)
                        .setMessage(R.string.send_backup_message)
                        .setPositiveButton(R.string.sim_e_enviar, (dialog, which) -> fazerBackup())
                        .setNegativeButton(R.string.nao_e_voltar, null).show();
            } else {
                showNotLoggedError();
            }
        } else if (v.getId() == R.id.btnExcluirConta) {
            excluirConta();
        } else if (v.getId() == R.id.btnRestaurar) {
            // Only the widgets change here; nothing is persisted until salvar runs.
            txtServidorApi.setText(DEFAULT_HOST_API);
            txtServidorSocket.setText(DEFAULT_HOST_SOCKET);
            ckConexaoSegura.setChecked(CONEXAO_SEGURA_PADRAO);
        } else if (v.getId() == R.id.tvRecarregarChecklist) {
            // The checklist label refreshes both checklists and norms, so both services are
            // started from one tap.
            disableButton(tvRecarregarChecklist);
            new ChecklistService().atualizar(this, true);
            new NormaService().atualizar(this, true);
        } else if (v.getId() == R.id.tvRecarregarOcupacao) {
            disableButton(tvRecarregarOcupacao);
            new OcupacaoProjetoService(this).atualizar(true);
        } else if (v.getId() == R.id.tvRecarregarEpis) {
            // Refreshing EPIs starts three services: the EPI list, the employer EPIs and the
            // employer-occupation EPIs.
            disableButton(tvRecarregarEpis);
            new EpiService(this).atualizar(this, true);
            new EpiEmpregadorService(this).atualizar(true);
            new EpiEmpregadorOcupacaoService(this).atualizar(true);
        } else if (v.getId() == R.id.tvRecarregarFatoresRisco) {
            disableButton(tvRecarregarFatoresRisco);
            new FatorRiscoService(this).atualizar(true);
        } else if (v.getId() == R.id.tvRecarregarProcedimentos) {
            disableButton(tvRecarregarProcedimentos);
            new ProcedimentoDiagnosticoService(this).atualizar(true);
        } else if (v.getId() == R.id.tvRecarregarTerceiros) {
            disableButton(tvRecarregarTerceiros);
            new TerceiroService(this).atualizar(true);
        } else if (v.getId() == R.id.tvRecarregarTrabalhadores) {
            disableButton(tvRecarregarTrabalhadores);
            // The type strings "trabalhador", "medico" and "instrutor" must match the ones
            // contarRegistros passes to TrabalhadorDao.contar, or the label counts and the
            // refreshed data describe different sets; only the worker refresh passes the extra
            // Boolean.TRUE.
            new TrabalhadorService().atualizar(this, true, "trabalhador", Boolean.TRUE);
        } else if (v.getId() == R.id.tvRecarregarMedicos) {
            disableButton(tvRecarregarMedicos);
            new TrabalhadorService().atualizar(this, true, "medico");
        } else if (v.getId() == R.id.tvRecarregarInstrutores) {
            disableButton(tvRecarregarInstrutores);
            new TrabalhadorService().atualizar(this, true, "instrutor");
        }
    }

    /**
     * The toast text is read through Moblean.getContext(); if that is null, requireNonNull throws
     * a NullPointerException instead of showing anything.
     */
    private void showNotLoggedError() {
        Context context = Moblean.getContext();
        Objects.requireNonNull(context);
        Toast.makeText(ConfiguracaoActivity.this, context.getText(R.string.send_backup_error_user_not_logged)
                , Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the deletion dialog; the actual deletion happens only in AsyncTaskExcluirConta,
     * started from the positive button.
     */
    private void excluirConta() {
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            Toast.makeText(getActivity(), "Não há usuário logado", Toast.LENGTH_LONG).show();
            return;
        }
        @SuppressLint("InflateParams") final View dialogView = LayoutInflater.from(ConfiguracaoActivity.this).inflate(R.layout.dialog_exclusao_conta, null);
        final TextView tvMensagem = dialogView.findViewById(R.id.tvMensagem);
        final TextInputLayout tilAutenticacao = dialogView.findViewById(R.id.tilAutenticacao);
        final TextInputEditText txtAutenticacao = dialogView.findViewById(R.id.txtAutenticacao);

        // The provider id is read from the app's logged-in user record, not from the FirebaseUser
        // checked above, and it drives both the dialog text and the credential built on confirm.
        final String provedor = Moblean.getUsuarioLogado().getProviderId();

        // With an active subscription the dialog only explains that the account cannot be deleted:
        // the input is hidden and the confirm listener returns at once.
        final boolean usuarioAtivo = Moblean.getClientePrincipal().getAssinaturaAtiva();
        if (usuarioAtivo) {
            tvMensagem.setText(R.string.mensagem_exclusao_conta_sem_acesso);
            tilAutenticacao.setVisibility(View.GONE);
            txtAutenticacao.setVisibility(View.GONE);
        } else {
            // "password" is the email/password provider id, so those users are asked for their
            // password and everyone else is asked to type the word "Excluir".
            String autenticacao = "password".equals(provedor) ? "sua senha" : "Excluir";
            tvMensagem.setText(getActivity().getResources().getString(R.string.mensagem_exclusao_conta_com_acesso, autenticacao));
            tilAutenticacao.setVisibility(View.VISIBLE);
            txtAutenticacao.setVisibility(View.VISIBLE);
        }

        // Email users get an email credential from their login and the typed password; Google
        // users must type exactly "Excluir" and get no credential, so the task skips
        // reauthentication; any other provider is refused before the task starts.
        DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
            if (usuarioAtivo) {
                return;
            }

            AuthCredential authCredential = null;
            switch (provedor) {
                case EmailAuthProvider.PROVIDER_ID:
                    authCredential = EmailAuthProvider
                            .getCredential(Moblean.getUsuarioLogado().getLogin(), txtAutenticacao.getText().toString());
                    break;
                case GoogleAuthProvider.PROVIDER_ID:
                    if (!"Excluir".equals(txtAutenticacao.getText().toString())) {
                        Toast.makeText(ConfiguracaoActivity.this, "Autenticação não condiz com a solicitada", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                default:
                    Toast.makeText(ConfiguracaoActivity.this, "Não foi possível verificar seu provedor", Toast.LENGTH_LONG).show();
                    return;
            }
            // One argument is always passed, and it may be null in the Google case.
            new AsyncTaskExcluirConta().execute(authCredential);

        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.label_exclusao_conta)
                .setView(dialogView)
                .setPositiveButton(R.string.confirmar_sair, onClickListener)
                .setNegativeButton(R.string.cancelar, null).show();
    }

    /**
     * Returns a message text rather than a flag: SUCESSO is the marker onPostExecute compares
     * against, and every other value is an error text shown to the user.
     */
    private class AsyncTaskExcluirConta extends AsyncTask<AuthCredential, Void, String> {

        private static final String SUCESSO = "Sucesso";
        private static final String ERRO_USUARIO_NAO_AUTENTICADO = "Usuário não autenticado";
        private static final String ERRO_USUARIO_SENHA_INCORRETA = "A senha digitada está incorreta";
        private static final String ERRO_USUARIO_NAO_ENCONTRADO = "Usuário não encontrado na base";

        @Override
        protected String doInBackground(AuthCredential... authCredentials) {
            // execute is called with a single credential, so index 0 is the only element read.
            AuthCredential authCredential = authCredentials[0];

            final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser == null) {
                return ERRO_USUARIO_NAO_AUTENTICADO;
            }

            // A null credential means the caller chose to skip reauthentication (the Google path).
            if (authCredential != null) {
                try {
                    // Tasks.await blocks this background thread until Firebase finishes
                    // reauthenticating, and rethrows its failure as an exception.
                    Tasks.await(firebaseUser.reauthenticateAndRetrieveData(authCredential));
                } catch (Exception e) {
                    // Errors are told apart by substring match on the message text, so the
                    // Firebase exception class name has to appear in that text; unmatched messages
                    // are passed through as they are.
                    if (Strings.isNullOrEmpty(e.getMessage())) {
                        return "Erro desconhecido";
                    } else if (e.getMessage().contains("FirebaseAuthInvalidCredentialsException")) {
                        return ERRO_USUARIO_SENHA_INCORRETA;
                    } else if (e.getMessage().contains("FirebaseAuthInvalidUserException")) {
                        return ERRO_USUARIO_NAO_ENCONTRADO;
                    } else {
                        return e.getMessage();
                    }
                }
            }

            // Order matters: the server-side account is deleted first, and only if that returns
            // normally are the local database and preferences removed, so a server failure leaves
            // local data intact.
            try {
                new UsuarioService().excluirConta(Moblean.getUsuarioLogado().getId(), firebaseUser.getUid());
                getContext().deleteDatabase(BaseHelper.getNOME_BANCO());
                // deleteSharedPreferences exists only from API 24; package name plus
                // "_preferences" is the default preferences file name, so below API 24 that file
                // is left in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Moblean.getContext() != null) {
                    //noinspection ConstantConditions
                    getContext().deleteSharedPreferences(Moblean.getContext().getPackageName() + "_preferences");
                }
            } catch (Exception e) {
                // onPostExecute needs a text, so an exception without a message is named by its class.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return SUCESSO;
        }

        @Override
        protected void onPostExecute(String resultado) {
            // On success the user is logged out; the toast runs in both cases, so the success text
            // or the error text is always shown.
            if (resultado.equals(SUCESSO)) {
                AutenticacaoActivity.deslogarESair("Conta excluída com sucesso");
            }

            Toast.makeText(ConfiguracaoActivity.this, resultado, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entered both from the confirmation dialog and again from onRequestPermissionsResult once the
     * permission is granted.
     */
    private void fazerBackup() {
        try {
            // The storage permission is checked and requested only below API 33; from 33 on the
            // code goes straight to writing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Funcoes.PERMISSOES_BACKUP_SISTEMA);
            } else {
                // Login is checked again here because this method can be reached from the
                // permission callback after the dialog has closed.
                if (!Moblean.isUsuarioLogado()) {
                    showNotLoggedError();
                    return;
                }

                // The result of mkdirs is ignored; canWrite below covers both a folder that could
                // not be created and one that is read-only.
                File pastaBackups = new File(Funcoes.criarDiretorio(), "backups");
                //noinspection ResultOfMethodCallIgnored
                pastaBackups.mkdirs();
                if (!pastaBackups.canWrite()) {
                    Funcoes.mostrarMensagem(this, "Sem permissão para salvar o backup");
                    return;
                }

                // The pattern gives 12 digits, from year to minute, so user id 42 yields "42.<12
                // digits>.zip"; two backups in the same minute get the same name, and the second
                // overwrites the first.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                String nomeBackup = String.format("%s.%s.zip",
                        Moblean.getUsuarioLogado().getId(),
                        dateFormat.format(new Date()));
                File bancoOriginal = getDatabasePath(BaseHelper.getNOME_BANCO());
                final File backup = new File(pastaBackups, nomeBackup);
                // Zipping runs before the upload starts, and an IOException thrown by it skips the
                // upload and reaches the toast below.
                compactarArquivo(bancoOriginal, backup);
                uploadBackup(backup);
            }
        } catch (IOException e) {
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compacta o arquivo informado.
     *
     * @param origem Arquivo de origem
     * @param destino Arquivo de destino
     * @throws IOException
     */
    private void compactarArquivo(@NonNull File origem, @NonNull File destino) throws IOException {
        // Writes a single zip entry named after the source file, copying it in 4096-byte chunks.
        byte[] data = new byte[4096];
        FileOutputStream fosDestino = null;
        ZipOutputStream zosDestino = null;
        FileInputStream fisOrigem = null;
        BufferedInputStream buffer = null;
        int quantidadeLida;

        try {
            fosDestino = new FileOutputStream(destino);
            zosDestino = new ZipOutputStream(new BufferedOutputStream(fosDestino));

            //criando arquivo
            fisOrigem = new FileInputStream(origem);
            buffer = new BufferedInputStream(fisOrigem, 4096);
            zosDestino.putNextEntry(new ZipEntry(origem.getName()));
            // read returns -1 only at end of file, and a short final read writes just
            // quantidadeLida bytes.
            while ((quantidadeLida = buffer.read(data, 0, 4096)) != -1) {
                zosDestino.write(data, 0, quantidadeLida);
            }
            buffer.close();
            // Closing the zip stream writes the zip's central directory and closes the buffered
            // and file streams beneath it.
            zosDestino.close();
        } catch (IOException e) {
            // On failure only the raw file streams are closed, and the error is rethrown as a new
            // IOException carrying just the message text.
            if (fisOrigem != null) {
                try {
                    fisOrigem.close();
                } catch (IOException ignored) {
                }
            }
            if (fosDestino != null) {
                try {
                    fosDestino.close();
                } catch (IOException ignored) {
                }
            }
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Sends the zip as multipart form field "backup" with the file name and the application/zip
     * type, and keeps the progress bar visible until a callback or the catch below hides it.
     */
    private void uploadBackup(File backup) {
        progressBar.setVisibility(View.VISIBLE);
        final MultipartBody.Part corpo = MultipartBody.Part.createFormData("backup",
                backup.getName(),
                RequestBody.create(MediaType.parse("application/zip"), backup));
        final ClienteAPI clienteAPI = BaseAPI.getClient().create(ClienteAPI.class);
        try {
            final Call<Void> enviarBackup = clienteAPI.enviarBackup(corpo);
            Callback<Void> callback = new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    if (response.isSuccessful()) {
                        Funcoes.mostrarMensagem(ConfiguracaoActivity.this, "Backup enviado");
                    } else {
                        BaseAPI.handleGenericResponse(ConfiguracaoActivity.this, response);
                    }
                    // After any server response, successful or not, the local zip is deleted, so
                    // the backups folder does not keep files that were already sent.
                    backup.delete();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    Funcoes.mostrarMensagem(ConfiguracaoActivity.this, "Erro ao enviar backup");
                    Crashlytics.logException(t);
                    backup.delete();
                    progressBar.setVisibility(View.GONE);
                }
            };
            // enqueue is asynchronous; Retrofit on Android runs these callbacks on the main
            // thread, which is why they touch views directly.
            enviarBackup.enqueue(callback);
        } catch (Exception ex) {
            Funcoes.mostrarMensagem(this, "Erro ao enviar backup");
            Crashlytics.logException(ex);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_configuracao;
        // contentView is assigned before super.onCreate so the base class sees the layout id; the
        // findViewById calls below depend on that layout being set.
        super.onCreate(savedInstanceState);
        btnBackup = findViewById(R.id.btnBackup);
        btnBackup.setOnClickListener(this);

        llExclusaoConta = findViewById(R.id.llExclusaoConta);
        btnExcluirConta = findViewById(R.id.btnExcluirConta);
        btnExcluirConta.setOnClickListener(this);
        // The account-deletion section is shown only to a logged-in user.
        llExclusaoConta.setVisibility(Moblean.isUsuarioLogado() ? View.VISIBLE : View.GONE);

        btnRestaurar = findViewById(R.id.btnRestaurar);
        btnRestaurar.setOnClickListener(this);

        llRecarregar = findViewById(R.id.llRecarregar);
        tvRecarregarChecklist = findViewById(R.id.tvRecarregarChecklist);
        tvRecarregarChecklist.setOnClickListener(this);
        tvRecarregarOcupacao = findViewById(R.id.tvRecarregarOcupacao);
        tvRecarregarOcupacao.setOnClickListener(this);
        tvRecarregarEpis = findViewById(R.id.tvRecarregarEpis);
        tvRecarregarEpis.setOnClickListener(this);
        tvRecarregarFatoresRisco = findViewById(R.id.tvRecarregarFatoresRisco);
        tvRecarregarFatoresRisco.setOnClickListener(this);
        tvRecarregarProcedimentos = findViewById(R.id.tvRecarregarProcedimentos);
        tvRecarregarProcedimentos.setOnClickListener(this);
        tvRecarregarTerceiros = findViewById(R.id.tvRecarregarTerceiros);
        tvRecarregarTerceiros.setOnClickListener(this);
        tvRecarregarTrabalhadores = findViewById(R.id.tvRecarregarTrabalhadores);
        tvRecarregarTrabalhadores.setOnClickListener(this);
        tvRecarregarMedicos = findViewById(R.id.tvRecarregarMedicos);
        tvRecarregarMedicos.setOnClickListener(this);
        tvRecarregarInstrutores = findViewById(R.id.tvRecarregarInstrutores);
        tvRecarregarInstrutores.setOnClickListener(this);
        // Must run after llRecarregar and every reload label are assigned above, since it writes
        // to all of them.
        contarRegistros();

        txtServidorApi = findViewById(R.id.txtServidorApi);
        txtServidorSocket = findViewById(R.id.txtServidorSocket);
        ckConexaoSegura = findViewById(R.id.ckConexaoSegura);
        ckExibirBoasVindas = findViewById(R.id.ckExibirBoasVindas);
        ckPermitirColetarInformacoes = findViewById(R.id.ckPermitirColetarInformacoes);

        rbOriginal = findViewById(R.id.rbOriginal);
        rbQualidade = findViewById(R.id.rbQualidade);
        rbVelocidade = findViewById(R.id.rbVelocidade);

        // These keys and defaults must match the ones salvar writes, or saved values will not show
        // up when the screen reopens.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        String servidor = prefs.getString("host_api", DEFAULT_HOST_API);
        String servidorSocket = prefs.getString("host_socket", DEFAULT_HOST_SOCKET);
        txtServidorApi.setText(servidor);
        txtServidorSocket.setText(servidorSocket);
        ckConexaoSegura.setChecked(prefs.getBoolean("host-conexao-segura", CONEXAO_SEGURA_PADRAO));
        ckExibirBoasVindas.setChecked(prefs.getBoolean("exibirBoasVindas", true));
        ckPermitirColetarInformacoes.setChecked(prefs.getBoolean("permitirColetarInformacoesUso", true));

        String qualidadeSalva = prefs.getString(Preferencias.getQualidadeImagem(), QUALIDADE_BAIXA);
        switch (qualidadeSalva) {
            case QUALIDADE_ORIGINAL:
                rbOriginal.setChecked(true);
                break;
            case QUALIDADE_ALTA:
                rbQualidade.setChecked(true);
                break;
            case QUALIDADE_BAIXA:
                rbVelocidade.setChecked(true);
                break;
            default:
                rbVelocidade.setChecked(true);
        }

        // Without a login or the image-quality permission, only the low-quality option stays
        // selectable and it is forced on, so salvar will store QUALIDADE_BAIXA.
        if (!Moblean.isUsuarioLogado()
                || !Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.CONFIGURACAO_QUALIDADE_IMAGEM)) {
            rbOriginal.setEnabled(false);
            rbQualidade.setEnabled(false);
            rbVelocidade.setChecked(true);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Hides the reload section for a logged-out user; otherwise fills each label's format string
     * with counts from the local database.
     */
    private void contarRegistros() {
        if (!Moblean.isUsuarioLogado()) {
            llRecarregar.setVisibility(View.GONE);
            return;
        }

        llRecarregar.setVisibility(View.VISIBLE);
        try {
            // Every later DAO is created on this DAO's connection source, so all counts read the
            // same database.
            EpiDao epiDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class);
            int totalEpis = epiDao.contar();
            int ativosEpis = epiDao.contarAtivos();
            tvRecarregarEpis.setText(getResources().getString(R.string.recarregar_epis_variavel, totalEpis, ativosEpis));

            long totalChecklists = new ChecklistService().contar();
            tvRecarregarChecklist.setText(getResources().getString(R.string.recarregar_checklists_variavel, totalChecklists));

            OcupacaoProjetoDao ocupacaoProjetoDao = DaoManager.createDao(epiDao.getConnectionSource(), OcupacaoProjeto.class);
            int totalOcupacoes = ocupacaoProjetoDao.contar();
            tvRecarregarOcupacao.setText(getResources().getString(R.string.recarregar_ocupacoes_variavel, totalOcupacoes));

            FatorRiscoDao fatorRiscoDao = DaoManager.createDao(epiDao.getConnectionSource(), FatorRisco.class);
            int totalFatoresRisco = fatorRiscoDao.contar();
            tvRecarregarFatoresRisco.setText(getResources().getString(R.string.recarregar_fatores_risco_variavel, totalFatoresRisco));

            ProcedimentoDiagnosticoDao procedimentoDiagnosticoDao = DaoManager.createDao(epiDao.getConnectionSource(), ProcedimentoDiagnostico.class);
            int totalProcedimentos = procedimentoDiagnosticoDao.contar();
            tvRecarregarProcedimentos.setText(getResources().getString(R.string.recarregar_procedimentos_variavel, totalProcedimentos));

            TerceiroDao terceiroDao = DaoManager.createDao(epiDao.getConnectionSource(), Terceiro.class);
            int totalTerceiros = terceiroDao.contar();
            tvRecarregarTerceiros.setText(getResources().getString(R.string.recarregar_terceiros_variavel, totalTerceiros));

            TrabalhadorDao trabalhadorDao = DaoManager.createDao(epiDao.getConnectionSource(), Trabalhador.class);
            int totalTrabalhadores = trabalhadorDao.contar("trabalhador");
            tvRecarregarTrabalhadores.setText(getResources().getString(R.string.recarregar_trabalhadores_variavel, totalTrabalhadores));

            int totalMedicos = trabalhadorDao.contar("medico");
            tvRecarregarMedicos.setText(getResources().getString(R.string.recarregar_medicos_variavel, totalMedicos));

            int totalInstrutores = trabalhadorDao.contar("instrutor");
            tvRecarregarInstrutores.setText(getResources().getString(R.string.recarregar_instrutores_variavel, totalInstrutores));
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Handles only the backup request code and passes every other code to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Funcoes.PERMISSOES_BACKUP_SISTEMA) {
            boolean todasPermitidas = true;
            // An empty result array leaves todasPermitidas true; fazerBackup then checks the
            // permission again itself before writing anything.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    todasPermitidas = false;
                    break;
                }
            }

            if (todasPermitidas) {
                fazerBackup();
            } else {
                Toast.makeText(this, R.string.mensagem_permissao_necessaria_backup_sistema, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Status, results, errors and progress reported through ApiInterface are all handed to
     * ApiResultDispatcher along with this activity.
     */
    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String mensagem) {
        ApiResultDispatcher.dispatchStatus(this, tipoOperacao, statusOperacao, mensagem);
    }

    @Override
    public void onResult(final String resultado) {
        ApiResultDispatcher.logResponseBody(this, resultado);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onError(final Throwable error, @Nullable final Response response) {
        ApiResultDispatcher.handleResponseOrError(this, error, response);
    }

    @Override
    public void onProgress(int total, String texto) {
        ApiResultDispatcher.handleProgress(this, total, texto);
    }

    /**
     * Also the context AsyncTaskExcluirConta uses to delete the database and preferences file.
     */
    @Override
    public Context getContext() {
        return TransferenciaContext.asContext(this);
    }

    /**
     * Saves only when both hosts are non-empty; otherwise it shows a toast and the screen stays
     * open.
     */
    @Override
    protected void salvar() {
        String host = txtServidorApi.getText().toString();
        String hostSocket = txtServidorSocket.getText().toString();

        if (!host.isEmpty() && !hostSocket.isEmpty()) {
            PreferenceManager
                    .getDefaultSharedPreferences(Moblean.getContext())
                    .edit()
                    .putString("host_api", txtServidorApi.getText().toString())
                    .putString("host_socket", txtServidorSocket.getText().toString())
                    .putBoolean("host-conexao-segura", ckConexaoSegura.isChecked())
                    .putBoolean("exibirBoasVindas", ckExibirBoasVindas.isChecked())
                    .putBoolean("permitirColetarInformacoesUso", ckPermitirColetarInformacoes.isChecked())
                    .putString(Preferencias.getQualidadeImagem(),
                            rbOriginal.isChecked() ? QUALIDADE_ORIGINAL : (rbQualidade.isChecked() ? QUALIDADE_ALTA : QUALIDADE_BAIXA))
                    .apply();
            // The Retrofit client is reset only after the new hosts are stored in preferences,
            // then the screen closes.
            BaseAPI.resetRetrofit();
            onBackPressed();
        } else {
            Toast.makeText(getApplicationContext(), "Preencha o servidor de conexão!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Desabilita o botão informado e remove o texto de recarga do label.
     *
     * @param tv Botao a ser desabilitado
     */
    private void disableButton(final AppCompatTextView tv) {
        // Removes every occurrence of the reload marker string from the label and drops its icons,
        // leaving only the count text; a label without the marker keeps its text unchanged.
        tv.setEnabled(false);
        tv.setCompoundDrawables(null, null, null, null);
        String texto = tv.getText().toString();
        texto = texto.replace(getString(R.string.recarregar_replacement), "");
        tv.setText(texto);
    }
}
