package com.garralia.cuteandpaste.listeners;

import android.graphics.Bitmap;

/** Receives the image with the texture laid over it. */
public interface BitmapCallback2 {
    void onTextureResult(Bitmap bitmap);
}
