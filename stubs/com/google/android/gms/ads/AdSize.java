package com.google.android.gms.ads;

/* Stand-in for the mobile-ads SDK, which can not be had here: it never loads or shows an ad. */
public class AdSize {
    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
