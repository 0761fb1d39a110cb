/*
 * Sends phone-state and outgoing-call broadcasts to the receivers the manifest declares, and
 * checks that each one leads to an action started on MyService. The expected actions are
 * PAUSE_PLAY when a call rings or starts and RESUME_PLAY when the phone goes idle again.
 */
package radio.com.orbita.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the broadcast to the receivers that the manifest declares; the action sent to MyService. */
    private String receive(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // The broadcast is handled on the main looper, so the looper is run before looking for the
        // started service.
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        // Fails unless the broadcast started MyService in particular.
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        return service.getAction();
    }

    private String phoneState(String state) {
        return receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void callsPauseAndResumePlayback() {
        // A call that rings and ends unanswered pauses and then resumes.
        assertEquals("PAUSE_PLAY", phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals("RESUME_PLAY", phoneState(TelephonyManager.EXTRA_STATE_IDLE));

        // An answered call pauses again on off-hook and resumes when it ends. It starts from the
        // idle the previous step left.
        assertEquals("PAUSE_PLAY", phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals("PAUSE_PLAY", phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals("RESUME_PLAY", phoneState(TelephonyManager.EXTRA_STATE_IDLE));

        // An outgoing call pauses from its own broadcast, before any phone-state change.
        assertEquals("PAUSE_PLAY", receive(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)));
        assertEquals("RESUME_PLAY", phoneState(TelephonyManager.EXTRA_STATE_IDLE));
    }
}
