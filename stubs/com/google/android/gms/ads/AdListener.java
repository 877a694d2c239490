package com.google.android.gms.ads;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
