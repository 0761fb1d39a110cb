package radio.com.orbita.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: does the host's part (the Play Store's billing service, a mounted card, a user who
 * allows the permissions), launches MainActivity and prints what its screen shows. It asserts
 * nothing; the plain test run leaves it out (mvn -B test -Dtest=StartApp runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE};

    /** Serves the Play Store stand-in to the billing bind intent and mounts external storage. */
    static void host(PlayStoreBillingService playStore) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayStoreBillingService"), playStore);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches MainActivity and answers its permission dialog as a user who allows. */
    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(12300, PERMISSIONS, granted);
        idle(300);
        return activity;
    }

    /** Lets the app's threads work for the given time, running the main looper meanwhile. */
    static void idle(long millis) {
        for (long waited = 0; waited <= millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void start() {
        host(new PlayStoreBillingService());
        MainActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idle(1000);
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        System.out.println("ad_free stored: " + activity.getSharedPreferences("radio.com.orbita.radio.PREFERENCES",
                Context.MODE_PRIVATE).getAll().get(MainActivity.AD_FREE));
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
