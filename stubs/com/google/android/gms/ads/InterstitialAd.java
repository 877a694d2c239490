package com.google.android.gms.ads;

import android.content.Context;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad unless a test sets testLoads. */
public class InterstitialAd {
    /** Set by a test to have loadAd load an ad; showing it uses it up, as in the SDK. */
    public static boolean testLoads;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = testLoads;
    }

    /** Never loaded unless a test says so: the callers go straight on without an ad. */
    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }

    public AdListener getAdListener() {
        return listener;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
