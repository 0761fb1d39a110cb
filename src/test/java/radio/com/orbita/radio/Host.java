package radio.com.orbita.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The part that Android and the device play, for the start and the tests: the Play Store's billing
 * service, a mounted card, the app's services created and handed the intents started for them,
 * and a user who allows the permissions.
 */
final class Host {
    static final String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE};
    private static final Map<String, Service> services = new HashMap<>();

    private Host() {
    }

    static void start(PlayStoreBillingService playStore) {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayStoreBillingService"), playStore);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
                service(MyService.class).onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The app's service of that class, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Launches MainActivity and answers its permission dialog as a user who allows. */
    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(12300, PERMISSIONS, granted);
        run(300);
        return activity;
    }

    /** Lets the app's threads work for the given time, running the main looper and the services meanwhile. */
    static void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() <= end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            deliver();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Hands each intent started for one of the app's services to that service. */
    private static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                try {
                    service(Class.forName(component.getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 0);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Destroys the services, which ends their players, timers and recordings. */
    static void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
