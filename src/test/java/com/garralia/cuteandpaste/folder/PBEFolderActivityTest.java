/*
 * Drives the saved-pictures folder screen under Robolectric with native graphics, writing real PNG
 * files into the app's save directory and then opening the screen through an Intent. Each test
 * first grants or withholds the storage and camera permissions, then opens the screen and idles
 * the main looper. It then checks the grid, the empty-state view, dialogs, toasts and started
 * activities. Taps are sent as real touch events on a grid the test lays out itself. The share
 * file, which appears only after a wait, is polled for.
 */
package com.garralia.cuteandpaste.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.pbeactivities.PBEFolderActivity;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PBEFolderActivityTest {
    /**
     * Order matters: one test grants only entries 0 and 1 so that just the camera is refused, and
     * another builds a denied-results array of this same length.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * One application serves every test for permission grants, strings, the cache directory and
     * the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDexter() {
        // Dexter keeps one request at a time in a static; a request another test left open would block this one
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    /** Saves a picture into the save folder the way the final editor does (PBE_<seconds>.png). */
    private File save(String name, int color) throws Exception {
        // The directory comes from AppUtils on a throwaway plain Activity, the same call the tests
        // later make on the folder screen itself, so files land where the screen lists them.
        String dir = new AppUtils(Robolectric.buildActivity(Activity.class).get()).getSaveDirectory();
        // The 60x40 size is checked later: the preview test expects width 60, and the share test
        // reads pixel (30, 20), the centre.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour decoded back from the share file can be compared
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A null from leaves the extra unset, giving the browse mode; "Post" gives the pick mode that
     * returns a path. setup() runs the lifecycle through resume, and the idle drains work posted
     * during it.
     */
    private PBEFolderActivity open(String from) {
        Intent intent = new Intent(app, PBEFolderActivity.class);
        if (from != null) intent.putExtra("from", from);
        PBEFolderActivity activity = Robolectric.buildActivity(PBEFolderActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 seconds), idling the looper between tries so
     * posted results get delivered; if the condition is still false at the end the final assert
     * fails.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.rv_saved_images);
    }

    private static void tap(Activity activity, int position) {
        // A second tap within the double-tap time would be a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The explicit measure and layout at 640x800 give the cells real bounds, so
        // findViewByPosition returns a view whose centre can be hit.
        RecyclerView grid = grid(activity);
        grid.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 640, 800);
        View cell = grid.getLayoutManager().findViewByPosition(position);
        // The touch goes to the cell's centre; for example, a cell laid out at left 320 with width
        // 320 gives x = 480.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart make a single short tap, not a long press or a
        // drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The screen writes the tapped picture to images/share.png in the cache, and the share tests
     * read it back from there.
     */
    private static File shareFile() {
        return new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "images"), "share.png");
    }

    @Test
    public void listsSavedPicturesInTwoColumnsOrShowsTheEmptyState() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        save("PBE_1700000001.png", Color.RED);
        save("PBE_1700000002.png", Color.BLUE);
        // Only names with the PBE_ prefix count, so three files on disk give two grid items.
        save("output.png", Color.GREEN); // a tool's output, not a saved picture
        PBEFolderActivity activity = open(null);
        RecyclerView grid = grid(activity);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_nofav).getVisibility());

        // only the tool's output is left: no saved picture, so the empty state shows
        for (File file : new File(new AppUtils(activity).getSaveDirectory()).listFiles()) if (file.getName().startsWith("PBE_")) file.delete();
        // A new screen is opened so the folder is listed again after the deletes.
        PBEFolderActivity empty = open(null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ll_nofav).getVisibility());
        assertEquals(View.GONE, grid(empty).getVisibility());
    }

    @Test
    public void tapShowsThePreviewAndWritesTheShareFile() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        save("PBE_1700000001.png", Color.GREEN);
        PBEFolderActivity activity = open(null);
        tap(activity, 0);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // A width of 60 shows the preview holds the saved picture at its own size.
        assertEquals(60, shown.getWidth());
        // The share file is written only after a delay, so the test polls for a non-empty file
        // before decoding it.
        await(() -> shareFile().length() > 0);
        Bitmap shared = BitmapFactory.decodeFile(shareFile().getPath());
        assertEquals(Color.GREEN, shared.getPixel(30, 20));
    }

    @Test
    public void shareSendsTheCacheFileThroughTheFileProvider() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        save("PBE_1700000001.png", Color.GREEN);
        PBEFolderActivity activity = open(null);
        tap(activity, 0);
        await(() -> shareFile().length() > 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The content URI's authority equals the app's package name.
        assertEquals("com.garralia.cuteandpaste", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver yields exactly as many bytes as the cache file
            // holds, so the URI serves that file.
            assertEquals(shareFile().length(), in.readAllBytes().length);
        }

        // With activity checking on, a started intent that no activity resolves makes the next
        // share click take the no-app path, which shows the toast.
        shadowOf(app).checkActivities(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.img_share).performClick();
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheFileAndTheLastOneLeavesTheEmptyState() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        File first = save("PBE_1700000001.png", Color.RED);
        File second = save("PBE_1700000002.png", Color.BLUE);
        PBEFolderActivity activity = open(null);
        // Position 0 is tapped both times: first sits there at the start, and once it is deleted
        // second moves up into position 0.
        for (File file : new File[] {first, second}) {
            tap(activity, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.img_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(file.exists());
        }
        assertEquals(0, grid(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_nofav).getVisibility());
        assertEquals(View.GONE, grid(activity).getVisibility());
    }

    @Test
    public void pickModeReturnsTheTappedPathAndBackCancels() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        save("PBE_1700000001.png", Color.RED);
        File picked = save("PBE_1700000002.png", Color.BLUE);
        PBEFolderActivity activity = open("Post");
        // Position 1 holds the second saved file, so its absolute path is what comes back in
        // filePath.
        tap(activity, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("filePath"));

        PBEFolderActivity back = open("Post");
        // Backing out of pick mode finishes the screen with RESULT_CANCELED and no path.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void cameraRefusedStillLoadsTheSavedPictures() throws Exception {
        // Storage is granted but the camera is not, and the screen still sets up the grid's
        // adapter.
        shadowOf(app).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);
        save("PBE_1700000001.png", Color.RED);
        PBEFolderActivity activity = open(null);
        assertTrue(grid(activity).getAdapter() != null);
    }

    @Test
    public void refusedPermissionAsksAgainAndSettingsGrantLoadsTheImages() throws Exception {
        save("PBE_1700000001.png", Color.RED);
        PBEFolderActivity activity = open(null);
        // With nothing granted, opening the screen starts the permission library's own activity;
        // building that activity from the intent lets the test deliver the results itself.
        Intent dexter = shadowOf(activity).getNextStartedActivity();
        DexterActivity prompt = Robolectric.buildActivity(DexterActivity.class, dexter).create().get();
        int[] denied = new int[PERMISSIONS.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every permission comes back refused.
        for (int i = 0; i < denied.length; i++) denied[i] = -1;
        prompt.onRequestPermissionsResult(42, PERMISSIONS, denied);
        idle();
        // Refused for good: only the dialog whose Grant goes to the settings
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // Grant leads to the app details settings, started for a result.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings;
        // Other activities may have been started for a result first, so they are skipped until the
        // settings intent comes up.
        do {
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!"android.settings.APPLICATION_DETAILS_SETTINGS".equals(settings.getAction()));
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // The screen is handed back a CANCELED result from settings while the permissions are now
        // granted, and it loads the one saved picture.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, grid(activity).getAdapter().getItemCount());
    }
}
