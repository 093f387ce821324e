package br.com.ixvetor.nr18.activity;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shim, picked by Robolectric by its name for the manifest's Moblean. Each test starts the app
 * as a new process would, which Robolectric does not do by itself: the singletons left by earlier
 * tests in the same JVM are cleared, and the manifest's content providers (Firebase, Facebook,
 * WorkManager, FileProvider) are created before Application.onCreate, as Android does. The app runs in its
 * default process, named after the package, where WorkManager runs work; the previous test's WorkManager is
 * stopped (its pending tasks dropped) so that its late results do not reach this test. Retrofit
 * picks its platform once from java.vm.name: on a device that is Dalvik, and calls answer on the
 * main thread.
 */
public class TestMoblean extends Moblean {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(BaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseAPI.class, "retrofit", null);
        ReflectionHelpers.setStaticField(BaseAPI.class, "usuario", null);
        ReflectionHelpers.setStaticField(AutenticacaoActivity.class, "auth", null);
        Moblean.setUsuarioLogado(null);
        Moblean.setClienteLogado(null);
        Moblean.setClientePrincipal(null);
        Moblean.reiniciarProjetoSelecionado();
        FirebaseApp.clearInstancesForTest();
        WorkManagerImpl anterior = WorkManagerImpl.getInstance();
        if (anterior != null) {
            for (Executor executor : new Executor[] {anterior.getConfiguration().getExecutor(), anterior.getConfiguration().getTaskExecutor()}) {
                ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
                ((ThreadPoolExecutor) executor).shutdownNow();
            }
        }
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        getApplicationInfo().processName = getPackageName();
        ShadowApplication.setProcessName(getPackageName());
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ReflectionHelpers.setStaticField(AvaliarAppUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(AvaliarAppUtil.class, "firstSeenTime", 0L);

        String maquina = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            ReflectionHelpers.callStaticMethod(Class.forName("retrofit2.Platform"), "get");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", maquina);
        }
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
