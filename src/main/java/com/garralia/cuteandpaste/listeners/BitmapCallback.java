package com.garralia.cuteandpaste.listeners;

import android.graphics.Bitmap;

/** Receives the image styled by the art (cartoon) tool. */
public interface BitmapCallback {
    void onToonResult(Bitmap bitmap);
}
