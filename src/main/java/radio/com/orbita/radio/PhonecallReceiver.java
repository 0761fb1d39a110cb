/*
 * Turns the system's phone-state and outgoing-call broadcasts into six call events for subclasses.
 * onReceive maps each broadcast to one call state, and onCallStateChanged compares it with the
 * previous state to pick the event. Because a new receiver handles each broadcast, the previous
 * state, the start time and the call direction live in static fields shared by every instance.
 */
package radio.com.orbita.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone-state broadcasts into call events. The receiver is created anew for every
 * broadcast, so the last state is kept in static fields.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starts as idle, so the first ringing or off-hook broadcast counts as a change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outgoing-call broadcast counts as off-hook at once, so the later off-hook
        // phone-state broadcast repeats the state and is dropped.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            onCallStateChanged(context, TelephonyManager.CALL_STATE_OFFHOOK);
            return;
        }
        // A broadcast with a missing or unknown state changes nothing.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            onCallStateChanged(context, TelephonyManager.CALL_STATE_RINGING);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            onCallStateChanged(context, TelephonyManager.CALL_STATE_OFFHOOK);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            onCallStateChanged(context, TelephonyManager.CALL_STATE_IDLE);
        }
    }

    /**
     * Ringing starts an incoming call; off-hook after ringing answers it, off-hook from idle starts
     * an outgoing call; idle ends the call, or marks it missed when it only rang.
     */
    public void onCallStateChanged(Context context, int state) {
        // A repeated state causes no event, so one call yields each of its events only once.
        if (state == lastState) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                onIncomingCallReceived(context, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook right after ringing answers the incoming call and keeps its start time.
                // Off-hook from idle begins an outgoing call with a new start time.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onIncomingCallAnswered(context, callStartTime);
                } else {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle straight after ringing means the call was never answered. Otherwise
                // isIncoming picks between the incoming and outgoing end event.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, callStartTime, new Date());
                }
                break;
        }
        // Stored only after the callbacks run, since they compare against the state before this
        // one.
        lastState = state;
    }

    protected abstract void onIncomingCallReceived(Context ctx, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, Date start);
}
