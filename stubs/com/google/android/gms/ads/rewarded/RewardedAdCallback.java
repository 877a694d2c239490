package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Show callback of a rewarded video. */
public abstract class RewardedAdCallback {
    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(AdError error) {
    }

    public void onRewardedAdOpened() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);
}
