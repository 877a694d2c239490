package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/**
 * A rewarded video. It never has a video, unless a test's own call sets grantRewardForTest: then
 * it counts as loaded and showing it opens, grants the reward and closes at once.
 */
public class RewardedAd {
    public static boolean grantRewardForTest;

    public RewardedAd(Context context, String adUnitId) {
    }

    public boolean isLoaded() {
        return grantRewardForTest;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback loadCallback) {
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!grantRewardForTest) {
            return;
        }
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem());
        callback.onRewardedAdClosed();
    }
}
