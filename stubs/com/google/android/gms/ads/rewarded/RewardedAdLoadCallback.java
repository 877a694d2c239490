package com.google.android.gms.ads.rewarded;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Load callback of a rewarded video; onRewardedAdLoaded is called when one has loaded, which never happens. */
public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }
}
