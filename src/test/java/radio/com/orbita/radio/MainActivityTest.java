package radio.com.orbita.radio;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void host() {
        // Each test gets a fresh host whose billing service owns nothing, so the ad-free state can
        // only come out false.
        Host.start(new PlayStoreBillingService());
    }

    @Test
    public void startsWithTheAdAndTheMainScreenOncePermissionsAreGranted() {
        MainActivity activity = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The 500 ms run comes before the preference read, because getAll().get gives null rather
        // than Boolean.FALSE when the flag was never written.
        Host.run(500);

        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertFalse(fragment.getArguments().getBoolean("radio.com.orbita.radio.ALARM"));
        // The default of true makes this fail when the argument is missing, so passing proves it
        // was stored as false.
        assertFalse(fragment.getArguments().getBoolean(MainActivity.AD_FREE, true));
        assertEquals(Boolean.FALSE, activity.getSharedPreferences("radio.com.orbita.radio.PREFERENCES", Context.MODE_PRIVATE)
                .getAll().get(MainActivity.AD_FREE));
        TextView ad = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ad.getText().toString());
    }

    @Test
    public void aCancelledPermissionDialogFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty arrays are what the platform delivers when the request dialog is cancelled, and
        // the activity finishes on them.
        activity.onRequestPermissionsResult(12300, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPermissionRefusedBeforeIsAskedForAgain() {
        // With the rationale flag set, setup must still ask again, using the same 12300 code the
        // cancel test sends back.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(12300, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
