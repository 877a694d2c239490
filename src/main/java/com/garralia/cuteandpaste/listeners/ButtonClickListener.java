package com.garralia.cuteandpaste.listeners;

import android.graphics.Bitmap;

/** Receives the position of a tapped tool button. */
public interface ButtonClickListener {
    void onItemSelected(int item);
}
