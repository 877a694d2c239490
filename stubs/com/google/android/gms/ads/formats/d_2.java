package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.u;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Native-ad options. */
public class d_2 {
    public static class a {
        public a f(u videoOptions) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
