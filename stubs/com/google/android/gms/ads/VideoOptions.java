package com.google.android.gms.ads;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
/** Video options of a native ad. */
public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
