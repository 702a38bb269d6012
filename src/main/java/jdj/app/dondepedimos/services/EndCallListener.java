package jdj.app.dondepedimos.services;

import android.telephony.PhoneStateListener;

public class EndCallListener extends PhoneStateListener {


    public EndCallListener() {
        super();
    }

}
