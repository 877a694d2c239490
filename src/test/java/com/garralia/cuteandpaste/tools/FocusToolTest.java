/*
 * Tests drive the focus-blur screen, PBEBlurActivity, opened over the final editor. Before each
 * test a 200x200 image of alternating black and white one-pixel columns is written, both
 * AppConstants path fields point at it, and PBEFinalActivity is opened. Because neighbouring
 * columns differ, any blur gives a pixel that is neither pure black nor pure white, so sharp tells
 * blurred pixels from untouched ones exactly. The tests set the strength with the seek bar, move
 * the focus with a tap mapped through the image matrix, and check done, back and an unreadable
 * file.
 */
package com.garralia.cuteandpaste.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.editor.EditorView;
import com.garralia.cuteandpaste.pbeactivities.PBEBlurActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFinalActivity;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusToolTest {

    private PBEFinalActivity editor;

    /** A 200x200 image of 1-pixel black and white stripes: any blur turns it grey. */
    @Before
    public void openEditor() throws Exception {
        // server_url has no trailing slash, which the shared Retrofit set-up in AppUtils rejects.
        AppUtils.serverUrl = "http://127.0.0.1/";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Bitmap stripes = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Even columns are black and odd ones white, so each pixel's left and right neighbours
        // have the opposite colour.
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                stripes.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
        File file = new File(app.getFilesDir(), "stripes.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both fields are set; the unreadable-image test overrides only imagePath, which the blur
        // screen is shown to read.
        AppConstants.IMAGE_PATH = AppConstants.imagePath = file.getPath();
        editor = Robolectric.buildActivity(PBEFinalActivity.class).setup().get();
    }

    private static boolean sharp(int px) {
        // Exact equality works because PNG is lossless: only pixels the blur touched change value.
        return px == Color.BLACK || px == Color.WHITE;
    }

    private static void touch(ImageView view, float imageX, float imageY) {
        // The point is given in image pixels and mapped to view coordinates, since the view scales
        // the image.
        float[] p = {imageX, imageY};
        view.getImageMatrix().mapPoints(p);
        // Down and up at the same place and time make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    @Test
    public void touchedAreaStaysSharpAndDoneShowsResultInEditor() throws Exception {
        PBEBlurActivity focus = Robolectric.buildActivity(PBEBlurActivity.class).setup().get();
        ImageView image = focus.findViewById(R.id.blur_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Strength 0 leaves the whole picture sharp; a strong blur greys all but the focus circle.
        SeekBar strength = focus.findViewById(R.id.blur_strength);
        // Strength 0 must leave the corner pixel (20, 180) pure.
        strength.setProgress(0);
        assertTrue(sharp(shown.getPixel(20, 180)));
        // At strength 20 that corner is greyed while the centre (100, 100) stays sharp, so the
        // focus starts at the image centre.
        strength.setProgress(20);
        assertFalse(sharp(shown.getPixel(20, 180)));
        assertTrue(sharp(shown.getPixel(100, 100)));

        // After a tap at (150, 40) the 20 pixels from x 140 to 159 on that row stay pure, while
        // (100, 130), far from the tap, is blurred.
        touch(image, 150, 40);
        for (int x = 140; x < 160; x++)
            assertTrue(sharp(shown.getPixel(x, 40)));
        assertFalse(sharp(shown.getPixel(100, 130)));

        focus.findViewById(R.id.blur_done).performClick();
        // Done finishes asynchronously; this polls at most 100 times, 20 ms apart, idling the main
        // looper between tries.
        for (int i = 0; i < 100 && !focus.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(focus.isFinishing());
        EditorView editorView = editor.findViewById(R.id.photoEditorView);
        // The editor must receive the very bitmap shown on the blur screen, not a copy.
        assertSame(shown, ((BitmapDrawable) editorView.getSource().getDrawable()).getBitmap());
    }

    @Test
    public void backLeavesEditorImageAsItWas() {
        ImageView source = ((EditorView) editor.findViewById(R.id.photoEditorView)).getSource();
        Bitmap before = ((BitmapDrawable) source.getDrawable()).getBitmap();
        PBEBlurActivity focus = Robolectric.buildActivity(PBEBlurActivity.class).setup().get();
        // Back is pressed with no changes; the editor must keep its original bitmap object.
        focus.findViewById(R.id.blur_back).performClick();
        assertTrue(focus.isFinishing());
        ShadowLooper.idleMainLooper();
        assertSame(before, ((BitmapDrawable) source.getDrawable()).getBitmap());
    }

    @Test
    public void unreadableImageShowsInvalidAndFinishes() throws Exception {
        // A .png name holding text, so decoding fails; the screen is expected to toast
        // image_invalid and finish during setup.
        File notImage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.png");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            out.write("not a picture".getBytes());
        }
        AppConstants.imagePath = notImage.getPath();
        PBEBlurActivity focus = Robolectric.buildActivity(PBEBlurActivity.class).setup().get();
        assertTrue(focus.isFinishing());
        assertEquals(focus.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
    }
}
