/*
 * Runs a countdown that stops playback when it ends. A START_TIMER intent gives the length in
 * milliseconds under the COUNTDOWN_TIMER extra. The countdown broadcasts the milliseconds left
 * each second under the same action and key. When it finishes, it starts MyService with STOP_PLAY
 * and broadcasts 0. An intent with the STOP_TIMER extra set to true cancels a running countdown.
 */
package radio.com.orbita.radio;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

public class TimerService extends Service {
    private static final String TAG = "MainFragment";
    public static final String COUNTDOWN_TIMER = "radio.com.orbita.radio.timer";
    public static final String COUNTDOWN_TIMER_TIME = "radio.com.orbita.radio.timerTime";
    public static final String STOP_TIMER = "radio.com.orbita.radio.stop_timer";

    long time = 0;
    /**
     * One intent is reused for every broadcast, with its COUNTDOWN_TIMER extra overwritten each
     * time.
     */
    Intent countDownIntent = new Intent(COUNTDOWN_TIMER);
    CountDownTimer timer;

    public void startTimer(long millisInFuture) {
        // A restart cancels the running countdown; the new one stops playback the same way.
        if(timer != null) {
            timer.cancel();
        }
        // startTimer(300000) broadcasts the remaining milliseconds, falling by about 1000 each
        // second, and then 0 from onFinish.
        timer = new CountDownTimer(millisInFuture,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownIntent.putExtra(COUNTDOWN_TIMER, millisUntilFinished);
                sendBroadcast(countDownIntent);
            }

            @Override
            public void onFinish() {
                Log.v(TAG,"TimerService/onFinish");

                // stop playback
                Intent stopPlayIntent = new Intent();
                // When the countdown finishes, playback is stopped through MyService.
                stopPlayIntent.setAction("STOP_PLAY");
                stopPlayIntent.setClass(getApplicationContext(), MyService.class);
                getApplicationContext().startService(stopPlayIntent);

                countDownIntent.putExtra(TimerService.COUNTDOWN_TIMER,0);
                sendBroadcast(countDownIntent);
            }
        }.start();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when START_STICKY brings the service back after its process was
        // killed.
        if(intent != null && intent.getAction() != null && intent.getAction().equals("START_TIMER")) {
            Log.v(TAG,"TimerService/onStartCommand: start timer");
            // A missing extra gives 0, and a countdown of 0 ms finishes at once and stops
            // playback.
            time = intent.getLongExtra(COUNTDOWN_TIMER,0);
            startTimer(time);
        } else if(intent != null && intent.getBooleanExtra(STOP_TIMER,false)) {
            Log.v(TAG,"TimerService/onStartCommand: stop timer");
            if(timer != null)
                timer.cancel();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
