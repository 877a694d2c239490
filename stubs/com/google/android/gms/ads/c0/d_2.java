package com.google.android.gms.ads.c0;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Load callback of a rewarded video; c() is called when one has loaded, which never happens. */
public abstract class d_2 {
    public void c() {
    }
}
