/*
 * Drives PBEFirstActivity, the screen that places a cut image over a background, under
 * Robolectric. Each test writes solid-colour PNGs under the app's external files folder, opens the
 * screen with a filePath extra, and acts through synthetic MotionEvents on its tool lists and its
 * EditorView2. Results are read back from the editor's bitmap and matrices, from the background
 * view, from toasts, and from the intents the screen starts. The static image paths, Dexter's
 * instance and the reward grant are reset around each test, because tests share them.
 */
package com.garralia.cuteandpaste.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.pbeactivities.PBEEraserActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFinalActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFirstActivity;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.cuteandpaste.utils.EditorView2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Native graphics mode makes drawing and getPixel work on real pixels, which the colour and alpha
 * assertions need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PBEFirstActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String root;

    /** As on a device, the app's files live under a "storage" folder: the screen reads backgrounds only from there. */
    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh temporary folder as external storage, so images from an earlier
        // test are not found.
        ShadowEnvironment.setExternalStoragePublicDirectory(Files.createTempDirectory("storage"));
        // The trailing slash lets the paths below be built by plain concatenation.
        root = app.getExternalFilesDir(null).getAbsolutePath() + "/";
        // Clears both static paths, so a test never sees the image left by an earlier one.
        AppConstants.sourceImagePath = AppConstants.IMAGE_PATH = null;
        // Dexter keeps one request at a time in a static; one another test left open would block this one
        org.robolectric.util.ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
    }

    @After
    public void tearDown() {
        // Only the rewarded background test turns this on, and it is turned off again so that
        // other tests see no video.
        com.google.android.gms.ads.rewarded.RewardedAd.grantRewardForTest = false;
    }

    /**
     * Writes a w x h PNG of one colour, making parent folders, and returns its path.
     */
    private String image(String path, int w, int h, int color) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Four backgrounds, b0 to b3, in this order of colours.
     */
    private static final int[] PACK = {Color.BLUE, Color.GREEN, Color.YELLOW, Color.CYAN};

    /** The cut image (100x100 red) over the background pack the home screen would extract. */
    private PBEFirstActivity open() throws Exception {
        for (int i = 0; i < PACK.length; i++) {
            // Each background gets a 60 px full image and a 20 px thumbnail of the same colour.
            image(root + AppConstants.APP_FOLDER + "/" + AppConstants.BACKGROUND_FOLDER + "/b" + i + ".png", 60, 60, PACK[i]);
            image(root + AppConstants.APP_FOLDER + "/" + AppConstants.THUMB_FOLDER + "/b" + i + ".png", 20, 20, PACK[i]);
        }
        return open(image(root + "photo.png", 100, 100, Color.RED));
    }

    private PBEFirstActivity open(String path) {
        // Permissions are granted on every open, so the screen's permission checks pass, unless a
        // test revokes one afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent intent = new Intent(app, PBEFirstActivity.class);
        // A null path sends no extra, which the first test uses to check that the screen closes.
        if (path != null) intent.putExtra("filePath", path);
        PBEFirstActivity activity = Robolectric.buildActivity(PBEFirstActivity.class, intent).setup().get();
        // Runs the work the screen posted while starting, such as loading images, before the test
        // looks.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float... xy) {
        // The floats are x, y pairs, one pair per pointer. For example, four values make a
        // two-pointer event.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are 0, precision is 1, and device, edge, source and flags are
        // 0. Pointer ids are 0 to n-1.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void tap(Activity activity, int list, int position) {
        RecyclerView rv = activity.findViewById(list);
        idle();
        // findViewByPosition returns null for rows not laid out, so the looper is idled first.
        View child = rv.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        // A down and an up at the same point with no move in between, at the row's centre, acts as
        // a tap on that row.
        rv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        rv.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        idle();
    }

    private static EditorView2 editor(Activity activity) {
        // The editor is the first child of rl_main. It is looked up again each time because the
        // eraser result puts a new editor there.
        return (EditorView2) ((ViewGroup) activity.findViewById(R.id.rl_main)).getChildAt(0);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int background(Activity activity) {
        ImageView view = activity.findViewById(R.id.iv_background);
        // The backgrounds are one colour, so any pixel identifies them. (5, 5) is inside even the
        // 20 px thumbnails.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5);
    }

    /** Erases with a tap at the view's centre: the stroke lands touchOffset above it. Returns that point in the bitmap. */
    private static float[] eraseAtCentre(EditorView2 editor) {
        float x = editor.getWidth() / 2f, y = editor.getHeight() / 2f;
        // The touch is made touchOffset below the centre, so the erase lands on the centre. The
        // inverse matrix maps that view point to bitmap coordinates.
        editor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y + editor.touchOffset));
        editor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y + editor.touchOffset));
        float[] point = {x, y};
        editor.inverseMatrix.mapPoints(point);
        return point;
    }

    private static int alphaAt(EditorView2 editor, float[] p) {
        return Color.alpha(editor.currentBitmap.getPixel((int) p[0], (int) p[1]));
    }

    /** Picks a picture in the source dialog and returns it through the crop screen. */
    private void pickAndCrop(PBEFirstActivity activity, String picture) {
        // Picks item 0 of the latest list dialog. The pick result and the crop result both return
        // the given file's Uri, the crop one in the crop_result extra.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture))));
        idle();
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop_result", Uri.fromFile(new File(picture))));
        idle();
    }

    private static Intent waitForStart(Activity activity) throws InterruptedException {
        // Up to 200 tries 20 ms apart, about 4 s, before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        throw new AssertionError("no screen opened");
    }

    @Test
    public void opensTheImageOverTheBackgroundOrEnds() throws Exception {
        PBEFirstActivity activity = open();
        EditorView2 editor = editor(activity);
        assertEquals(100, editor.currentBitmap.getWidth());
        assertEquals(Color.RED, editor.currentBitmap.getPixel(50, 50));
        // The screen starts on the second background, PACK[1].
        assertEquals(PACK[1], background(activity));

        // No path ends the screen with something_went_wrong. An empty file named .png ends it with
        // image_invalid.
        activity = open(null);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());

        File text = new File(root, "notes.png");
        new FileOutputStream(text).close();
        activity = open(text.getPath());
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithASingleBackgroundFile() throws Exception {
        // Only b0 exists, with no thumbnails, and the screen still opens with the cut image.
        image(root + AppConstants.APP_FOLDER + "/" + AppConstants.BACKGROUND_FOLDER + "/b0.png", 60, 60, Color.BLUE);
        PBEFirstActivity activity = open(image(root + "photo.png", 100, 100, Color.RED));
        assertFalse(activity.isFinishing());
        assertEquals(Color.RED, editor(activity).currentBitmap.getPixel(50, 50));
    }

    @Test
    public void moveDragsAndTwoFingersScale() throws Exception {
        PBEFirstActivity activity = open();
        // Row 0 of the bottom list turns on move mode.
        tap(activity, R.id.rv_bottom, 0);
        EditorView2 editor = editor(activity);
        float[] before = new float[9], after = new float[9];
        editor.drawMatrix.getValues(before);
        editor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        editor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 90));
        editor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 90));
        editor.drawMatrix.getValues(after);
        assertTrue(editor.isTransformed());
        // A one-finger drag of (30, 40) moves the translation by exactly that amount.
        assertEquals(before[Matrix.MTRANS_X] + 30, after[Matrix.MTRANS_X], 0.01);
        assertEquals(before[Matrix.MTRANS_Y] + 40, after[Matrix.MTRANS_Y], 0.01);

        editor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger starts 100 px from the first and then moves to 200 px away, so the
        // scale must double. The before array is reused here to hold the values after the pinch.
        editor.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        editor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        editor.drawMatrix.getValues(before);
        assertEquals(after[Matrix.MSCALE_X] * 2, before[Matrix.MSCALE_X], 0.01);
    }

    @Test
    public void eraseClearsUnderTheBrushAboveTheFinger() throws Exception {
        PBEFirstActivity activity = open();
        // Row 2 of the bottom list opens the erase panel.
        tap(activity, R.id.rv_bottom, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_erase).getVisibility());
        ((SeekBar) activity.findViewById(R.id.sb_distance)).setProgress(30);
        ((SeekBar) activity.findViewById(R.id.sb_erase)).setProgress(40);
        EditorView2 editor = editor(activity);
        // The asserted values give an offset of twice the distance progress (30 to 60) and a
        // radius of half the erase progress (40 to 20).
        assertEquals(60, editor.touchOffset);
        assertEquals(20, editor.brushRadius, 0.01);

        float[] erased = eraseAtCentre(editor);
        assertEquals(0, alphaAt(editor, erased));
        // The point under the finger, 60 px lower, stays fully opaque.
        float[] finger = {editor.getWidth() / 2f, editor.getHeight() / 2f + 60};
        editor.inverseMatrix.mapPoints(finger);
        assertEquals(255, alphaAt(editor, finger));
    }

    @Test
    public void undoRedoAndReset() throws Exception {
        PBEFirstActivity activity = open();
        tap(activity, R.id.rv_bottom, 2);
        EditorView2 editor = editor(activity);
        float[] erased = eraseAtCentre(editor);
        // Header row 1 undoes the erase and row 2 redoes it.
        tap(activity, R.id.rv_header, 1);
        assertEquals(255, alphaAt(editor, erased));
        tap(activity, R.id.rv_header, 2);
        assertEquals(0, alphaAt(editor, erased));

        // Header row 3, once confirmed, resets the image. A redo afterwards leaves the pixel
        // opaque.
        tap(activity, R.id.rv_header, 3);
        confirm();
        assertEquals(255, alphaAt(editor, erased));
        tap(activity, R.id.rv_header, 2);
        assertEquals(255, alphaAt(editor, erased));
    }

    @Test
    public void opacityAndContrast() throws Exception {
        PBEFirstActivity activity = open();
        // Header row 0 opens the opacity and contrast panel, and opacity progress 40 gives a view
        // alpha of 0.4.
        tap(activity, R.id.rv_header, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_opacity_contrast).getVisibility());
        EditorView2 editor = editor(activity);
        ((SeekBar) activity.findViewById(R.id.sb_opacity)).setProgress(40);
        assertEquals(0.4f, editor.getAlpha(), 0.001);

        ((SeekBar) activity.findViewById(R.id.sb_contrast)).setProgress(0);
        Bitmap shown = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(shown));
        // At contrast 0 the red image draws with red and green both near 128, meaning the colours
        // are pulled to mid-grey.
        int centre = shown.getPixel(editor.getWidth() / 2, editor.getHeight() / 2);
        assertEquals(128, Color.red(centre), 2);
        assertEquals(128, Color.green(centre), 2);
    }

    @Test
    public void backgroundsFreeLockedRewardedAndFromGallery() throws Exception {
        PBEFirstActivity activity = open();
        // Row 4 of the bottom list shows the backgrounds. The list has one more row than PACK, so
        // PACK[i] sits at row i + 1 and row 0 opens the picture source dialog.
        tap(activity, R.id.rv_bottom, 4);
        RecyclerView list = activity.findViewById(R.id.rv_back);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(PACK.length + 1, list.getAdapter().getItemCount());
        View lock3 = list.getLayoutManager().findViewByPosition(3).findViewById(R.id.iv_lock);
        assertEquals(View.VISIBLE, lock3.getVisibility());

        tap(activity, R.id.rv_back, 1);
        assertEquals(PACK[0], background(activity));

        tap(activity, R.id.rv_back, 3);
        // Row 3 asks for confirmation first. With no reward granted it shows the
        // no_video_available toast and keeps PACK[0].
        confirm();
        assertEquals(app.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());
        assertEquals(PACK[0], background(activity));

        com.google.android.gms.ads.rewarded.RewardedAd.grantRewardForTest = true;
        // With the reward granted, row 3 applies PACK[2] and unlocks item 3 only (4 stays locked).
        // After the looper is idled, its lock icon is hidden.
        tap(activity, R.id.rv_back, 3);
        confirm();
        assertEquals(PACK[2], background(activity));
        assertTrue(new AppUtils(activity).isUnlocked(3));
        assertFalse(new AppUtils(activity).isUnlocked(4));
        idle();
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(3).findViewById(R.id.iv_lock).getVisibility());

        tap(activity, R.id.rv_back, 0);
        pickAndCrop(activity, image(root + "beach.png", 40, 40, Color.MAGENTA));
        assertEquals(Color.MAGENTA, background(activity));
    }

    @Test
    public void addImageReplacesTheCutImage() throws Exception {
        PBEFirstActivity activity = open();
        // Row 3 of the bottom list, once confirmed, asks for a new picture. The cropped 60x30 blue
        // image replaces the cut image and switches to move mode.
        tap(activity, R.id.rv_bottom, 3);
        confirm();
        pickAndCrop(activity, image(root + "dog.png", 60, 30, Color.BLUE));
        EditorView2 editor = editor(activity);
        assertEquals(60, editor.currentBitmap.getWidth());
        assertEquals(Color.BLUE, editor.currentBitmap.getPixel(10, 10));
        assertTrue(editor.moveMode);
    }

    @Test
    public void autoSendsTheImageToTheEraserAndTakesItsResult() throws Exception {
        PBEFirstActivity activity = open();
        tap(activity, R.id.rv_bottom, 2);
        EditorView2 editor = editor(activity);
        eraseAtCentre(editor);
        // Row 1 of the bottom list writes the current, partly erased bitmap to sourceImagePath and
        // starts PBEEraserActivity.
        tap(activity, R.id.rv_bottom, 1);
        Intent eraser = waitForStart(activity);
        assertEquals(PBEEraserActivity.class.getName(), eraser.getComponent().getClassName());
        assertTrue(BitmapFactory.decodeFile(AppConstants.sourceImagePath).sameAs(editor.currentBitmap));

        AppUtils appUtils = new AppUtils(activity);
        // The green 80x70 file stands where the eraser writes its output. A cancelled result
        // ignores it: the same editor, source and mode are kept, and no toast is shown.
        image(appUtils.getOutputDirectory() + AppConstants.outputFileName + ".png", 80, 70, Color.GREEN);
        shadowOf(activity).receiveResult(eraser, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(editor, editor(activity));
        assertTrue(BitmapFactory.decodeFile(AppConstants.sourceImagePath).sameAs(editor.currentBitmap));
        assertEquals(null, ShadowToast.getLatestToast());
        assertTrue(editor.moveMode);
        tap(activity, R.id.rv_bottom, 1);
        eraser = waitForStart(activity);
        // An OK result replaces the editor with a new one that holds the output file.
        shadowOf(activity).receiveResult(eraser, Activity.RESULT_OK, null);
        idle();
        assertNotEquals(editor, editor(activity));
        assertEquals(80, editor(activity).currentBitmap.getWidth());
        assertEquals(Color.GREEN, editor(activity).currentBitmap.getPixel(5, 5));

        // Reset goes back to the first 100 px red image, not to the eraser's output.
        tap(activity, R.id.rv_header, 3);
        confirm();
        assertEquals(100, editor(activity).currentBitmap.getWidth());
        assertEquals(Color.RED, editor(activity).currentBitmap.getPixel(50, 50));
    }

    @Test
    public void nextCapturesTheLayoutForTheFinalEditor() throws Exception {
        PBEFirstActivity activity = open();
        // Camera is denied to show that Next works with storage permission alone. Header row 4
        // writes the drawing of rl_all to IMAGE_PATH and starts PBEFinalActivity.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA); // Next needs storage alone
        tap(activity, R.id.rv_header, 4);
        Intent next = waitForStart(activity);
        assertEquals(PBEFinalActivity.class.getName(), next.getComponent().getClassName());
        View all = activity.findViewById(R.id.rl_all);
        Bitmap shown = Bitmap.createBitmap(all.getWidth(), all.getHeight(), Bitmap.Config.ARGB_8888);
        all.draw(new Canvas(shown));
        Bitmap saved = BitmapFactory.decodeFile(AppConstants.IMAGE_PATH);
        assertTrue(saved.sameAs(shown));
        assertEquals(Color.RED, saved.getPixel(all.getWidth() / 2, all.getHeight() / 2));
    }
}
