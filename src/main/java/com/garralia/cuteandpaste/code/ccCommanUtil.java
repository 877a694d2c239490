package com.garralia.cuteandpaste.code;

import android.graphics.Bitmap;

/** Bitmaps shared between the screens of the older home screen's flow; ccMActivity clears them on resume. */
public class ccCommanUtil {
	public static Bitmap img_cut;
	public static Bitmap background;
	public static Bitmap bitErase;
	public static Bitmap bitmap;
}
