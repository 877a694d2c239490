package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
