package com.google.android.gms.ads.formats;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** A native ad; none is ever loaded. */
public class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
