package com.google.android.gms.ads.d_2;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.d_2;
import com.google.android.gms.ads.formats.k_2;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Builds a native-ad loader; the loader never delivers an ad. */
public class a {
    public interface OnLoadedListener {
        void onLoaded(k_2 ad);
    }

    public static class Loader {
        public void a(AdRequest request) {
        }
    }

    public a(Context context, String adUnitId) {
    }

    public a e(OnLoadedListener listener) {
        return this;
    }

    public a g(d_2 options) {
        return this;
    }

    public Loader a() {
        return new Loader();
    }
}
