package com.google.android.gms.ads;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
