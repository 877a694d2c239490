/*
 * Tests drive the neon doodle screen, NeonBrushActivity, opened over the final editor. Before each
 * test a 200x200 grey PNG is written, both AppConstants path fields point at it, and
 * PBEFinalActivity is opened on it. Each test then opens the doodle screen, which reads
 * AppConstants.imagePath. stroke turns image-pixel points into view touches through the
 * ImageView's matrix, and thickness measures a horizontal line by counting matching pixels in
 * column 100. The tests check colour, width, glow and undo, that done hands the drawn bitmap
 * itself to the editor, that back leaves the editor's bitmap untouched, and that an unreadable
 * path finishes the screen.
 */
package com.garralia.cuteandpaste.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.editor.EditorView;
import com.garralia.cuteandpaste.pbeactivities.NeonBrushActivity;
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
public class DoodleToolTest {

    /**
     * GREY fills the test image; GREEN is expected from swatch 2 and PINK from swatch 0, as the
     * first test's strokes show.
     */
    private static final int GREY = 0xFF404040, GREEN = 0xFF39FF14, PINK = 0xFFFF2BD6;
    private PBEFinalActivity editor;
    private NeonBrushActivity doodle;

    /** The final editor opens on a 200x200 grey image; the doodle screen is then opened on it. */
    @Before
    public void openEditor() throws Exception {
        // server_url has no trailing slash, which the shared Retrofit set-up in AppUtils rejects.
        AppUtils.serverUrl = "http://127.0.0.1/";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Bitmap grey = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        grey.eraseColor(GREY);
        File file = new File(app.getFilesDir(), "grey.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both path fields are set, but unreadableImageShowsInvalidAndFinishes overrides only
        // imagePath, which is the one the doodle screen is shown to read.
        AppConstants.IMAGE_PATH = AppConstants.imagePath = file.getPath();
        editor = Robolectric.buildActivity(PBEFinalActivity.class).setup().get();
    }

    /** A finger stroke across the image at row y, in image pixels, in the given swatch and width. */
    private void stroke(int swatch, int width, float y) {
        ((ViewGroup) doodle.findViewById(R.id.neon_colors)).getChildAt(swatch).performClick();
        ((SeekBar) doodle.findViewById(R.id.neon_width)).setProgress(width);
        ImageView image = doodle.findViewById(R.id.neon_image);
        // Three points at x 20, 100 and 180 on row y, in image pixels; mapPoints turns them into
        // view coordinates because the image is scaled inside the view.
        float[] p = {20, y, 100, y, 180, y};
        image.getImageMatrix().mapPoints(p);
        // Event times 0, 5, 10 and 15 ms form one continuous gesture: down at the left point,
        // moves through the middle and right, up at the right.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, p[4], p[5], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_UP, p[4], p[5], 0));
    }

    /** How many pixels of column 100 are within a small distance of the colour. */
    private static int thickness(Bitmap bitmap, int color) {
        int count = 0;
        // Scans all 200 rows of column 100, where every stroke passes, counting pixels within 40
        // of the colour on each channel; for example, a width-0 stroke is expected to give 1 to 4.
        for (int y = 0; y < 200; y++) {
            int px = bitmap.getPixel(100, y);
            if (Math.abs(Color.red(px) - Color.red(color)) < 40 && Math.abs(Color.green(px) - Color.green(color)) < 40
                    && Math.abs(Color.blue(px) - Color.blue(color)) < 40)
                count++;
        }
        return count;
    }

    @Test
    public void strokesGlowInPickedColourAndWidthUndoAndDoneShowResultInEditor() throws Exception {
        doodle = Robolectric.buildActivity(NeonBrushActivity.class).setup().get();
        // The bitmap shown is drawn on in place, so the checks below read strokes straight from
        // it.
        Bitmap shown = ((BitmapDrawable) ((ImageView) doodle.findViewById(R.id.neon_image)).getDrawable()).getBitmap();
        // A width-0 stroke in swatch 2 on row 50, then a width-30 stroke in swatch 0 on row 150.
        stroke(2, 0, 50);
        stroke(0, 30, 150);
        // The centre of the wide stroke is exact PINK, with no blending.
        assertEquals(PINK, shown.getPixel(100, 150));
        int thin = thickness(shown, GREEN), thick = thickness(shown, PINK);
        assertTrue(thin >= 1 && thin <= 4);
        assertTrue(thick >= 12);
        // Past the solid line the pink fades into the grey: the glow.
        int halo = shown.getPixel(100, 128);
        // Row 128 is 22 rows above the pink stroke's centre: no longer solid pink, yet more than
        // 20 redder than grey, which shows the glow.
        assertNotEquals(PINK, halo);
        assertTrue(Color.red(halo) > Color.red(GREY) + 20);
        // Row 100, between the two strokes, is untouched.
        assertEquals(GREY, shown.getPixel(100, 100));

        // Undo removes only the last stroke: row 150 is grey again while the green line keeps its
        // thickness.
        doodle.findViewById(R.id.neon_undo).performClick();
        assertEquals(GREY, shown.getPixel(100, 150));
        assertEquals(thin, thickness(shown, GREEN));

        doodle.findViewById(R.id.neon_done).performClick();
        // Done finishes asynchronously, so this polls at most 100 times, 20 ms apart, idling the
        // main looper between tries.
        for (int i = 0; i < 100 && !doodle.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(doodle.isFinishing());
        EditorView editorView = editor.findViewById(R.id.photoEditorView);
        // assertSame requires the very bitmap drawn on, not a copy, to become the editor's source.
        assertSame(shown, ((BitmapDrawable) editorView.getSource().getDrawable()).getBitmap());
    }

    @Test
    public void backLeavesEditorImageAsItWas() {
        ImageView source = ((EditorView) editor.findViewById(R.id.photoEditorView)).getSource();
        Bitmap before = ((BitmapDrawable) source.getDrawable()).getBitmap();
        doodle = Robolectric.buildActivity(NeonBrushActivity.class).setup().get();
        // The stroke is drawn on row 100, right where the later check expects grey in the editor's
        // own bitmap.
        stroke(0, 10, 100);
        doodle.findViewById(R.id.neon_back).performClick();
        assertTrue(doodle.isFinishing());
        ShadowLooper.idleMainLooper();
        // Back must leave the editor showing the same bitmap object, still grey where the stroke
        // went.
        assertSame(before, ((BitmapDrawable) source.getDrawable()).getBitmap());
        assertEquals(GREY, before.getPixel(100, 100));
    }

    @Test
    public void unreadableImageShowsInvalidAndFinishes() {
        // A file that is never created, so loading fails and the screen must toast and finish
        // during setup.
        AppConstants.imagePath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.png").getPath();
        doodle = Robolectric.buildActivity(NeonBrushActivity.class).setup().get();
        assertTrue(doodle.isFinishing());
        assertEquals(doodle.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
    }
}
