/*
 * Drives PBEMagicBrushActivity under Robolectric with native graphics, so strokes really rasterise
 * and pixels can be read back. Each test starts from a fresh 200 x 150 grey PNG whose path setUp
 * puts in the static AppConstants.imagePath. It opens the tool with open(), draws with stroke()
 * and samples the result with painted(). The last test builds PBEFinalActivity first, because Done
 * and Back are judged by what that editor's source view shows afterwards and by the PNG written to
 * the save directory.
 */
package com.garralia.cuteandpaste.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.editor.EditorView;
import com.garralia.cuteandpaste.pbeactivities.PBEFinalActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEMagicBrushActivity;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.cuteandpaste.utils.pbemagicbrush.DrawView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The magic-brush tool, opened from the final editor on an image the test writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagicBrushTest {
    /**
     * Colour of every source pixel, which must still show wherever nothing was painted.
     */
    static final int IMAGE = 0xFFDDDDDD;
    /**
     * What brush 1 (adapter position 0) and brush 4 (position 3) paint; compared exactly in
     * drawView, and with assertNear after scaling.
     */
    static final int PATTERN_1 = 0xFF4975AB, PATTERN_4 = 0xFFE8BCB8;
    private PBEMagicBrushActivity activity;
    private DrawView drawView;

    /** Writes a w x h image in one colour and returns its path. */
    static String writeImage(String name, int w, int h, int color) throws Exception {
        // ARGB_8888 keeps the alpha channel, and PNG is lossless and ignores the quality argument,
        // so decoding the file gives back exactly this colour.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private PBEMagicBrushActivity open() {
        // visible() lets layout give drawView and the RecyclerView real sizes; stroke coordinates
        // and bound view holders both depend on that.
        activity = Robolectric.buildActivity(PBEMagicBrushActivity.class).setup().visible().get();
        // Runs work the activity posted to the main looper during setup, which the paused looper
        // would otherwise leave queued.
        shadowOf(Looper.getMainLooper()).idle();
        drawView = activity.findViewById(R.id.drawView);
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        AppConstants.imagePath = writeImage("brush_source.png", 200, 150, IMAGE);
    }

    @After
    public void tearDown() {
        // grantRewardForTest is static; resetting it keeps the locked-brush test's grant from
        // reaching later tests.
        RewardedAd.grantRewardForTest = false;
    }

    /** A finger stroke across drawView at height y, from x1 to x2. */
    private void stroke(float y, float x1, float x2) {
        // Event times rise 0, 10, 20 ms: down at x1, one move at the midpoint, up at x2, giving a
        // straight horizontal path.
        drawView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y, 0));
    }

    /** Scaling filters the capture: each channel within 8 of the expected colour. */
    static void assertNear(int expected, int actual) {
        // shift takes 0, 8, 16 and 24, comparing blue, green, red and alpha; e.g. PATTERN_1 at
        // shift 8 gives 0x75, so an actual green from 0x6D to 0x7D passes.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 8);
        }
    }

    private int painted(int x, int y) {
        // Renders drawView into a bitmap read in view coordinates; 0 is a fully transparent pixel,
        // meaning nothing was painted there.
        return AppUtils.getBitmapFromView(drawView).getPixel(x, y);
    }

    @Test
    public void unreadableImageShowsInvalidAndFinishes() {
        AppConstants.imagePath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.png").getPath();
        // No visible(): the activity is expected to finish during setup, since the file was never
        // written.
        activity = Robolectric.buildActivity(PBEMagicBrushActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void strokeStampsSelectedPatternAtPenSizeAndHidesToolsMeanwhile() {
        open();
        ImageView main = activity.findViewById(R.id.imageViewMain);
        assertEquals(200, ((BitmapDrawable) main.getDrawable()).getBitmap().getWidth());
        RecyclerView brushes = activity.findViewById(R.id.recyclerView);
        assertEquals(17, brushes.getAdapter().getItemCount());

        View seekBrush = activity.findViewById(R.id.linearSeekBrush);
        int cx = drawView.getWidth() / 2, y = drawView.getHeight() / 2;
        // The stroke spans cx - 60 to cx + 60, so cx lies in its middle whatever drawView's size.
        drawView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx - 60, y, 0));
        // The brush panel hides on the down event already, before any move.
        assertEquals(View.GONE, seekBrush.getVisibility());
        drawView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, cx + 60, y, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, cx + 60, y, 0));
        assertEquals(View.VISIBLE, seekBrush.getVisibility());
        // Brush 1 is selected at start: its pattern colour lies along the stroke, 10 px off it too.
        assertEquals(PATTERN_1, painted(cx, y));
        assertEquals(PATTERN_1, painted(cx, y + 10));
        // 40 px off the stroke is beyond the default pen's reach.
        assertEquals(0, painted(cx, y - 40));

        // The smallest pen size leaves 10 px off the stroke unpainted.
        ((SeekBar) activity.findViewById(R.id.pen_seek)).setProgress(6);
        // 60 px above the first stroke: y - 50 is 10 px from this one and 50 px from the first, so
        // neither may reach it.
        stroke(y - 60, cx - 60, cx + 60);
        assertEquals(PATTERN_1, painted(cx, y - 60));
        assertEquals(0, painted(cx, y - 50));

        ((SeekBar) activity.findViewById(R.id.seek_pen)).setProgress(51);
        // The seek_pen bar acts on drawView's view alpha; progress 51 is expected to give 0.2.
        assertEquals(0.2f, drawView.getAlpha(), 0.01f);
    }

    @Test
    public void eraserRemovesPaintAndTappingAgainPaints() {
        open();
        int cx = drawView.getWidth() / 2, y = drawView.getHeight() / 2;
        stroke(y, cx - 60, cx + 60);
        ImageView eraser = activity.findViewById(R.id.imageViewEraser);
        eraser.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawView.DrawMode.ERASE, drawView.mode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearEraser).getVisibility());
        // Erases only cx - 20 to cx + 20, so cx + 50, 30 px past the erased stretch, keeps its
        // pattern.
        stroke(y, cx - 20, cx + 20);
        assertEquals(0, painted(cx, y));
        assertEquals(PATTERN_1, painted(cx + 50, y));
        // The eraser panel, not the brush panel, comes back after an erasing stroke.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearEraser).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearSeekBrush).getVisibility());

        // A second tap on the same icon returns to painting.
        eraser.performClick();
        assertEquals(DrawView.DrawMode.PAINT, drawView.mode);
        stroke(y, cx - 20, cx + 20);
        assertEquals(PATTERN_1, painted(cx, y));
    }

    @Test
    public void lockedBrushAsksForVideoAndUnlocksOnReward() {
        open();
        RecyclerView brushes = activity.findViewById(R.id.recyclerView);
        View locked = brushes.findViewHolderForAdapterPosition(3).itemView;
        assertEquals(View.VISIBLE, locked.findViewById(R.id.relativeLocked).getVisibility());
        assertEquals(View.GONE, brushes.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.relativeLocked).getVisibility());

        // Tapping a locked brush offers a rewarded video in a dialog instead of selecting the
        // brush.
        locked.findViewById(R.id.imageView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ll_watch).performClick();
        // No video without a grant: the brush stays locked.
        assertEquals(activity.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());
        assertFalse(new AppUtils(activity).isUnlocked(3));

        RewardedAd.grantRewardForTest = true;
        locked.findViewById(R.id.imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_watch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read through a fresh AppUtils, so the unlock must have been stored, not just held by the
        // activity.
        assertTrue(new AppUtils(activity).isUnlocked(3));
        assertEquals(View.GONE, brushes.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.relativeLocked).getVisibility());
        int cx = drawView.getWidth() / 2, y = drawView.getHeight() / 2;
        // No tap selects brush 4 after the reward, yet PATTERN_4 must be painted, so the reward
        // also selects the unlocked brush.
        stroke(y, cx - 60, cx + 60);
        assertEquals(PATTERN_4, painted(cx, y));
    }

    @Test
    public void resetAfterItsDialogClearsTheDrawing() {
        open();
        int cx = drawView.getWidth() / 2, y = drawView.getHeight() / 2;
        stroke(y, cx - 60, cx + 60);
        // Reset first asks in an AlertDialog; the drawing is cleared only after its positive
        // button.
        activity.findViewById(R.id.imageViewReset).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, painted(cx, y));
    }

    @Test
    public void doneHandsTheImageSizedDrawingToTheFinalEditorAndBackDoesNot() throws Exception {
        // The editor opens the static IMAGE_PATH; both fields point at the setUp image.
        String editorImage = AppConstants.imagePath;
        AppConstants.IMAGE_PATH = editorImage;
        PBEFinalActivity editor = Robolectric.buildActivity(PBEFinalActivity.class).setup().get();
        ImageView editorSource = ((EditorView) editor.findViewById(R.id.photoEditorView)).getSource();

        // Set again after the editor is built, so the brush tool opens the same file whatever the
        // editor's setup did with this field.
        AppConstants.imagePath = editorImage;
        open();
        // Bitmap does not override equals, so comparing with before checks the very same object is
        // still shown.
        Bitmap before = ((BitmapDrawable) editorSource.getDrawable()).getBitmap();
        activity.findViewById(R.id.imageViewBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(before, ((BitmapDrawable) editorSource.getDrawable()).getBitmap());

        open();
        int cx = drawView.getWidth() / 2, y = drawView.getHeight() / 2;
        stroke(y, cx - 60, cx + 60);
        activity.findViewById(R.id.imageViewDone).performClick();
        // Done's hand-off waits on delayed main-looper work; advancing simulated time 1.1 s runs
        // it, where idle() runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(activity.isFinishing());

        Bitmap shown = ((BitmapDrawable) editorSource.getDrawable()).getBitmap();
        assertNotEquals(before, shown);
        // The result has the source's 200 x 150 size, not drawView's, so the drawing was scaled
        // back to the image.
        assertEquals(200, shown.getWidth());
        assertEquals(150, shown.getHeight());
        // (100, 75) is the image centre, under the stroke across drawView's centre; (5, 5) is a
        // corner no stroke reached.
        assertNear(PATTERN_1, shown.getPixel(100, 75));
        assertNear(IMAGE, shown.getPixel(5, 5));
        // decodeFile gives null when the file is absent or unreadable, which assertNotNull
        // rejects.
        Bitmap written = BitmapFactory.decodeFile(new AppUtils(activity).getSaveDirectory()
                + AppConstants.outputFileName + ".png");
        assertNotNull(written);
        assertNear(PATTERN_1, written.getPixel(100, 75));
    }
}
