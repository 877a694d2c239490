package com.garralia.cuteandpaste.listeners;

import android.graphics.Bitmap;

/** Receives the image drawn over by the doodle (neon brush) tool. */
public interface ImageUpdateListener {
    void onFilterResult(Bitmap bitmap);
}
