package com.google.android.gms.ads;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Video options of a native ad. */
public class u {
    public static class a {
        public a b(boolean startMuted) {
            return this;
        }

        public u a() {
            return new u();
        }
    }
}
