package com.garralia.cuteandpaste.pbeactivities;

import android.graphics.Bitmap;

import io.reactivex.rxjava3.functions.Function;

/** The map step of PBEFolderActivity's share-cache save: writes the bitmap and passes the flag on. */
public class SaveBitmapFunction implements Function<Boolean, Boolean> {
    private final PBEFolderActivity activity;
    private final Bitmap bitmap;

    public SaveBitmapFunction(PBEFolderActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public Boolean apply(Boolean bool) {
        return activity.saveShareImage(bitmap, bool);
    }
}
