/*
 * Drives the final editor screen, PBEFinalActivity, under Robolectric with native graphics. setUp
 * clears Dexter's static request, grants storage and camera permissions and writes a 200×150 solid
 * PNG. open sets AppConstants.IMAGE_PATH and builds the activity; helpers then tap toolbar items
 * at their on-screen centre, add a sticker through the picker dialog and send one- or two-finger
 * events to added views. Tests read the outcome from the EditorView's source bitmap and children,
 * the next started activity, the static AppConstants paths, the temp image on disk, dialogs and
 * toasts. Tool results are fed back by calling the static listeners on each tool activity.
 */
package com.garralia.cuteandpaste.finaleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.dialogs.ColorPickerDialog;
import com.garralia.cuteandpaste.editor.EditorView;
import com.garralia.cuteandpaste.pbeactivities.NeonBrushActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEArtActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEBlurActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFinalActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFolderActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEMagicBrushActivity;
import com.garralia.cuteandpaste.pbeactivities.PBETextureActivity;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.cuteandpaste.utils.StickerView;
import com.garralia.cuteandpaste.utils.TextArtView;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinalEditorTest {

    /**
     * Solid colours that tell the base image from the sticker, so a single pixel read in composed
     * output shows which one is on top.
     */
    private static final int IMAGE = Color.rgb(0, 0, 200), STICKER = Color.rgb(250, 0, 0);
    private PBEFinalActivity activity;
    private EditorView editor;
    private AppUtils appUtils;
    private String imagePath;

    @Before
    public void setUp() throws Exception {
        // Dexter keeps one request at a time in a static; one another test left open would block this one
        org.robolectric.util.ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Rewritten before every test; its 200 px width lets the opening test confirm the image is
        // shown unscaled.
        imagePath = png(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cut.png"), 200, 150, IMAGE);
    }

    private static String png(File file, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * The activity takes its input from the static AppConstants.IMAGE_PATH, so it must be set
     * before building. The idle runs main-looper work queued during start-up before the editor is
     * looked up.
     */
    private void open(String path) {
        AppConstants.IMAGE_PATH = path;
        activity = Robolectric.buildActivity(PBEFinalActivity.class).setup().get();
        idle();
        editor = activity.findViewById(R.id.photoEditorView);
        appUtils = new AppUtils(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one event with a pointer for each (x, y) pair, with ids 0, 1 and so on. For example,
     * (0, 0, 20, 0) gives two pointers 20 px apart.
     */
    private static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Every action is sent with the same coordinates, then the looper is idled so posted work
     * takes effect before the next assert.
     */
    private static void touch(View view, int[] actions, float... xy) {
        for (int action : actions)
            view.dispatchTouchEvent(event(action, xy));
        idle();
    }

    /** Touches an added view around its middle (its close icon sits in the top-left corner). */
    private static void touchItem(View view, int[] actions, float... dxy) {
        // Cloned so the caller's array is not changed. Even indices are x and get half the width,
        // odd ones are y and get half the height; for example, a 120×80 view turns (50, 30) into
        // (110, 70).
        float[] xy = dxy.clone();
        for (int i = 0; i < xy.length; i++)
            xy[i] += (i % 2 == 0 ? view.getWidth() : view.getHeight()) / 2f;
        touch(view, actions, xy);
    }

    /**
     * Press and release at one point, read as a tap.
     */
    private static final int[] TAP = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};

    /** Taps a toolbar button as a finger does: header (rv_header) or bottom (rv_bottom). */
    private void tool(int rvId, int position) {
        // findViewByPosition finds only laid-out items, so the position must be on screen without
        // scrolling; the tap lands at the item centre in the RecyclerView's coordinates.
        RecyclerView rv = activity.findViewById(rvId);
        View item = rv.getLayoutManager().findViewByPosition(position);
        touch(rv, TAP, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f);
    }

    private Class<?> started() throws Exception {
        // Pops the next started intent, so each call sees one start; returns null when none was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    private AlertDialog dialog() {
        // Asserts that the latest dialog is showing and casts it to the AppCompat AlertDialog the
        // screen builds.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private StickerView addSticker() throws Exception {
        // Two PNG stickers go in the sticker folder, plus a PNG written under a .txt name. The
        // grid must list two items, leaving out the .txt file even though its bytes are a valid
        // PNG.
        File dir = new File(appUtils.getStoragePath() + AppConstants.STICKER_FOLDER);
        dir.mkdirs();
        png(new File(dir, "a.png"), 60, 60, STICKER);
        png(new File(dir, "b.png"), 60, 60, Color.GREEN);
        png(new File(dir, "notes.txt"), 1, 1, Color.BLACK);
        // Bottom position 0 opens the sticker picker as a ColorPickerDialog fragment, found by
        // type among the attached fragments.
        tool(R.id.rv_bottom, 0);
        ColorPickerDialog picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof ColorPickerDialog) picker = (ColorPickerDialog) fragment;
        RecyclerView grid = picker.getView().findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Picking item 0 must dismiss the picker and add the sticker as the editor's last child.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertFalse(picker.isAdded());
        return (StickerView) editor.getChildAt(editor.getChildCount() - 1);
    }

    private Bitmap shown() {
        // The editor's source ImageView holds the current base image as a BitmapDrawable.
        return ((BitmapDrawable) editor.getSource().getDrawable()).getBitmap();
    }

    private String tempPath() {
        // The file the screen composes into before handing an image to a tool; tool results and
        // resets are also written there.
        return appUtils.getTempDirectory() + AppConstants.TEMP_IMAGE_NAME + ".png";
    }

    @Test
    public void opensOnCapturedImageAndLeavesOnInvalidOne() throws Exception {
        open(imagePath);
        assertEquals(200, shown().getWidth());
        assertEquals(IMAGE, shown().getPixel(100, 75));
        assertFalse(activity.isFinishing());

        File junk = new File(imagePath + ".txt");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not an image".getBytes());
        }
        // A missing file and a file of text both take the invalid-image path: the screen finishes
        // with a toast.
        for (String path : new String[]{imagePath + ".missing", junk.getPath()}) {
            open(path);
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void stickerIsPickedMovedScaledSelectedAndDeleted() throws Exception {
        open(imagePath);
        StickerView sticker = addSticker();
        BitmapDrawable drawn = (BitmapDrawable) ((android.widget.ImageView) sticker.findViewById(R.id.iv_sticker)).getDrawable();
        assertEquals(STICKER, drawn.getBitmap().getPixel(5, 5));

        // Pinch on the sticker: the first finger stays at the centre while the second is added 20
        // px right and moved to 40 px. The spacing doubles, so the scale becomes 2.
        touchItem(sticker, new int[]{MotionEvent.ACTION_DOWN}, 0, 0);
        touchItem(sticker, new int[]{MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)}, 0, 0, 20, 0);
        touchItem(sticker, new int[]{MotionEvent.ACTION_MOVE}, 0, 0, 40, 0);
        touchItem(sticker, new int[]{MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP}, 0, 0, 40, 0);
        assertEquals(2f, sticker.getScaleX(), 0.01f);
        float x = sticker.getX(), y = sticker.getY();
        // A one-finger drag by (50, 30) from the centre moves the sticker by the same amount in
        // parent coordinates, despite its scale of 2.
        touchItem(sticker, new int[]{MotionEvent.ACTION_DOWN}, 0, 0);
        touchItem(sticker, new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}, 50, 30);
        assertEquals(x + 50, sticker.getX(), 0.01f);
        assertEquals(y + 30, sticker.getY(), 0.01f);

        // A tool tap hides the selection; a tap on the sticker selects it again.
        tool(R.id.rv_bottom, 4);
        assertEquals(PBEFolderActivity.class, started());
        // Selection shows as the close icon plus the fl_border background; deselection hides the
        // icon and drops the background.
        View close = sticker.findViewById(R.id.iv_close);
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertNull(sticker.findViewById(R.id.fl_border).getBackground());
        touchItem(sticker, TAP, 0, 0);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertNotNull(sticker.findViewById(R.id.fl_border).getBackground());

        // Closing removes the sticker from the editor.
        close.performClick();
        assertNull(sticker.getParent());
        // With no added view left, the blur tool starts at once with no sticker prompt.
        tool(R.id.rv_header, 0);
        assertEquals(PBEBlurActivity.class, started());
    }

    @Test
    public void textIsAddedEditedAndDeleted() throws Exception {
        open(imagePath);
        // Bottom position 1 opens the add-text dialog.
        tool(R.id.rv_bottom, 1);
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.et_text)).setText("Hello");
        ((LinearLayout) add.findViewById(R.id.ll_colors)).getChildAt(2).performClick();
        ((LinearLayout) add.findViewById(R.id.ll_fonts)).getChildAt(2).performClick();
        // Colour child 2 and font child 2 are expected to give red and serif; the text is added as
        // editor child 1.
        press(add, DialogInterface.BUTTON_POSITIVE);
        TextArtView art = (TextArtView) editor.getChildAt(1);
        TextView text = art.findViewById(R.id.tv_text_art);
        assertEquals("Hello", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(Typeface.SERIF, text.getTypeface());

        // Tapping the text item reopens the dialog filled with its current text, and editing keeps
        // the colour.
        touchItem(art, TAP, 0, 0);
        AlertDialog edit = dialog();
        EditText field = edit.findViewById(R.id.et_text);
        assertEquals("Hello", field.getText().toString());
        field.setText("World");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("World", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());

        art.findViewById(R.id.iv_close).performClick();
        assertNull(art.getParent());
        tool(R.id.rv_header, 0);
        assertEquals(PBEBlurActivity.class, started());
    }

    @Test
    public void saveWritesTheComposedViewAndTheFolderListsIt() throws Exception {
        open(imagePath);
        addSticker();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA); // saving needs storage alone
        // Bottom position 3 saves the composed editor view, sticker included, into the save
        // directory under PBE_ followed by digits.
        tool(R.id.rv_bottom, 3);
        assertEquals(activity.getString(R.string.image_saved_successfully), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(appUtils.getSaveDirectory()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("PBE_\\d+\\.png"));
        Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
        // The width matches the editor view rather than the 200 px source; the sticker sits over
        // the centre and the base image shows at the corner.
        assertEquals(editor.getWidth(), file.getWidth());
        assertEquals(IMAGE, file.getPixel(3, 3));
        assertEquals(STICKER, file.getPixel(file.getWidth() / 2, file.getHeight() / 2));

        // A new PBEFolderActivity lists the save directory and must show exactly the one file.
        PBEFolderActivity folder = Robolectric.buildActivity(PBEFolderActivity.class).setup().get();
        idle();
        RecyclerView grid = folder.findViewById(R.id.rv_saved_images);
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void folderButtonOpensTheFolder() throws Exception {
        open(imagePath);
        tool(R.id.rv_bottom, 4);
        assertEquals(PBEFolderActivity.class, started());
    }

    @Test
    public void eachToolOpensOnTheShownImage() throws Exception {
        open(imagePath);
        // Header positions 0 to 3 map to these tool screens in order. With no added views, each
        // opens at once on the shown image, which is set in both imagePath and sourceImagePath.
        Class<?>[] header = {PBEBlurActivity.class, PBEMagicBrushActivity.class, PBETextureActivity.class, PBEArtActivity.class};
        for (int i = 0; i < header.length; i++) {
            tool(R.id.rv_header, i);
            assertEquals(header[i], started());
            assertEquals(imagePath, AppConstants.imagePath);
            assertEquals(imagePath, AppConstants.sourceImagePath);
        }
        // Bottom position 2 opens the neon brush, which is checked against imagePath only.
        tool(R.id.rv_bottom, 2);
        assertEquals(NeonBrushActivity.class, started());
        assertEquals(imagePath, AppConstants.imagePath);

        // With a sticker: No opens on the plain image, Yes on the composed temp image.
        addSticker();
        // With a sticker present, a tool tap asks first.
        tool(R.id.rv_header, 0);
        AlertDialog ask = dialog();
        assertEquals(activity.getString(R.string.sticker_added_on_image),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PBEBlurActivity.class, started());
        assertEquals(imagePath, AppConstants.imagePath);

        // Yes composes the editor into the temp file and passes that as sourceImagePath; its
        // centre shows the sticker and its corner the base image.
        tool(R.id.rv_header, 3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PBEArtActivity.class, started());
        assertEquals(tempPath(), AppConstants.sourceImagePath);
        Bitmap temp = BitmapFactory.decodeFile(tempPath());
        assertEquals(STICKER, temp.getPixel(temp.getWidth() / 2, temp.getHeight() / 2));
        assertEquals(IMAGE, temp.getPixel(3, 3));
    }

    @Test
    public void eachToolResultReplacesTheImageAndBecomesTheTempImage() throws Exception {
        open(imagePath);
        // Each tool returns its bitmap through a static listener on its activity, which must
        // already be set once the final screen is open.
        Runnable[] results = {
                () -> PBEBlurActivity.resultListener.onFocusResult(result(Color.YELLOW)),
                () -> PBEMagicBrushActivity.imageListener.onMagicBrushResult(result(Color.CYAN)),
                () -> PBETextureActivity.imageCallback.onTextureResult(result(Color.MAGENTA)),
                () -> PBEArtActivity.resultListener.onToonResult(result(Color.GRAY)),
                () -> NeonBrushActivity.imageListener.onFilterResult(result(Color.WHITE))};
        int[] colors = {Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.WHITE};
        // A sticker is added before each result. Applying the result clears all added views,
        // leaving the source alone at child 0, shows the bitmap and writes it to the temp path.
        for (int i = 0; i < results.length; i++) {
            addSticker();
            results[i].run();
            idle();
            assertEquals(1, editor.getChildCount());
            assertEquals(colors[i], shown().getPixel(10, 10));
            assertEquals(colors[i], BitmapFactory.decodeFile(tempPath()).getPixel(10, 10));
        }
        // The next tool opens on the result.
        tool(R.id.rv_header, 1);
        assertEquals(PBEMagicBrushActivity.class, started());
        // The last result is now the temp image, so the next tool gets the temp path instead of
        // the original.
        assertEquals(tempPath(), AppConstants.imagePath);
    }

    private static Bitmap result(int color) {
        // Solid bitmap; only its colour at (10, 10) is checked.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void resetBringsBackTheFirstImage() throws Exception {
        open(imagePath);
        // A blur result first replaces the image, so the reset has a change to undo.
        PBEBlurActivity.resultListener.onFocusResult(result(Color.YELLOW));
        idle();
        addSticker();
        // Header position 4 resets: added views go, and the first image comes back on screen and
        // in the temp file, with a toast.
        tool(R.id.rv_header, 4);
        assertEquals(1, editor.getChildCount());
        assertEquals(IMAGE, shown().getPixel(10, 10));
        assertEquals(IMAGE, BitmapFactory.decodeFile(tempPath()).getPixel(10, 10));
        assertEquals(activity.getString(R.string.image_reset_successfully), ShadowToast.getTextOfLatestToast());
    }
}
