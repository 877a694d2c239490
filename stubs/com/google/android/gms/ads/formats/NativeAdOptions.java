package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Native-ad options. */
public class NativeAdOptions {
    public static class Builder {
        public Builder setVideoOptions(VideoOptions videoOptions) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
