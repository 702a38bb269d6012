/*
 * Watches the phone's call state and sends a local "phone-call-ended" broadcast when a call that
 * went off-hook returns to idle. enLlamada records that an off-hook state was seen, so an idle
 * report without one sends nothing. For example, a call that only rang and was never answered
 * sends no broadcast.
 */
package jdj.app.dondepedimos.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class EndCallListener extends PhoneStateListener {
    private final Context context;
    private boolean enLlamada = false;

    public EndCallListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            enLlamada = true;
        } else if (state == TelephonyManager.CALL_STATE_IDLE && enLlamada) {
            enLlamada = false;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("phone-call-ended"));
        }
    }
}
