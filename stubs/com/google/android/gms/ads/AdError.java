package com.google.android.gms.ads;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** An ad error. */
public class AdError {
}
