/*
 * Drives PBETextureActivity under Robolectric with native graphics against device storage kept in
 * the cache directory. setUp redirects the public external-storage directory, writes a grey 200 x
 * 150 source image and builds PBEFinalActivity on it. It then fills the texture folder with two
 * PNGs and a text file before opening the texture tool, whose strip is read from these files.
 * Tests tap strip items, then check the overlay, the bitmap handed to the editor's source view and
 * the PNG written to storage.
 */
package com.garralia.cuteandpaste.tools;

import static com.garralia.cuteandpaste.tools.MagicBrushTest.assertNear;
import static com.garralia.cuteandpaste.tools.MagicBrushTest.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.editor.EditorView;
import com.garralia.cuteandpaste.pbeactivities.PBEFinalActivity;
import com.garralia.cuteandpaste.pbeactivities.PBETextureActivity;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The texture tool, opened from the final editor on an image the test writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureTest {
    /**
     * b_red.png is red, so picking the wrong texture shows in the pixel checks.
     */
    static final int IMAGE = 0xFFDDDDDD, TEXTURE = 0xFF0000FF;
    private PBETextureActivity activity;
    private PBEFinalActivity editor;

    @Before
    public void setUp() throws Exception {
        // Texture files are taken from device storage ("/storage/..."), as on a phone.
        File storage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage/emulated/0");
        storage.mkdirs();
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        AppConstants.IMAGE_PATH = AppConstants.imagePath = writeImage("texture_source.png", 200, 150, IMAGE);
        // Built first: its source view is later checked for the tool's result, and it supplies the
        // Context for AppUtils.
        editor = Robolectric.buildActivity(PBEFinalActivity.class).setup().get();
        File dir = new File(new AppUtils(editor).getStoragePath() + AppConstants.textureSuffix);
        dir.mkdirs();
        // b_red.png is written first, yet a_blue.png is expected at position 1, so creation order
        // does not set the strip's order.
        for (String name : new String[]{"b_red.png", "a_blue.png"}) {
            Bitmap texture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            texture.eraseColor(name.startsWith("a") ? TEXTURE : 0xFFFF0000);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                texture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Not a PNG: the count of 3 (none plus two textures) shows it is left out.
        new File(dir, "notes.txt").createNewFile();
        activity = Robolectric.buildActivity(PBETextureActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View item(int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, which is why
        // setUp makes the activity visible.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageViewTexture);
    }

    @Test
    public void stripListsNoneThenTexturesAndLaysTheTappedOneAtTheSeekBarOpacity() throws Exception {
        ImageView main = activity.findViewById(R.id.imageViewMain);
        assertEquals(200, ((BitmapDrawable) main.getDrawable()).getBitmap().getWidth());
        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        assertEquals(3, strip.getAdapter().getItemCount());
        // Glide loads thumbnails off the main thread; this polls up to 50 times, sleeping 20 ms of
        // real time then running the main looper.
        for (int i = 0; i < 50 && ((ImageView) item(1)).getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("Glide thumbnail", ((ImageView) item(1)).getDrawable());

        ImageView overlay = activity.findViewById(R.id.imageViewTexture);
        ((SeekBar) activity.findViewById(R.id.seekbarTexture)).setProgress(60);
        // The bar is set before the tap; the tap applies its current value, 60 giving alpha 0.6.
        item(1).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0.6f, overlay.getAlpha(), 0.001f);
        // A blue pixel shows the overlay holds a_blue.png, not b_red.png.
        assertEquals(TEXTURE, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(0, 0));
        // Position 0 is the none entry, which hides the overlay.
        item(0).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void saveHandsTheImageSizedTexturedImageToTheFinalEditor() throws Exception {
        ImageView editorSource = ((EditorView) editor.findViewById(R.id.photoEditorView)).getSource();
        ((SeekBar) activity.findViewById(R.id.seekbarTexture)).setProgress(50);
        item(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.linearSave).performClick();
        // Saving finishes the activity asynchronously; this polls up to 100 times 20 ms, running
        // the main looper each round.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        Bitmap shown = ((BitmapDrawable) editorSource.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(150, shown.getHeight());
        // Half-opaque blue over light grey.
        assertNear(0xFF6E6EEE, shown.getPixel(100, 75));
        Bitmap written = BitmapFactory.decodeFile(new AppUtils(activity).getStoragePath() + AppConstants.saveFileName + ".png");
        assertNear(0xFF6E6EEE, written.getPixel(100, 75));
    }

    @Test
    public void backWritesThePreviewAndFinishesWithoutAResult() throws Exception {
        ImageView editorSource = ((EditorView) editor.findViewById(R.id.photoEditorView)).getSource();
        Bitmap before = ((BitmapDrawable) editorSource.getDrawable()).getBitmap();
        Bitmap preview = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // A 30 x 20 preview makes what Back writes recognisable by its width.
        PBEFinalActivity.previewBitmap = preview;
        activity.onBackPressed();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Same bitmap object: Back hands no result to the editor.
        assertEquals(before, ((BitmapDrawable) editorSource.getDrawable()).getBitmap());
        Bitmap written = BitmapFactory.decodeFile(new AppUtils(activity).getStoragePath() + AppConstants.saveFileName + ".png");
        assertEquals(30, written.getWidth());
        // Cleared so the static preview does not reach later tests.
        PBEFinalActivity.previewBitmap = null;
    }
}
