/*
 * Reacts only to broadcasts with the ALARM extra set to true, and opens MainActivity with the same
 * extra, so the launch is marked as an alarm start.
 */
package radio.com.orbita.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives AlarmService's wake-up broadcast and opens MainActivity, which plays again.
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MainFragment";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(AlarmService.ALARM, false)) {
            Log.v(TAG, "MyReceiver/alarm");
            Intent start = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs a new
            // task.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start.putExtra(AlarmService.ALARM, true);
            context.startActivity(start);
        }
    }
}
