package com.google.android.gms.ads.c0;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/**
 * A rewarded video. It never has a video, unless a test's own call sets grantRewardForTest: then
 * it counts as loaded and showing it opens, grants the reward and closes at once.
 */
public class b {
    public static boolean grantRewardForTest;

    public b(Context context, String adUnitId) {
    }

    public boolean a() {
        return grantRewardForTest;
    }

    public void b(AdRequest request, d_2 loadCallback) {
    }

    public void c(Activity activity, c callback) {
        if (!grantRewardForTest) {
            return;
        }
        callback.d();
        callback.e(new a());
        callback.a();
    }
}
