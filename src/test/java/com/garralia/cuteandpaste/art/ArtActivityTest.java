/*
 * Drives PBEArtActivity against a local ArtServer that listens on a free port, with the art URLs
 * pointed at it. setUp writes a 200x100 red and blue photo as the editor's source image and saves
 * an ad settings row. Each test opens the activity, waits for the effect strip, and then taps
 * effects, the reward dialog, save or back while the looper is idled. Static state shared with the
 * app (reward grant, result listener, preview bitmap) is reset in tearDown, because later tests
 * would otherwise inherit it.
 */
package com.garralia.cuteandpaste.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.garralia.cuteandpaste.Application;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.editor.EditorView;
import com.garralia.cuteandpaste.pbeactivities.PBEArtActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFinalActivity;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.stubs.ArtServer;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import pbedbmodel.SavedAdData;

/** The art tool against the art service stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtActivityTest {
    private ArtServer server;
    private final android.content.Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the server pick any free port, which getPort then reports.
        server = new ArtServer(0);
        String base = "http://127.0.0.1:" + server.getPort() + "/art/";
        // Both the configured art URL and the effects list URL are set, so every request the
        // screen makes reaches the local server.
        Application.config.setProperty("art_url", base);
        AppUtils.artEffectsUrl = base + "effects";
        // Starts with rewards not granted, so a locked effect first shows the no video case.
        RewardedAd.grantRewardForTest = false;
        // a 200x100 picture: red left half, blue right half
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                photo.setPixel(x, y, x < 100 ? Color.rgb(220, 40, 30) : Color.rgb(30, 60, 200));
        File file = new File(context.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppConstants.sourceImagePath = file.getPath();
        // SavedAdData.save uses the id "1" as the row id, so this writes row 1 each time. Without
        // that row the screen closes, as closesWithoutImageArtUrlOrAdData shows by deleting it.
        new SavedAdData("1", "3", "1", "", "").save();
    }

    @After
    public void tearDown() {
        server.stop();
        RewardedAd.grantRewardForTest = false;
        PBEArtActivity.resultListener = null;
        PBEFinalActivity.previewBitmap = null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms intervals, about 10 s in all. Each poll idles the main
        // looper, so callbacks posted from network threads run. The final assertion fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static Object field(Object target, String name) throws Exception {
        // The field is always looked up on PBEArtActivity, so the target must be that activity.
        Field field = PBEArtActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Bitmap shown(PBEArtActivity activity) {
        // The cast assumes the art image view holds a BitmapDrawable, which is how these tests
        // read the image shown.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewArt)).getDrawable()).getBitmap();
    }

    /** Opens the tool and waits for the effect strip. */
    private PBEArtActivity open() throws Exception {
        PBEArtActivity activity = Robolectric.buildActivity(PBEArtActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // getChildCount counts only rows laid out, so this waits until there is one visible row
        // for each entry of ArtServer.EFFECTS.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == ArtServer.EFFECTS.length);
        return activity;
    }

    private static void tapEffect(PBEArtActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Clicks the thumbnail inside the row, which is the view carrying the click handler in
        // these tests.
        list.getChildAt(position).findViewById(R.id.imageView).performClick();
    }

    @Test
    public void opensOnTheEditorImageAndListsTheEffects() throws Exception {
        PBEArtActivity activity = open();
        // The 200x100 photo is shown scaled to 960x480, keeping its 2:1 ratio.
        assertEquals(960, shown(activity).getWidth());
        assertEquals(480, shown(activity).getHeight());
        // encodedImage holds the Base64 JPEG that is sent to the service. It is checked to be
        // 960x510, with red on the left and blue on the right. The tolerance of 12 allows for JPEG
        // loss.
        byte[] jpeg = Base64.decode((String) field(activity, "encodedImage"), Base64.DEFAULT);
        Bitmap upload = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(960, upload.getWidth());
        assertEquals(510, upload.getHeight());
        assertEquals(220, Color.red(upload.getPixel(100, 300)), 12);
        assertEquals(200, Color.blue(upload.getPixel(800, 300)), 12);

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < ArtServer.EFFECTS.length; i++) {
            View item = list.getChildAt(i);
            assertNotNull(((ImageView) item.findViewById(R.id.imageView)).getDrawable());
            // ids below AppConstants.FREE_ITEMS are free, the others locked
            boolean locked = Integer.parseInt(ArtServer.EFFECTS[i][0]) >= AppConstants.FREE_ITEMS;
            assertEquals(locked ? View.VISIBLE : View.GONE, item.findViewById(R.id.relativeLocked).getVisibility());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closesWithoutImageArtUrlOrAdData() throws Exception {
        // A missing source file closes the screen with the image_invalid toast.
        AppConstants.sourceImagePath = new File(context.getFilesDir(), "missing.png").getPath();
        PBEArtActivity activity = Robolectric.buildActivity(PBEArtActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());

        // An empty art URL closes the screen with art_effect_down.
        Application.config.setProperty("art_url", "");
        activity = Robolectric.buildActivity(PBEArtActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.art_effect_down), ShadowToast.getTextOfLatestToast());

        Application.config.setProperty("art_url", "http://127.0.0.1:" + server.getPort() + "/art/");
        SavedAdData.deleteAll(SavedAdData.class);
        // The toast is reset so that the next assertion sees a toast from this launch and not the
        // one left from the previous case.
        ShadowToast.reset();
        activity = Robolectric.buildActivity(PBEArtActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.art_effect_down), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appliesAnEffectThroughTheService() throws Exception {
        PBEArtActivity activity = open();
        tapEffect(activity, 0); // cartoon
        // The shown image becomes 478 px high, unlike the 480 px original, so the height change
        // marks the effect result replacing the photo.
        waitFor(() -> shown(activity).getHeight() == 478);
        Bitmap art = shown(activity);
        assertEquals(960, art.getWidth());
        // the cartoon effect cuts each colour to four levels
        for (int pixel : new int[]{art.getPixel(100, 300), art.getPixel(800, 300)})
            for (int channel : new int[]{Color.red(pixel), Color.green(pixel), Color.blue(pixel)})
                assertEquals(0, channel % 85);
        assertEquals(Color.rgb(255, 0, 0), art.getPixel(100, 300));
    }

    @Test
    public void serviceErrorShowsSomethingWentWrong() throws Exception {
        PBEArtActivity activity = open();
        // Changed after the screen opened, so the effect request goes to a path the server does
        // not serve. The result is the something_went_wrong toast, and the shown image keeps its
        // 480 px height.
        Application.config.setProperty("art_url_key", "/missing");
        tapEffect(activity, 0);
        String failed = context.getString(R.string.something_went_wrong);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(480, shown(activity).getHeight());
    }

    @Test
    public void failedDownloadLetsTheAdDialogClose() throws Exception {
        // Set before opening, so the result download points at a missing folder. A native ad
        // object is placed by reflection so that the ad dialog is shown during the request. The
        // dialog must end with its OK row visible, the art_not_applied message, and an OK button
        // that closes it.
        Application.config.setProperty("art_output_file_link_key_folder", "gone/");
        PBEArtActivity activity = open();
        Field ad = PBEArtActivity.class.getDeclaredField("nativeAd");
        ad.setAccessible(true);
        ad.set(activity, new com.google.android.gms.ads.formats.UnifiedNativeAd());
        tapEffect(activity, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.findViewById(R.id.linearOk).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.art_not_applied),
                ((android.widget.TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lockedEffectOpensAfterARewardedVideo() throws Exception {
        PBEArtActivity activity = open();
        // The last effect in ArtServer.EFFECTS, which the test file marks as id 3 and locked.
        int locked = ArtServer.EFFECTS.length - 1; // "mono", id 3
        tapEffect(activity, locked);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Watching with no reward granted gives the no_video_available toast and leaves the image
        // unchanged.
        dialog.findViewById(R.id.ll_watch).performClick();
        assertEquals(context.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());
        assertEquals(480, shown(activity).getHeight());

        // With the reward granted, the same effect applies. Its pixels come out grey (equal
        // channels), its id is saved as unlocked, and its lock overlay is hidden.
        RewardedAd.grantRewardForTest = true; // the test's own grant
        tapEffect(activity, locked);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_watch).performClick();
        waitFor(() -> shown(activity).getHeight() == 478);
        int pixel = shown(activity).getPixel(100, 300);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
        assertTrue(new AppUtils(activity).isUnlocked(ArtServer.EFFECTS[locked][0]));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, list.getChildAt(locked).findViewById(R.id.relativeLocked).getVisibility());
    }

    @Test
    public void saveHandsTheArtToTheFinalEditor() throws Exception {
        // The final editor needs an image path to open. It is opened before the art tool so that
        // it can receive the saved art.
        AppConstants.IMAGE_PATH = AppConstants.sourceImagePath;
        PBEFinalActivity editor = Robolectric.buildActivity(PBEFinalActivity.class).setup().get();
        EditorView editorView = editor.findViewById(R.id.photoEditorView);
        PBEArtActivity activity = open();
        // Saving before any effect only shows please_add_art and keeps the screen open.
        activity.findViewById(R.id.linearSave).performClick();
        assertEquals(context.getString(R.string.please_add_art), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        tapEffect(activity, 0);
        waitFor(() -> shown(activity).getHeight() == 478);
        activity.findViewById(R.id.linearSave).performClick();
        waitFor(activity::isFinishing);
        Bitmap art = shown(activity);
        // The final editor shows the very Bitmap object that the art screen shows, not a copy. The
        // saved PNG in the save directory has the art's 478 px height.
        assertSame(art, ((BitmapDrawable) editorView.getSource().getDrawable()).getBitmap());
        File saved = new File(new AppUtils(activity).getSaveDirectory(), AppConstants.outputFileName + ".png");
        assertEquals(478, BitmapFactory.decodeFile(saved.getPath()).getHeight());
    }

    @Test
    public void backWritesThePreviewAndLeavesTheEditorImage() throws Exception {
        // The listener throws if back delivers a result. The 30 px height of the saved file shows
        // that back writes this 40x30 preview bitmap and not the 478 px art.
        PBEFinalActivity.previewBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        PBEArtActivity.resultListener = bitmap -> { throw new AssertionError("no result on back"); };
        PBEArtActivity activity = open();
        tapEffect(activity, 0);
        waitFor(() -> shown(activity).getHeight() == 478);
        activity.onBackPressed();
        waitFor(activity::isFinishing);
        File saved = new File(new AppUtils(activity).getSaveDirectory(), AppConstants.outputFileName + ".png");
        assertEquals(30, BitmapFactory.decodeFile(saved.getPath()).getHeight());
    }
}
