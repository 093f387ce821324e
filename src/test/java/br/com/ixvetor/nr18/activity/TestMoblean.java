package br.com.ixvetor.nr18.activity;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Host shim: Robolectric, which picks this class by its name for the manifest's Moblean, does not
 * create the manifest's content providers before Application.onCreate as Android does (Firebase
 * and Facebook initialise there). This creates them first, then starts the app as it is.
 */
public class TestMoblean extends Moblean {

    @Override
    public void onCreate() {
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
