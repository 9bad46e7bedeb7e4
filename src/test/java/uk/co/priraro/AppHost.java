package uk.co.priraro;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import uk.co.priraro.service.APIService;

/**
 * Starts the manifest's Application as a device would. On a device, the APIService that
 * SubscriberManager binds in onCreate answers with its own binder; Robolectric answers null unless
 * the binder is registered before the bind. So the service is made first, its binder registered,
 * then the application created (test classes using this are marked
 * {@code @LazyApplication(LazyApplication.LazyLoad.ON)}), then the service attached. A device also
 * creates every content provider of the manifest at start; Robolectric only on first use, so each
 * one is asked for here.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application start() throws Exception {
        APIService api = new APIService();
        ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        java.lang.reflect.Method register = ShadowInstrumentation.class.getDeclaredMethod(
                "setComponentNameAndServiceForBindService", ComponentName.class, IBinder.class);
        register.setAccessible(true);
        register.invoke(instrumentation, new ComponentName("uk.co.priraro", APIService.class.getName()), api.onBind(null));
        Application application = RuntimeEnvironment.getApplication();
        ServiceController.of(api, null).create();
        for (ProviderInfo provider : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            application.getContentResolver().acquireContentProviderClient(provider.authority).close();
        return application;
    }
}
