/*
 * Drives the eraser screen under Robolectric with native graphics. Each test writes a PNG, or junk
 * bytes, to the cache and points AppConstants.sourceImagePath at it. It then starts
 * PBEEraserActivity and waits until the activity either finishes or adds the EraserView as the
 * second child of main_rel. Touches go straight to that view or to its parent, and seek bars and
 * buttons are driven by id. Results are read back from getFinalBitmap, the mask ImageView at child
 * 0, the undo and redo counters and the activity's result. The fields w, h, activity and eraser
 * are filled by open and openCanvasSized and shared by the helpers, so one of those must run first
 * in every test.
 */
package com.garralia.cuteandpaste.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.editor.eraser.EraserView;
import com.garralia.cuteandpaste.pbeactivities.PBEEraserActivity;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserActivityTest {
    /**
     * Colours of the test image; RED and DARK_RED differ by 50 in the red channel only, which is
     * the gap the threshold test works across.
     */
    private static final int WHITE = Color.WHITE;
    private static final int RED = Color.rgb(220, 0, 0);
    private static final int DARK_RED = Color.rgb(170, 0, 0);
    /**
     * Canvas size in pixels, set by openCanvasSized; the scaling test sets only w.
     */
    private int w, h;
    private PBEEraserActivity activity;
    private EraserView eraser;

    /** White ground, red square over the middle half, a dark-red 40 px square at its centre. */
    private Bitmap testImage(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(WHITE);
        Paint paint = new Paint();
        paint.setColor(RED);
        // For a 200×200 image the red square spans 50..150 on each axis and the dark-red one
        // 80..120, so the dark square sits wholly inside the red one.
        canvas.drawRect(width / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f, paint);
        paint.setColor(DARK_RED);
        canvas.drawRect(width / 2f - 20, height / 2f - 20, width / 2f + 20, height / 2f + 20, paint);
        return bitmap;
    }

    /**
     * First runs 200 ms of main-looper work, then polls up to 200 times with a 20 ms sleep and an
     * idle each, so that results from other threads get their callbacks delivered. Fails the test
     * if done is still false after about four seconds.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the screen on the given file, as the cut screen does, and waits for the load. */
    private void open(byte[] file) throws Exception {
        // The activity reads its input from the static AppConstants.sourceImagePath, so the file
        // must be written and the path set before the activity is built.
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(file);
        }
        AppConstants.sourceImagePath = source.getPath();
        activity = Robolectric.buildActivity(PBEEraserActivity.class).setup().get();
        RelativeLayout main = activity.findViewById(R.id.main_rel);
        // On the failing path getChildAt(1) gives null, so eraser stays null and only the activity
        // can be checked.
        waitFor(() -> activity.isFinishing() || main.getChildCount() == 2);
        eraser = (EraserView) main.getChildAt(1);
    }

    /** An image the size of the canvas, so it is shown unscaled. */
    private void openCanvasSized() throws Exception {
        // The canvas is taken to be the screen width by the screen height less 150 dp. An image of
        // exactly that size needs no scaling, so test coordinates are image coordinates.
        android.util.DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        w = metrics.widthPixels;
        h = metrics.heightPixels - Math.round(150 * metrics.density);
        open(png(testImage(w, h)));
    }

    private static byte[] png(Bitmap bitmap) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Sends DOWN at (x, y), one MOVE per (x, y) pair in moveTo, then UP at the last point, all
     * with one timestamp. Returns whether the view took the DOWN, which the zoom test uses to see
     * the eraser refuse touches.
     */
    private boolean touch(View view, float x, float y, float... moveTo) {
        long t = SystemClock.uptimeMillis();
        boolean taken = view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i + 1 < moveTo.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, moveTo[i], moveTo[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
                moveTo.length > 1 ? moveTo[moveTo.length - 2] : x, moveTo.length > 1 ? moveTo[moveTo.length - 1] : y, 0));
        return taken;
    }

    private int pixel(int x, int y) {
        return eraser.getFinalBitmap().getPixel(x, y);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * setProgress alone does not call onStopTrackingTouch, so the listener is fetched from the
     * shadow and called by hand, as a finger releasing the bar would.
     */
    private void stopTracking(int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void opensTheSentImageScaledToTheCanvasOverTheGreenMask() throws Exception {
        w = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        open(png(testImage(w / 2, w / 2)));
        assertFalse(activity.isFinishing());
        // Smaller on both sides than the canvas: scaled up until the width fills it.
        Bitmap shown = eraser.getFinalBitmap();
        assertEquals(w, shown.getWidth());
        assertEquals(w, shown.getHeight());
        assertEquals(WHITE, shown.getPixel(5, 5));
        // Red covers w/8..3w/8 of the source, and doubled it covers w/4..3w/4. For example, with w
        // = 1080 the source red spans 135..405, the shown red spans 270..810, and the probe at 280
        // is inside it.
        assertEquals(RED, shown.getPixel(w / 4 + 10, w / 4 + 10));
        ImageView mask = (ImageView) ((RelativeLayout) activity.findViewById(R.id.main_rel)).getChildAt(0);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // The mask is a green-tinted copy of the image: at a white source pixel green stays near
        // full while red and blue are pulled down.
        int tinted = ((BitmapDrawable) mask.getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue(Color.green(tinted) > 250 && Color.red(tinted) < 200 && Color.blue(tinted) < 200);
    }

    @Test
    public void anUndecodableImageEndsTheScreen() throws Exception {
        // No decoder accepts these bytes, so open ends on the finishing path.
        open("not an image".getBytes());
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoClearsTheConnectedColourAtTheOffsetAndTheThresholdOnRelease() throws Exception {
        openCanvasSized();
        click(R.id.ll_auto);
        ((SeekBar) activity.findViewById(R.id.sb_auto)).setProgress(150);
        // Offset 50: the finger on the red square puts the pointer on the white ground above it.
        assertTrue(touch(eraser, w / 4f + 10, h / 4f + 30));
        // The fill from the white pointer reaches both far corners through the ground around the
        // square but stops at the red edge.
        assertEquals(Color.TRANSPARENT, pixel(5, 5));
        assertEquals(Color.TRANSPARENT, pixel(w - 5, h - 5));
        assertEquals(RED, pixel(w / 4 + 10, h / 4 + 30));

        ((SeekBar) activity.findViewById(R.id.sb_auto)).setProgress(100);
        // With the bar at 100 the pointer sits under the finger inside red. The fill clears red
        // but stops at the dark-red centre, whose colour is outside the threshold in use.
        touch(eraser, w / 4f + 10, h / 4f + 10);
        assertEquals(Color.TRANSPARENT, pixel(w / 4 + 10, h / 4 + 10));
        assertEquals(DARK_RED, pixel(w / 2, h / 2));
        // 170 lies 50 from 220: a threshold of 60 takes it in, but only once the bar is let go.
        SeekBar threshold = activity.findViewById(R.id.sb_threshold);
        threshold.setProgress(50);
        assertEquals(DARK_RED, pixel(w / 2, h / 2));
        stopTracking(R.id.sb_threshold, 50);
        assertEquals(Color.TRANSPARENT, pixel(w / 2, h / 2));
    }

    @Test
    public void restorePaintsTheOriginalBackWithTheBrushSize() throws Exception {
        openCanvasSized();
        click(R.id.ll_auto);
        // Auto at the corner clears the whole white ground, so (20, 20) starts out transparent.
        touch(eraser, 5, 5);
        assertEquals(Color.TRANSPARENT, pixel(20, 20));

        // In restore mode the green mask must be visible, as it is after loading.
        click(R.id.ll_restore);
        ImageView mask = (ImageView) ((RelativeLayout) activity.findViewById(R.id.main_rel)).getChildAt(0);
        assertEquals(View.VISIBLE, mask.getVisibility());
        ((SeekBar) activity.findViewById(R.id.sb_size)).setProgress(8);
        // A stroke from (20,20) to (60,20) with size progress 8 paints pixels 7 px off the line
        // back from the original but not pixels 13 px off. It also stops before x = 80, so the
        // brush half-width lies between those two distances.
        touch(eraser, 20, 20, 60, 20);
        assertEquals(WHITE, pixel(40, 20));
        assertEquals(WHITE, pixel(40, 27));
        assertEquals(Color.TRANSPARENT, pixel(40, 33));
        assertEquals(Color.TRANSPARENT, pixel(80, 20));
    }

    @Test
    public void zoomPinchesAndPansAndTheToolsTakeItsScale() throws Exception {
        openCanvasSized();
        click(R.id.ll_zoom);
        // In zoom mode the eraser refuses the DOWN, so the image is left untouched.
        assertFalse(touch(eraser, 5, 5));
        assertEquals(WHITE, pixel(5, 5));

        RelativeLayout main = activity.findViewById(R.id.main_rel);
        long t = SystemClock.uptimeMillis();
        // The pinch goes to main_rel: the first finger stays at (100,100) while the second is
        // added at x 200 and moved to 300. The spacing goes from 100 to 200, so the scale becomes
        // 2.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        main.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        main.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 300));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(2f, main.getScaleX(), 0.01f);
        assertEquals(2f, main.getScaleY(), 0.01f);
        // A one-finger drag by (30, 40) pans main_rel by exactly that amount; the translation is
        // not divided by the scale.
        touch(main, 100, 100, 130, 140);
        assertEquals(30f, main.getTranslationX(), 0.01f);
        assertEquals(40f, main.getTranslationY(), 0.01f);

        // At scale 2 an offset of 50 on screen is 25 image pixels: the pointer lands on red.
        click(R.id.ll_auto);
        ((SeekBar) activity.findViewById(R.id.sb_auto)).setProgress(150);
        // Events sent to the eraser itself are in image coordinates, so 35 less the 25 puts the
        // pointer at h/4+10, the point checked below.
        touch(eraser, w / 4f + 10, h / 4f + 35);
        assertEquals(Color.TRANSPARENT, pixel(w / 4 + 10, h / 4 + 10));
        assertEquals(WHITE, pixel(5, 5));
    }

    /**
     * Builds a two-pointer event with pointer 0 fixed at (100, 100) and pointer 1 at (secondX,
     * 100). The long obtain form is used because the short one carries a single pointer.
     */
    private static MotionEvent twoFingers(long t, int action, float secondX) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 100 : secondX;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void undoAndRedoStepThroughTheActionsAndTheControlsFollow() throws Exception {
        openCanvasSized();
        click(R.id.ll_auto);
        View seekbars = activity.findViewById(R.id.rl_seekbar);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP are sent one at a time so the seek-bar panel can be checked mid-touch: it is
        // hidden while the finger is down and shown after release.
        eraser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, seekbars.getVisibility());
        eraser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.VISIBLE, seekbars.getVisibility());
        // A second auto action, on the red square; with the corner fill that makes two undo steps.
        touch(eraser, w / 4f + 10, h / 4f + 10);
        TextView undoCount = activity.findViewById(R.id.tv_undo_counter);
        TextView redoCount = activity.findViewById(R.id.tv_redo_counter);
        ImageView undo = activity.findViewById(R.id.iv_undo);
        ImageView redo = activity.findViewById(R.id.iv_redo);
        assertEquals("2", undoCount.getText().toString());
        assertTrue(undo.isEnabled());
        // The undo icon switches between pbeic_undo when steps remain and pbeic_undo_1 when the
        // stack is empty; redo is checked the same way.
        assertEquals(R.drawable.pbeic_undo, shadowOf(undo.getDrawable()).getCreatedFromResId());
        assertFalse(redo.isEnabled());

        // The counters change only after looper work, so the redo counter is polled. The red fill
        // is reverted while the ground fill stays.
        click(R.id.iv_undo);
        waitFor(() -> "1".equals(redoCount.getText().toString()));
        assertEquals("1", undoCount.getText().toString());
        assertEquals("1", redoCount.getText().toString());
        assertTrue(redo.isEnabled());
        assertEquals(R.drawable.pbeic_redo, shadowOf(redo.getDrawable()).getCreatedFromResId());
        assertEquals(RED, pixel(w / 4 + 10, h / 4 + 10));
        assertEquals(Color.TRANSPARENT, pixel(5, 5));

        // A second undo empties the stack and restores the white ground.
        click(R.id.iv_undo);
        waitFor(() -> "0".equals(undoCount.getText().toString()));
        assertFalse(undo.isEnabled());
        assertEquals(R.drawable.pbeic_undo_1, shadowOf(undo.getDrawable()).getCreatedFromResId());
        assertEquals(WHITE, pixel(5, 5));

        // Redo reapplies the ground fill only, leaving one step on each side.
        click(R.id.iv_redo);
        waitFor(() -> "1".equals(undoCount.getText().toString()));
        assertEquals(Color.TRANSPARENT, pixel(5, 5));
        assertEquals("1", redoCount.getText().toString());
        // The progress dialog's dismissal does not load the image again.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.TRANSPARENT, pixel(5, 5));
    }

    @Test
    public void backgroundTapsCycleTheFiveGrounds() throws Exception {
        openCanvasSized();
        ImageView ground = activity.findViewById(R.id.tbg_img);
        // Expected ground colour after each tap: five values in turn, then the first two again,
        // which checks that the cycle wraps after five.
        int[] shown = {0xFF212121, 0xFFE53935, 0xFF1E88E5, 0xFFFDD835, 0xFFFFFFFF, 0xFF212121, 0xFFE53935};
        // button[i - 1] is the drawable the bg button shows after tap i; the sixth tap brings
        // pbetbg3 back.
        int[] button = {R.drawable.pbetbg3, R.drawable.pbetbg4, R.drawable.pbetbg,
                R.drawable.pbetbg1, R.drawable.pbetbg2, R.drawable.pbetbg3};
        assertEquals(shown[0], ((BitmapDrawable) ground.getDrawable()).getBitmap().getPixel(10, 10));
        for (int i = 1; i < shown.length; i++) {
            click(R.id.iv_bg);
            Bitmap ground2 = ((BitmapDrawable) ground.getDrawable()).getBitmap();
            // The ground is rebuilt at canvas size and checked at its far corner, and the static
            // PBEEraserActivity.backgroundBitmap must hold the same colour.
            assertEquals(w, ground2.getWidth());
            assertEquals(shown[i], ground2.getPixel(w - 1, h - 1));
            assertEquals(shown[i], PBEEraserActivity.backgroundBitmap.getPixel(0, 0));
            assertEquals(button[i - 1], shadowOf(activity.findViewById(R.id.iv_bg).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void saveWritesTheFinalImageAndBackCancels() throws Exception {
        openCanvasSized();
        click(R.id.ll_auto);
        touch(eraser, 5, 5);
        click(R.id.save_image_btn);
        // Save finishes only after its work completes, so the finish is polled.
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File saved = new File(new AppUtils(activity).getOutputDirectory(), AppConstants.outputFileName + ".png");
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(written);
        assertEquals(w, written.getWidth());
        // PNG keeps alpha, so the erased corner reads back transparent while the untouched red
        // survives.
        assertEquals(Color.TRANSPARENT, written.getPixel(5, 5));
        assertEquals(RED, written.getPixel(w / 4 + 10, h / 4 + 10));

        // A fresh screen in the same test; Back must cancel rather than save, and report that no
        // erase was applied.
        openCanvasSized();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("no", shadowOf(activity).getResultIntent().getStringExtra("isEraseApplied"));
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndStays() throws Exception {
        openCanvasSized();
        // A directory placed where the output file goes makes writing it fail, which drives the
        // error path.
        File out = new File(new AppUtils(activity).getOutputDirectory(), AppConstants.outputFileName + ".png");
        out.delete();
        assertTrue(out.mkdir());
        click(R.id.save_image_btn);
        // The failure arrives as a toast from the save work, so its arrival is polled.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Removed before the asserts, so it is gone even if one of them fails.
        out.delete();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }
}
