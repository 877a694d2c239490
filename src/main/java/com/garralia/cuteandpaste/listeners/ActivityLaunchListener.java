package com.garralia.cuteandpaste.listeners;

import android.graphics.Bitmap;

/** Receives a sticker bitmap picked in the sticker picker. */
public interface ActivityLaunchListener {
    void onBitmapAdded(Bitmap bitmap);
}
