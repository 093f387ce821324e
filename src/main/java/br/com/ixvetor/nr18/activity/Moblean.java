/*
 * Holds the app's process-wide session state in static fields (logged user, clients, selected
 * project) and static helpers that read and write default shared preferences. onCreate stores the
 * instance first, so getContext returns the application context from then on and null before. The
 * selected project is persisted as an id under "projeto_selecionado" and cached as an object;
 * setProjetoSelecionado writes only the id, and getProjetoSelecionado compares the cache against
 * it and reloads from ObraDao when needed. logout clears the session, signs out of Firebase and
 * returns to AutenticacaoActivity in a fresh task.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.BuildConfig;
import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.MyFirebaseMessagingService;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;
import br.com.ixvetor.utils.receivers.Utm;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Strings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.UUID;

public class Moblean extends MultiDexApplication {
    /**
     * Chosen by getOnsafetyUrlByEnv from the stored API host.
     */
    private static final String LOCAL_URL = "http://localhost:8080";
    private static final String DEV_URL = "https://dev.inspecoes.example";
    private static final String PROD_URL = "https://app.inspecoes.example";
    public static String FILE_AUTHORITY = "br.com.ixvetor.nr18.fileprovider";
    public static String PACOTE_MOBLEAN;
    /**
     * Session fields below are static, so they live as long as the process and are reset by
     * clearUserData.
     */
    private static Usuario usuarioLogado;
    private static Cliente clienteLogado;
    private static Cliente clientePrincipal;
    /**
     * Cache for getProjetoSelecionado; it is trusted only while its id equals the stored one.
     */
    private static Obra projetoSelecionado;
    private static Moblean instance;
    private static AppEventsLogger facebookLogger;
    private Utm utm;

    private static void clearUserData() {
        usuarioLogado = null;
        clienteLogado = null;
        clientePrincipal = null;
        projetoSelecionado = null;
        // apply writes asynchronously, but the in-memory preferences reflect the removals at once.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .remove("token")
                .remove("token_timestamp")
                .remove("token_vencido")
                .remove("projeto_selecionado")
                .apply();
    }

    public static void configurarCrashlytics() {
        if (BuildConfig.enableCrashlytics) {
            if (usuarioLogado != null && usuarioLogado.getId() != null) {
                // The user's UUID string with hyphens removed becomes the crash-report user id.
                FirebaseCrashlytics.getInstance().setUserId(Funcoes.getStringUUID(usuarioLogado.getId()).replaceAll("-", ""));
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // A missing "host-conexao-segura" preference is reported as true.
                FirebaseCrashlytics.getInstance().setCustomKey("conexao_segura", sharedPreferences.getBoolean("host-conexao-segura", true));
                FirebaseCrashlytics.getInstance().setCustomKey("cliente", usuarioLogado.isClientePagante());
            }
        }
    }

    public static Context getContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    public static String getIdDispositivo() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String idDispositivo = sharedPreferences.getString("idDispositivo", "");
        // Generates once and persists "uuid-" plus the formatted UUID, so later calls return the
        // same value.
        if (idDispositivo == null || idDispositivo.isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new MyFirebaseMessagingService());
            UUID uuid = UuidGenerator.getInstance().generate();
            String stringUUID = Funcoes.getStringUUID(uuid);
            idDispositivo = "uuid-" + stringUUID;
            sharedPreferences.edit().putString("idDispositivo", idDispositivo).apply();
        } else if (idDispositivo.startsWith("uuid")) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new MyFirebaseMessagingService());
        }
        return idDispositivo;
    }

    public static String getNomeControleDesvios() {
        // The localized default stands when no user is logged in or the client parameter was never
        // stored.
        String nomeControleDesvio = getContext().getString(R.string.controle_de_desvios);

        if (Moblean.isUsuarioLogado()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            nomeControleDesvio = sharedPreferences.getString(Preferencias.getParametroClientePrincipal(ClienteParametro.NOME_CONTROLE_DESVIOS), nomeControleDesvio);
        }

        return nomeControleDesvio;
    }

    @NonNull
    public static String getOnsafetyUrlByEnv() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "localhost:8080" falls to LOCAL_URL; only an exact production host gives
        // PROD_URL, and any host containing "dev.", such as "dev.api.host", gives DEV_URL.
        String host_api = sharedPreferences.getString("host_api", "localhost:8080");
        if ("api.inspecoes.example".equals(host_api)) {
            return PROD_URL;
        } else if (host_api.contains("dev.")) {
            return DEV_URL;
        } else {
            return LOCAL_URL;
        }
    }

    @NonNull
    public static Obra getProjetoSelecionado() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        UUID idProjetoSelecionado = null;

        // With no stored key, idProjetoSelecionado stays null, and the method returns the cached
        // project or a new empty Obra.
        if (sharedPrefs.contains("projeto_selecionado")) {

            idProjetoSelecionado = Funcoes.getValorUUID(sharedPrefs.getString("projeto_selecionado", null));

            if (idProjetoSelecionado == null) {
                // When the stored value yields no UUID, the first listed project is cached and its
                // id taken, so the check below returns it without the user-link lookup.
                List<Obra> obras = new ObraDao().listar();

                if (obras.size() > 0) {
                    projetoSelecionado = obras.get(0);
                    idProjetoSelecionado = projetoSelecionado.getId();
                }
            }

            if (projetoSelecionado != null && projetoSelecionado.getId() != null && projetoSelecionado.getId().equals(idProjetoSelecionado)) {
                return projetoSelecionado;
            }

            // Only reload the project when the logged user is linked to it
            if (!Moblean.isUsuarioLogado()
                    || new UsuarioProjetoDao().localizarPorIdUsuarioIdObra(usuarioLogado.getId(), idProjetoSelecionado) == null) {
                idProjetoSelecionado = null;
            }
        }
        if (idProjetoSelecionado != null) {
            // Replaces the cache; if no row has this id, the result is null and the fallback below
            // creates an empty Obra.
            projetoSelecionado = new ObraDao().localizarPorId(idProjetoSelecionado);
        }
        // When the lookup was skipped, the previously cached project, even one whose id differs
        // from the stored one, is returned unchanged.
        if (projetoSelecionado == null) {
            projetoSelecionado = new Obra();
        }
        return projetoSelecionado;
    }

    public static void logout() {
        // Session data is cleared first, so nothing reads the old user while sign-out is pending;
        // both under the lock the token refresh stores with, so a refresh under way stores nothing.
        synchronized (AutenticacaoActivity.class) {
            clearUserData();
            FirebaseAuth.getInstance().signOut();
        }
        // The completion listener runs whether the sign-out task succeeds or fails, so the login
        // screen always opens.
        AuthUI.getInstance()
                .signOut(Moblean.getContext())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Intent intent = new Intent(Moblean.getContext(), AutenticacaoActivity.class);
                        // NEW_TASK is required to start an activity from the application context;
                        // CLEAR_TASK removes the existing activities so Back cannot return to
                        // them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Moblean.getContext().startActivity(intent);
                    }
                });
    }

    public static void setProjetoSelecionado(Obra projetoSelecionado) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // A null value removes the key, as SharedPreferences treats it, so getProjetoSelecionado
        // then skips its stored-id branch. The cache is left as is; the next read compares ids.
        sharedPrefs.edit()
                .putString("projeto_selecionado", projetoSelecionado == null ? null : Funcoes.getStringUUID(projetoSelecionado.getId()))
                .apply();
    }

    public void logCompletedRegistrationEvent(String method) {
        MyFirebaseAnalytics.logEventoFirebase("sign_up");
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method);
        // facebookLogger is created in onCreate, so this works only after the application has
        // started.
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so getContext is usable by anything that runs during startup.
        instance = this;
        super.onCreate();

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        try {
            // Updates the platform security provider through Play services; either failure is only
            // logged and startup continues.
            ProviderInstaller.installIfNeeded(instance.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            Crashlytics.logException(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Crashlytics.logException(e);
        }

        MyFirebaseAnalytics.initializeInstance(this);

        AppEventsLogger.activateApp(this);
        facebookLogger = AppEventsLogger.newLogger(this);

        PACOTE_MOBLEAN = getPackageName();
    }

    public static Cliente getClienteLogado() {
        return clienteLogado;
    }

    public static Cliente getClientePrincipal() {
        return clientePrincipal;
    }

    public static UUID getIdProjetoSelecionado() {
        return getProjetoSelecionado().getId();
    }

    public static Moblean getInstance() {
        return instance;
    }

    public static Usuario getUsuarioLogado() {
        return usuarioLogado;
    }

    public static boolean isUsuarioLogado() {
        // A user object with a null or empty login counts as logged out.
        return usuarioLogado != null && !Strings.isNullOrEmpty(usuarioLogado.getLogin());
    }

    public static boolean isUsuarioLogadoTesteExpirado() {
        // Requires setClientePrincipal to have been called; clearUserData sets clientePrincipal to
        // null.
        return clientePrincipal.isDiasTesteExpirado();
    }

    public static void reiniciarProjetoSelecionado() {
        // Dropping the cache makes the next getProjetoSelecionado resolve the project from
        // preferences and ObraDao again.
        projetoSelecionado = null;
    }

    public static void setClienteLogado(Cliente clienteLogado) {
        Moblean.clienteLogado = clienteLogado;
    }

    public static void setClientePrincipal(Cliente clientePrincipal) {
        Moblean.clientePrincipal = clientePrincipal;
    }

    public static void setUsuarioLogado(Usuario usuarioLogado) {
        Moblean.usuarioLogado = usuarioLogado;
    }

    public Utm getUtm() {
        return utm;
    }

    public void setUtm(Utm utm) {
        this.utm = utm;
    }
}
