/*
 * Turns phone call events from PhonecallReceiver into playback commands for MyService. Ringing,
 * answering or dialing out pauses playback, and an ended or missed call resumes it. Each command
 * is a start-service intent with a plain action string, so MyService must handle "PAUSE_PLAY" and
 * "RESUME_PLAY".
 */
package radio.com.orbita.radio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {
    /**
     * Set only by the one-argument constructor; the handlers use their ctx argument instead, so
     * this may stay null.
     */
    Context context;

    public CallReceiver(Context _context){
        context = _context;
    }

    /**
     * No-argument form for when the system creates the receiver itself.
     */
    public CallReceiver(){

    }

    public void pause (Context ctx){
        Log.v("MainFragment", "CallReceiver: pause");
        // The explicit class makes the intent reach MyService whatever its action string.
        Intent service = new Intent();
        service.setAction("PAUSE_PLAY");
        service.setClass(ctx, MyService.class);
        ctx.startService(service);
    }

    public void resume (Context ctx){
        Log.v("MainFragment", "CallReceiver: resume");
        Intent service = new Intent();
        service.setAction("RESUME_PLAY");
        service.setClass(ctx, MyService.class);
        ctx.startService(service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    protected void onIncomingCallReceived(Context ctx, Date start) {
        pause(ctx);
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, Date start) {
        pause(ctx);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, Date start, Date end) {
        resume(ctx);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, Date start) {
        pause(ctx);
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, Date start, Date end) {
        resume(ctx);
    }

    @Override
    protected void onMissedCall(Context ctx, Date start) {
        resume(ctx);
    }

    @Override
    public void onCallStateChanged(Context context, int state) {
        super.onCallStateChanged(context, state);
    }

}
