package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/* Stand-in for the image-cropper library: the result of a crop. */
public class CropImageView {
    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped picture's file Uri. */
        public Uri getUri() {
            return uri;
        }
    }
}
