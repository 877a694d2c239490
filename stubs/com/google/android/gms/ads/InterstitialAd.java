package com.google.android.gms.ads;

import android.content.Context;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /** Never loaded: the callers go straight on without an ad. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
