package com.zentavan.callrecordercore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Hands the system's phone-state and outgoing-call broadcasts to the recording service as service
 * intents, so they also reach a service that is not running yet.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
    /**
     * Last state handed to the service: 0 idle, 1 ringing, 2 off-hook. A repeated state is not
     * passed on again.
     */
    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    // Number of the ringing call, for an off-hook broadcast that carries none
    private static String lastNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, AppSettings.getServiceClass(context));
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            serviceIntent.setAction("zentavan.callrecorder.custom.intent.OUTGOING_NUMBER");
            serviceIntent.putExtra("phoneNumber", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        } else {
            String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            if (number != null) {
                lastNumber = number;
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                lastNumber = null;
            }
            if (state == lastState) {
                return;
            }
            serviceIntent.setAction("zentavan.callrecorder.custom.intent.CALL_NUMBER");
            serviceIntent.putExtra("state", state);
            serviceIntent.putExtra("phoneNumber", lastNumber);
            // Off-hook straight from idle is an outgoing call (1), after ringing an incoming one (0).
            serviceIntent.putExtra("callDirection", lastState == TelephonyManager.CALL_STATE_IDLE ? 1 : 0);
            lastState = state;
        }
        context.startService(serviceIntent);
    }
}
