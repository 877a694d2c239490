/*
 * Robolectric tests with native graphics drive the home screen ccMActivity through its gallery,
 * camera and folder icons, its activity results, the back-button exit dialog and resume. Pictures
 * are real JPEGs carrying an EXIF orientation, so the rotation applied before the cut screen shows
 * in pixel colours and size. The exit-dialog test serves a catalogue from a local CatalogueServer
 * and checks both the list shown and the copy kept in ccpoliDataBase, online and offline. Helpers
 * idle the main looper, poll for background work, set private fields by reflection and fake
 * network state through the ConnectivityManager shadow.
 */
package com.garralia.cuteandpaste.oldhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.ccpoliDataBase;
import com.garralia.cuteandpaste.code.ccCommanUtil;
import com.garralia.cuteandpaste.code.ccMActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFirstActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFolderActivity;
import com.garralia.stubs.CatalogueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ccMActivityTest {
    /**
     * A fresh instance is made per test, so each test reads the Robolectric application current
     * for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 400 times, 25 ms apart (about 10 seconds), idling the main looper between
     * tries. The final assertTrue makes a timeout fail the test instead of returning silently.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on ccMActivity itself, not on its
        // superclasses; any other name throws NoSuchFieldException.
        Field field = ccMActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A JPEG, red on its left half and blue on its right, with the given EXIF orientation. */
    private static File photo(File file, int orientation) throws Exception {
        // 40 wide by 20 high: columns 0 to 19 stay red and 20 to 39 turn blue. A 90-degree turn
        // makes it 20 wide by 40 high, with the left (red) half on top.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) bitmap.setPixel(x, y, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG colour drift small, within the 40-per-channel tolerance of
            // near.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Orientation is added afterwards as a tag only; the stored pixels stay unrotated, so an
        // upright result proves the activity applied the turn.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The picture handed to the cut screen, checked to be upright: red on top after a turn of 90. */
    private static Bitmap cutScreenPicture(ccMActivity activity) {
        // Takes the next started intent, so each call consumes it; the picture is decoded from the
        // file path the activity passed in the filePath extra.
        Intent cut = shadowOf(activity).getNextStartedActivity();
        assertEquals(PBEFirstActivity.class.getName(), cut.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return BitmapFactory.decodeFile(cut.getStringExtra("filePath"));
    }

    private static boolean near(int color, int expected) {
        // Compares only red and blue within 40 each, enough to tell the two halves apart despite
        // JPEG smoothing; green is ignored.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    @Test
    public void galleryPickOpensTheUprightPictureInTheCutScreen() throws Exception {
        ccMActivity activity = Robolectric.buildActivity(ccMActivity.class).setup().get();
        activity.findViewById(R.id.gallery_icon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Request code 2 marks a gallery pick, while the camera test expects 1.
        assertEquals(2, pick.requestCode);
        File picked = photo(new File(app.getCacheDir(), "picked.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
        // The result carries a file Uri as its data, standing for what a gallery app would return.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Bitmap shown = cutScreenPicture(activity);
        // Width 20 and height 40 show the 40x20 source was turned; pixel (10, 5) lies in the top
        // half and must be red, pixel (10, 35) in the bottom half and blue.
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertTrue(near(shown.getPixel(10, 5), Color.RED));
        assertTrue(near(shown.getPixel(10, 35), Color.BLUE));

        ccMActivity again = Robolectric.buildActivity(ccMActivity.class).setup().get();
        again.findViewById(R.id.gallery_icon).performClick();
        // A .jpg name with text content, so the picture must fail to decode.
        File text = new File(app.getCacheDir(), "notes.jpg");
        Files.write(text.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(text)));
        assertEquals("Image not in proper format.", ShadowToast.getTextOfLatestToast());
        // On a bad picture the activity is expected to toast, start a fresh ccMActivity and finish
        // itself.
        assertEquals(ccMActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void cameraPictureOpensInTheCutScreenAndCancelLetsTheIconsAnswer() throws Exception {
        // FileProvider keeps each authority's folders in a static; an earlier test's folders differ
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ccMActivity activity = Robolectric.buildActivity(ccMActivity.class).setup().get();
        activity.findViewById(R.id.camera_icon).performClick();
        // Clicked twice, but only one capture request may be started; the null check after the
        // asserts confirms the second click started nothing.
        activity.findViewById(R.id.camera_icon).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(1, capture.requestCode);
        // The camera is told to write into a FileProvider Uri under the app's configured
        // authority, with write permission granted by the intent flag checked next.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getString(R.string.file_provider_authority), output.getAuthority());
        assertTrue((capture.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A cancelled capture with no data must leave the icons usable: the next click starts a
        // new capture.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.camera_icon).performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        File taken = photo(new File(app.getCacheDir(), "taken.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) { // the camera writes through the Uri
            Files.copy(taken.toPath(), out);
        }
        // The OK result carries no data, so the activity has to read the photo from the output Uri
        // it created itself.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Bitmap shown = cutScreenPicture(activity);
        // Height 40 from a 40x20 source shows the EXIF turn was applied to the camera picture too.
        assertEquals(40, shown.getHeight());
        assertTrue(near(shown.getPixel(10, 5), Color.RED));
    }

    @Test
    public void folderIconOpensTheFolderScreen() {
        ccMActivity activity = Robolectric.buildActivity(ccMActivity.class).setup().get();
        activity.findViewById(R.id.folder_icon).performClick();
        assertEquals(PBEFolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets both the Wi-Fi and mobile entries, so each call fully replaces the faked connectivity
     * state.
     */
    private void network(boolean wifi, boolean mobile) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
    }

    private static NetworkInfo info(int type, String name, boolean connected) {
        // Arguments are detailed state, network type, subtype 0, available true and connected; the
        // state and the connected flag agree.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // The type name is set directly on the object so that the info reports WIFI or MOBILE as
        // given.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    private Dialog exitDialog(ActivityController<ccMActivity> controller) {
        // Back is expected to open the exit dialog instead of leaving; idling lets it show before
        // the latest dialog is read.
        controller.get().onBackPressed();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitDialogListsTheCatalogueOnlineAndTheStoredListOffline() throws Exception {
        // Permission, a mounted card and registered StatFs block counts (100000 total, 60000 free
        // and available) are set up so the icon downloads can be written to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 60000);
        File folder = new File(app.getCacheDir(), "catalogue");
        folder.mkdirs();
        File catalogue = new File(folder, "catalogue.json");
        // Port 0 is passed; the URLs below use getPort() to learn the bound port.
        CatalogueServer server = new CatalogueServer(catalogue, 0);
        try {
            String icons = "http://127.0.0.1:" + server.getPort() + "/icons/";
            // One JSON array under a single key, each entry holding an id, a name, an icon URL on
            // the stub server and a market link ending in its index.
            StringBuilder json = new StringBuilder("{\"Photo Background Editor Back\":[");
            String[] names = {"Sketch", "Collage", "Frames"};
            for (int i = 0; i < names.length; i++) {
                Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                // Each icon gets a different red level (0, 40, 80) so the three files differ.
                icon.eraseColor(Color.rgb(40 * i, 200, 90));
                try (FileOutputStream out = new FileOutputStream(new File(folder, names[i] + ".png"))) {
                    icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                json.append(i > 0 ? "," : "").append("{\"id\":\"").append(i).append("\",\"appname\":\"").append(names[i])
                        .append("\",\"image\":\"").append(icons).append(names[i]).append(".png\",\"link\":\"market://details?id=app")
                        .append(i).append("\"}");
            }
            // Cut before the full array is closed: everything up to and including the first
            // object's closing brace, plus "]}", giving a one-app catalogue with only Sketch.
            String one = json.substring(0, json.indexOf("},") + 1) + "]}";
            Files.write(catalogue.toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));

            // Mobile connected with Wi-Fi down counts as online.
            network(false, true);
            ActivityController<ccMActivity> controller = Robolectric.buildActivity(ccMActivity.class).setup();
            // Points the private url field at the stub after setup, so the fetch triggered by the
            // exit dialog uses it.
            setField(controller.get(), "url", server.getUrl());
            Dialog dialog = exitDialog(controller);
            ccpoliDataBase dataBase = new ccpoliDataBase(app);
            // The fetch runs in the background; waiting until the database holds all three rows
            // ensures the list is filled.
            await(() -> dataBase.alltheme().getCount() == names.length);
            ListView list = dialog.findViewById(R.id.list);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(names.length, list.getAdapter().getCount());
            // The downloaded icons are expected in this folder on external storage, named by their
            // app name.
            String iconDir = Environment.getExternalStorageDirectory() + "/Android/data/.2131165249/";
            assertTrue(new File(iconDir, "Frames.png").isFile());
            // Row 1 is the second entry, Collage; clicking it must open its market link ending in
            // app1.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("Collage", ((TextView) row.findViewById(R.id.row_name)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.row_icon)).getDrawable());
            row.performClick();
            assertEquals(Uri.parse("market://details?id=app1"), shadowOf(controller.get()).getNextStartedActivity().getData());
            // The no button only dismisses the dialog; the activity stays open.
            dialog.findViewById(R.id.btn_no).performClick();
            assertFalse(dialog.isShowing());

            // With both networks down, the dialog must still list the three apps from the stored
            // database copy.
            network(false, false);
            dialog = exitDialog(controller);
            assertEquals(names.length, ((ListView) dialog.findViewById(R.id.list)).getAdapter().getCount());
            dialog.dismiss();
            // Once the stored copy is cleared while offline, the dialog can only show the
            // no-internet text.
            dataBase.clear();
            dialog = exitDialog(controller);
            TextView txt = dialog.findViewById(R.id.txt);
            assertEquals(app.getString(R.string.no_internet), txt.getText().toString());
            dialog.dismiss();
            // Serving a catalogue of one app and going online again refills the database with
            // exactly one row, which the list then shows.
            Files.write(catalogue.toPath(), one.getBytes(StandardCharsets.UTF_8)); // a catalogue of one app
            network(false, true);
            dialog = exitDialog(controller);
            await(() -> dataBase.alltheme().getCount() == 1);
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.list).getVisibility());
            // The yes button is the way out: it finishes the activity.
            dialog.findViewById(R.id.btn_yes).performClick();
            assertTrue(controller.get().isFinishing());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void resumeClearsTheSharedBitmaps() {
        // The activity is paused first so the shared statics can be filled before resume runs.
        ActivityController<ccMActivity> controller = Robolectric.buildActivity(ccMActivity.class).setup().pause();
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // All four statics point to one 2x2 bitmap; resume must null every one of them.
        ccCommanUtil.img_cut = ccCommanUtil.background = ccCommanUtil.bitErase = ccCommanUtil.bitmap = bitmap;
        controller.resume();
        assertNull(ccCommanUtil.img_cut);
        assertNull(ccCommanUtil.background);
        assertNull(ccCommanUtil.bitErase);
        assertNull(ccCommanUtil.bitmap);
    }
}
