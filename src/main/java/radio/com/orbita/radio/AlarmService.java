/*
 * Schedules and cancels one wakeup broadcast to MyReceiver in response to start commands. A
 * SET_ALARM intent carries a delay in milliseconds under the ALARM extra, which setAlarm turns
 * into an alarm on the elapsed-time clock. A CANCEL_ALARM intent removes any pending alarm. Both
 * paths build the broadcast PendingIntent with request code 0 and MyReceiver as its target. That
 * lets a cancel match an alarm set earlier, even from another instance, since intent extras are
 * ignored when pending intents are matched.
 */
package radio.com.orbita.radio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class AlarmService extends Service {

    /**
     * Delay in milliseconds from the last SET_ALARM, used for logging and passed to setAlarm.
     */
    long time;

    private AlarmManager alarmManager;

    private PendingIntent alarmIntent;

    /**
     * One key with two meanings: the long delay on incoming commands and a boolean true on the
     * broadcast sent to MyReceiver.
     */
    public static final String ALARM = "radio.com.orbita.radio.ALARM";

    public static final String CANCEL_ALARM = "radio.com.orbita.radio.CANCEL_ALARM";

    public static final String ALARM_TIME = "radio.com.orbita.radio.ALARM_TIME";

    public static final String SET_ALARM = "radio.com.orbita.radio.SET_ALARM";

    private static final String TAG = "MainFragment";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing; START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after a kill.
        if(intent!=null && intent.getAction().equals(SET_ALARM)) {
            time = intent.getLongExtra(ALARM, 0);
            // Zero, which is also the default when the extra is missing, sets nothing and leaves
            // any pending alarm in place.
            if(time!=0){
                Log.v(TAG, "AlarmService/time=" + time );
                setAlarm(time);
            } else {
                Log.v(TAG, "AlarmService/time=0");
            }
        }  else if(intent!=null && intent.getAction().equals(CANCEL_ALARM)) {
            Log.v(TAG, "AlarmSevice/CANCEL_ALARM");
            cancelAlarm();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    private void setAlarm(long time){
        // Cancelling first keeps at most one alarm pending, so a new SET_ALARM replaces the old
        // time.
        cancelAlarm();
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(getApplicationContext(), MyReceiver.class);
        alarm.putExtra(ALARM,true);
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);

        // The delay is relative: time=60000 fires one minute from now on a clock that counts sleep
        // and ignores wall-clock changes. From API 19 on, set() may be deferred, so setExact is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
           alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, alarmIntent);
        } else {
           alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, alarmIntent);
        }

    }

    private void cancelAlarm(){
        // A new instance, as after a process restart, finds the pending alarm by its intent; with
        // none pending, alarmIntent is null and cancel throws.
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), MyReceiver.class), PendingIntent.FLAG_NO_CREATE);
        try {
            alarmManager.cancel(alarmIntent);
        } catch (Exception e){

        }

    }
}
