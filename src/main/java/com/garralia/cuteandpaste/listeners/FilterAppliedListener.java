package com.garralia.cuteandpaste.listeners;

import android.graphics.Bitmap;

/** Receives the image drawn over by the magic-brush tool. */
public interface FilterAppliedListener {
    void onMagicBrushResult(Bitmap bitmap);
}
