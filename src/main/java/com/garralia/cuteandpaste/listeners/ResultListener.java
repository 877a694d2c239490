package com.garralia.cuteandpaste.listeners;

import android.graphics.Bitmap;

/** Receives the image composed by the focus (blur) tool. */
public interface ResultListener {
    void onFocusResult(Bitmap bitmap);
}
