package com.google.android.gms.ads.rewarded;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** The reward a rewarded video grants. */
public class RewardItem {
}
