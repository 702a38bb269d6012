/*
 * Stand-in for the ad service's listener (com.google.android.gms.ads.AdListener), which is not
 * served: the stand-in ads never call it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
