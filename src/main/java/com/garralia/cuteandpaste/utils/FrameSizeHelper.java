package com.garralia.cuteandpaste.utils;

import android.content.Context;

/**
 * Sizes of the editor frame: the size the image is previewed at and the size of the frame it
 * fills. Stickers and texts take their first size from it.
 */
public class FrameSizeHelper {

    private final int[] previewSize;
    private final int[] frameSize;
    private final float density;

    private FrameSizeHelper(Context context, int[] previewSize, int[] frameSize) {
        this.previewSize = previewSize;
        this.frameSize = frameSize;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public static FrameSizeHelper create(Context context, int[] previewSize, int[] frameSize) {
        return new FrameSizeHelper(context, previewSize, frameSize);
    }

    /** A third of the smaller side of the preview, or 120dp while the frame has no size yet. */
    public int getItemSize() {
        int side = Math.min(previewSize[0], previewSize[1]);
        if (side <= 0 || frameSize[0] <= 0 || frameSize[1] <= 0)
            return Math.round(120 * density);
        return side / 3;
    }
}
