/*
 * Tests the home screen under Robolectric. It covers the ad-settings fetch from a local stub
 * server into the Sugar database, extraction of the bundled packs into storage, the gallery pick
 * and crop chain to the cut screen, the folder card, permission refusal with the return from
 * settings, the store banner and the exit dialog. The start helper resets the permission library's
 * static instance, grants the three permissions if asked, and runs the activity through setup.
 * Tests then read started intents off the activity shadow and feed results back with
 * receiveResult, driving chained flows one step at a time.
 */
package com.garralia.cuteandpaste.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.pbeactivities.PBEFirstActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFolderActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEMActivity;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.stubs.AdServer;
import com.karumi.dexter.DexterActivity;
import com.orm.SugarRecord;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import pbedbmodel.SavedAdData;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Storage permissions come first and the camera last, so a test can grant entries 0 and 1 to
     * refuse only the camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * start(false) grants nothing itself, so permissions a test granted beforehand stay in force.
     */
    private PBEMActivity start(boolean granted) {
        // Dexter keeps one request at a time in a static; one another test left open would block this one
        org.robolectric.util.ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        return Robolectric.buildActivity(PBEMActivity.class).setup().get();
    }

    private static String startedClass(Activity activity) {
        // Returns the class of the next activity the screen started; if nothing was started,
        // getNextStartedActivity returns null and this call throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeFetchesTheAdSettingsToo() throws Exception {
        // The stub server's actual port is read back with port() when the base URL is built.
        AdServer server = new AdServer(0, "stubs/data/ads.json");
        try {
            // serverUrl is static and is read when home fetches the settings, so it is set before
            // start; the finally block stops the server even when an assert fails.
            AppUtils.serverUrl = "http://127.0.0.1:" + server.port() + "/";
            start(true);
            // The record with id 1 exists only once the background fetch has stored it, so the
            // test polls for it.
            SplashTest.waitFor(() -> SugarRecord.findById(SavedAdData.class, 1) != null);
            assertEquals("4", SugarRecord.findById(SavedAdData.class, 1).recycle_ad);
        } finally {
            server.stop();
        }
    }

    @Test
    public void missingPacksAreExtractedOnceAndPresentOnesAreLeft() throws Exception {
        PBEMActivity home = start(true);
        String storage = new AppUtils(home).getStoragePath();
        // Folder names are appended straight onto the storage path, so that path is expected to
        // end with a separator.
        for (String folder : new String[]{"bg/backgrounds", "bg/thumbs", "stickers", "textures", "masks"}) {
            assertTrue(folder, new File(storage + folder).list().length > 0);
        }
        // The bg.zip archive does not remain in storage after extraction.
        assertFalse(new File(storage, "bg.zip").exists());
        File sticker = new File(storage + "stickers").listFiles()[0];
        // A second start must leave this overwritten sticker alone, which shows packs already
        // present are not extracted again.
        Files.writeString(sticker.toPath(), "kept");
        start(true);
        assertEquals("kept", Files.readString(sticker.toPath()));
    }

    /**
     * Idling after the click lets the work the dialog button posted run before the test checks its
     * effects.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult pickAndStartCrop(PBEMActivity home) throws Exception {
        home.findViewById(R.id.cardViewGallery).performClick();
        // Item 0 of the source chooser leads to a GET_CONTENT pick, started for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A real 40x30 PNG in the cache is returned as the picked file Uri, which leads home to
        // start the cropper.
        File picture = new File(home.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        // The crop request is returned so callers can build the cropper from its intent and send
        // its result back to home.
        assertEquals(203, crop.requestCode);
        return crop;
    }

    @Test
    public void galleryPicksCropsAndOpensTheCutScreen() throws Exception {
        PBEMActivity home = start(true);
        ShadowActivity.IntentForResult crop = pickAndStartCrop(home);

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        // The cropper's own result is handed back to home as if the cropper had returned, which
        // starts the cut screen.
        shadowOf(home).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Intent cut = shadowOf(home).getNextStartedActivity();
        assertEquals(PBEFirstActivity.class.getName(), cut.getComponent().getClassName());
        // The filePath extra names a file that exists.
        assertTrue(new File(cut.getStringExtra("filePath")).isFile());
    }

    @Test
    public void cropWithoutAFileShowsImageInvalid() throws Exception {
        PBEMActivity home = start(true);
        // RESULT_OK with an empty intent carries no crop output, so home shows the invalid-image
        // toast.
        shadowOf(home).receiveResult(pickAndStartCrop(home).intent, Activity.RESULT_OK, new Intent());
        assertEquals(home.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderCardOpensTheFolderScreen() {
        PBEMActivity home = start(true);
        home.findViewById(R.id.cardViewFolder).performClick();
        assertEquals(PBEFolderActivity.class.getName(), startedClass(home));
    }

    @Test
    public void cameraRefusedStillCopiesThePacksAndOpensTheFolder() {
        // Storage is granted before start(false), which keeps it, so only the camera stays
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);
        PBEMActivity home = start(false);
        assertTrue(new File(new AppUtils(home).getStoragePath() + "stickers").isDirectory());
        home.findViewById(R.id.cardViewFolder).performClick();
        assertEquals(PBEFolderActivity.class.getName(), startedClass(home));
    }

    @Test
    public void refusedPermissionsLeadToSettingsAndAreAskedAgainOnReturn() {
        PBEMActivity home = start(false);
        // The missing packs start a request at once: refuse it for good.
        Intent dexter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        asking.onRequestPermissionsResult(42, PERMISSIONS, denied);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        // The gallery card stays enabled after Grant is pressed on the rationale.
        assertTrue(home.findViewById(R.id.cardViewGallery).isEnabled());
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The screen is handed back a CANCELED result from settings while all permissions are now
        // granted, and the packs are then extracted.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(new File(new AppUtils(home).getStoragePath() + "stickers").isDirectory());
    }

    @Test
    public void bannerAsksThenOpensTheStoreLink() {
        PBEMActivity home = start(true);
        home.findViewById(R.id.iv_banner).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive opens the store link parsed from the string resource.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.parse(home.getString(R.string.store_link)), store.getData());

        home.findViewById(R.id.iv_banner).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative only closes the dialog, and nothing is started.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeLeaving() {
        PBEMActivity home = start(true);
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // No closes the exit dialog and keeps home open.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        // The second exit dialog holds the exit ad view, and Yes finishes home.
        assertNotNull(exit.findViewById(R.id.adViewExit));
        exit.findViewById(R.id.btn_yes).performClick();
        assertTrue(home.isFinishing());
    }
}
