// Plain stand-in for Google Mobile Ads (an ad service, not rebuilt): no ad ever calls it.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }
}
