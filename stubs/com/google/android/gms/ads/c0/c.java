package com.google.android.gms.ads.c0;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Show callback of a rewarded video: a() closed, c(error) failed, d() opened, e(reward) earned. */
public abstract class c {
    public void a() {
    }

    public void c(com.google.android.gms.ads.a error) {
    }

    public void d() {
    }

    public abstract void e(a reward);
}
