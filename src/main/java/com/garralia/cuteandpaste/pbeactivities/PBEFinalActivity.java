/*
 * Runs the last editing screen: it loads the image at AppConstants.IMAGE_PATH into an EditorView,
 * lays sticker and text overlays on it, and passes the picture to separate tool activities. Two
 * five-button toolbars send each tap to onToolClicked. Most actions there end in
 * saveAndRequestPermission, which stores an action tag in the field no. After Dexter grants
 * storage access, saveBitmap captures the editor view to a PNG and uses that tag to choose the
 * next step: open a tool, show a snackbar, or just update paths. Tool results come back through
 * the listener callbacks and are saved again under the "filterApplied" tag. The static bitmaps and
 * the AppConstants path fields are the state this code reads and writes across those steps.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.listeners.ButtonClickListener;
import com.garralia.cuteandpaste.listeners.BitmapCallback;
import com.garralia.cuteandpaste.listeners.ActivityLaunchListener;
import com.garralia.cuteandpaste.listeners.ToolSelectListener;
import com.garralia.cuteandpaste.listeners.FilterAppliedListener;
import com.garralia.cuteandpaste.listeners.RecyclerItemClickListener;
import com.garralia.cuteandpaste.listeners.ImageUpdateListener;
import com.garralia.cuteandpaste.listeners.BitmapCallback2;
import com.garralia.cuteandpaste.listeners.ResultListener;
import com.garralia.cuteandpaste.adapters.HeaderAdapter;
import com.garralia.cuteandpaste.adapters.BottomAdapter;
import com.garralia.cuteandpaste.editor.EditorView;
import com.garralia.cuteandpaste.editor.EditorCallback;
import com.garralia.cuteandpaste.editor.EditorMode;
import com.garralia.cuteandpaste.editor.PhotoEditor;
import com.garralia.cuteandpaste.editor.TextEditDialog;
import com.garralia.cuteandpaste.dialogs.ColorPickerDialog;
import com.garralia.cuteandpaste.pbemodels.ButtonModel;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.StickerView;
import com.garralia.cuteandpaste.utils.TextStyle;
import com.garralia.cuteandpaste.utils.TextArtView;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.cuteandpaste.utils.FrameSizeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PBEFinalActivity extends AppCompatActivity implements FilterAppliedListener,
        BitmapCallback, EditorCallback, ActivityLaunchListener,
        ImageUpdateListener, ButtonClickListener, ToolSelectListener,
        ResultListener, BitmapCallback2 {

    /**
     * Created at the start of onCreate and used for logging, toasts, snackbars, the progress
     * indicator and the temp and save directories; every later method assumes it is set.
     */
    private AppUtils appUtils;
    /**
     * Created and first loaded in onCreate; openActivityWithAd shows it only once it reports
     * loaded, and reloads it after each close.
     */
    public InterstitialAd interstitialAd;
    private RecyclerView rvHeader, rvBottom;
    /**
     * The content root (android.R.id.content), used as the anchor for every snackbar this screen
     * shows.
     */
    private View view;
    /**
     * Static, so both outlive this activity instance. originalBitmap is the first decoded image
     * and is what reset puts back on screen; previewBitmap is set when the user agrees to flatten
     * overlays before a tool, and cleared after a "filterApplied" save.
     */
    public static Bitmap previewBitmap, originalBitmap;
    private HeaderAdapter headerAdapter;
    private BottomAdapter bottomAdapter;
    /**
     * Both button lists are cleared and refilled on every refreshToolbars call, so their indexes
     * always run 0 to 4 in the order they are added.
     */
    private List<ButtonModel> headerList = new ArrayList<>();
    private List<ButtonModel> bottomList = new ArrayList<>();
    private PhotoEditor photoEditor;
    private EditorView photoEditorView;
    /**
     * Id counter for overlay views; pre-increment gives the first sticker or text id 1, the next
     * 2, and so on, and the onDelete handlers match on these ids.
     */
    private int layoutId = 0;
    /**
     * Kept only so clearSelection can turn off edit mode and borders on every sticker and text
     * view created here.
     */
    private ArrayList<StickerView> imageClipslist = new ArrayList<>();
    private ArrayList<TextArtView> textArtViews = new ArrayList<>();
    /**
     * Stays null until initFrameSize runs after the first layout pass; sticker and text views
     * receive whatever value it holds when they are created.
     */
    private FrameSizeHelper mFrameSizeHelper;

    /**
     * Pending action tag: "focus", "magicBrush", "texture", "toon", "reset", "filter",
     * "filterApplied" or "save". saveAndRequestPermission writes it, and the permission callback,
     * saveBitmap, the settings result and the permission dialog read it later, after the call that
     * set it has returned.
     */
    private String no = "";

    // Registered before the activity starts; re-checks the storage permission after returning from the app settings screen
    private final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Only the first entry of AppConstants.PERMISSIONS is checked here. If it
                        // is granted, the stored action is retried, and that retry asks Dexter
                        // again for both storage permissions before writing.
                        if (ContextCompat.checkSelfPermission(PBEFinalActivity.this, AppConstants.PERMISSIONS[0])
                                == PackageManager.PERMISSION_GRANTED) {
                            saveAndRequestPermission(no);
                        }
                    });



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On any API level above Gingerbread the thread policy permits every operation, so the
        // bitmap decode below and the PNG writes in saveBitmap, which all run on the main thread,
        // are not flagged by StrictMode.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        setContentView(R.layout.pbeactivity_final);

        appUtils = new AppUtils(this);

        appUtils.logScreen("Final Activity");
        // The ad unit id must be set before loadAd; the first load starts here so an ad may be
        // ready by the time the user opens doodle or folder.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        loadInterstitialAd();

        view = findViewById(android.R.id.content);

        rvHeader = findViewById(R.id.rv_header);
        rvBottom = findViewById(R.id.rv_bottom);

        photoEditorView = findViewById(R.id.photoEditorView);

        // Each of these dialog and tool objects gets this activity as its listener; the references
        // are local to onCreate and are not kept in fields.
        ColorPickerDialog mColorPickerDialog = new ColorPickerDialog();
        mColorPickerDialog.setBitmapListener(this);
        mColorPickerDialog.setRefreshListener(this);
        mColorPickerDialog.setTextListener(this);

        PBEBlurActivity blurFragment = new PBEBlurActivity();

        PBETextureActivity textureActivity = new PBETextureActivity();
        textureActivity.setListener(PBEFinalActivity.this);

        PBEMagicBrushActivity magicBrushActivity = new PBEMagicBrushActivity();
        magicBrushActivity.setListener(PBEFinalActivity.this);

        PBEArtActivity artActivity = new PBEArtActivity();
        artActivity.setListener(PBEFinalActivity.this);

        blurFragment.setListener(PBEFinalActivity.this);

        NeonBrushActivity drawingFragment = new NeonBrushActivity();
        drawingFragment.setListener(PBEFinalActivity.this);

        PhotoEditor.PhotoEditorBuilder photoEditorBuilder = new PhotoEditor.PhotoEditorBuilder(this, photoEditorView);

        // Builds the PhotoEditor on photoEditorView with scaling enabled; every overlay and clear
        // operation below goes through this instance.
        photoEditorBuilder.setScalable(true);
        photoEditor = photoEditorBuilder.build();

        // Posted so it runs after layout; before the first layout pass getWidth and getHeight
        // return 0, which would give FrameSizeHelper a 0x0 frame.
        photoEditorView.post(() -> {
            initFrameSize();
        });

        // Toolbars are built before the image loads, so buttons exist even if the screen finishes
        // right after.
        refreshToolbars();

        // File.getPath returns the path string as given, so this branch depends only on whether
        // IMAGE_PATH is empty.
        String picturePath = new File(AppConstants.IMAGE_PATH).getPath();
        if (!picturePath.isEmpty()) {

            Bitmap bitmap = null;


            // decodeFile returns null for a missing or undecodable file; an OutOfMemoryError or
            // other exception is caught and also leaves bitmap null, which leads to the
            // invalid-image exit below.
            try {
                bitmap = BitmapFactory.decodeFile(picturePath);
            } catch (OutOfMemoryError | Exception exception) {
            }

            if (bitmap != null) {
                // originalBitmap is assigned only here, so reset always returns to the image as it
                // was when this screen opened. The editor callback is registered only after a
                // successful load.
                originalBitmap = bitmap;
                photoEditorView.getSource().setImageBitmap(originalBitmap);
                photoEditor.setEditorCallback(PBEFinalActivity.this);
            } else {
                // Uses the snackbar when the content view exists and falls back to a toast
                // otherwise, then closes the screen because there is nothing to edit.
                if (view == null)
                    appUtils.showToast(getString(R.string.image_invalid));
                else
                    appUtils.showSnackbar(view, getString(R.string.image_invalid));
                finish();
            }
        } else {
            if (view == null)
                appUtils.showToast(getString(R.string.image_invalid));
            else
                appUtils.showSnackbar(view, getString(R.string.image_invalid));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilding the toolbars clears any highlighted button when the user returns from a tool
     * activity.
     */
    @Override
    protected void onResume() {
        refreshToolbars();
        super.onResume();
    }

    /**
     * These mode and item callbacks from the listener interfaces have no behaviour on this screen.
     */
    @Override
    public void onItemSelected(int item) {

    }

    @Override
    public void onModeChanged(EditorMode editorMode) {

    }

    /**
     * Pattern shared by every tool result callback: drop the overlays, show the returned bitmap,
     * then call filterApplied, which captures the view into the temp PNG and moves IMAGE_PATH to
     * it. The null check skips all of this if the editor was never built.
     */
    @Override
    public void onFilterResult(Bitmap bitmap) {
        if (photoEditor != null) {
            photoEditor.clearAll();
            photoEditorView.getSource().setImageBitmap(bitmap);
            filterApplied();
        }
    }

    @Override
    public void onBitmapAdded(Bitmap bitmap) {
        // The bitmap from BitmapCallback becomes a new sticker overlay; toolbars are reset first
        // so no button stays highlighted.
        refreshToolbars();
        addStickerView(TextStyle.stickerLayout(""), bitmap);
    }

    @Override
    public void onFocusResult(Bitmap bitmap) {
        if (photoEditor != null) {
            photoEditor.clearAll();
            photoEditorView.getSource().setImageBitmap(bitmap);
            filterApplied();
        }
    }

    @Override
    public void onEditorReady() {
        refreshToolbars();
    }

    @Override
    public void onTextAdded(String text) {
        // Both exceptions and OutOfMemoryError from adding text are caught; only a stack trace is
        // printed and no text appears.
        try {
            photoEditor.addText(text);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onToonResult(Bitmap bitmap) {
        if (photoEditor != null) {
            photoEditor.clearAll();
            photoEditorView.getSource().setImageBitmap(bitmap);
            filterApplied();
        }
    }

    @Override
    public void onTextureResult(Bitmap bitmap) {
        if (photoEditor != null) {
            photoEditor.clearAll();
            photoEditorView.getSource().setImageBitmap(bitmap);
            filterApplied();
        }
    }

    @Override
    public void onModeSelected(EditorMode mode) {

    }

    @Override
    public void onModeItemChanged(EditorMode editorMode, int id) {

    }

    @Override
    public void onMagicBrushResult(Bitmap bitmap) {
        if (photoEditor != null) {
            photoEditor.clearAll();
            photoEditorView.getSource().setImageBitmap(bitmap);
            filterApplied();
        }
    }

    /**
     * selectedPosition is static on both adapter classes, so -1 clears the highlight for every
     * adapter instance before the toolbars are rebuilt.
     */
    private void refreshToolbars() {
        HeaderAdapter.setSelectedPosition(-1);
        BottomAdapter.setSelectedPosition(-1);

        setupHeaderToolbar();
        setupBottomToolbar();
    }

    /**
     * The add order fixes the positions onToolClicked tests: 0 focus, 1 magic brush, 2 texture, 3
     * cartoon, 4 reset. Reordering these lines requires changing the position branches too.
     */
    private void setupHeaderToolbar() {

        if (headerList.size() > 0)
            headerList.clear();

        headerList.add(new ButtonModel(getString(R.string.focus),
                "", R.drawable.ic_focus));

        headerList.add(new ButtonModel(getString(R.string.magic_brush),
                "", R.drawable.ic_paint));

        headerList.add(new ButtonModel(getString(R.string.texture),
                "", R.drawable.ic_texture));

        headerList.add(new ButtonModel(getString(R.string.cartoon),
                "", R.drawable.ic_cartoon));

        headerList.add(new ButtonModel(getString(R.string.reset),
                "", R.drawable.ic_refresh));

        headerAdapter = new HeaderAdapter(this, headerList,
                "final");
        rvHeader.setAdapter(headerAdapter);

        // Five columns match the five buttons, so the toolbar shows them in a single row.
        rvHeader.setLayoutManager(new GridLayoutManager(this,
                5));
        rvHeader.addOnItemTouchListener(
                new RecyclerItemClickListener(this, rvHeader,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // Highlights the tapped header button and clears the bottom one.
                                // bottomAdapter is already set here because refreshToolbars builds
                                // both toolbars before any tap can arrive.
                                HeaderAdapter.setSelectedPosition(position);
                                BottomAdapter.setSelectedPosition(-1);
                                headerAdapter.notifyDataSetChanged();
                                bottomAdapter.notifyDataSetChanged();
                                onToolClicked(position,
                                        AppConstants.MENU_HEADER);
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {

                            }
                        })
        );
    }

    /**
     * Bottom positions as onToolClicked reads them: 0 sticker, 1 text, 2 doodle, 3 save, 4 folder.
     */
    private void setupBottomToolbar() {

        if (bottomList.size() > 0)
            bottomList.clear();

        bottomList.add(new ButtonModel(getString(R.string.sticker),
                "", R.drawable.sticker_btn));

        bottomList.add(new ButtonModel(getString(R.string.text),
                "", R.drawable.ic_text));

        bottomList.add(new ButtonModel(getString(R.string.doodle),
                "", R.drawable.ic_brush));

        bottomList.add(new ButtonModel(getString(R.string.save),
                "", R.drawable.save_btn));

        bottomList.add(new ButtonModel(getString(R.string.folder),
                "", R.drawable.folder_btn));

        bottomAdapter = new BottomAdapter(this, bottomList);
        rvBottom.setAdapter(bottomAdapter);

        rvBottom.setLayoutManager(new GridLayoutManager(this,
                5));
        rvBottom.addOnItemTouchListener(
                new RecyclerItemClickListener(this, rvBottom,
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // Mirror of the header handler: clears the header highlight, marks
                                // this position, and dispatches with MENU_BOTTOM.
                                HeaderAdapter.setSelectedPosition(-1);
                                BottomAdapter.setSelectedPosition(position);
                                headerAdapter.notifyDataSetChanged();
                                bottomAdapter.notifyDataSetChanged();
                                onToolClicked(position,
                                        AppConstants.MENU_BOTTOM);
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {

                            }
                        })
        );
    }

    /**
     * menuTag picks the toolbar and position picks the button. Overlay borders and close icons are
     * hidden first so that a later capture of photoEditorView does not include them.
     */
    private void onToolClicked(int position, String menuTag) {
        try {
            clearSelection();
            // A tool opens on the image at imagePath (the art tool: sourceImagePath).
            AppConstants.imagePath = AppConstants.sourceImagePath = AppConstants.IMAGE_PATH;
            if (menuTag.equalsIgnoreCase(AppConstants.MENU_HEADER)) {

                AlertDialog.Builder builder;

                if (position == 0) {

                    // When overlays exist, the user chooses between flattening and discarding. Yes
                    // reloads IMAGE_PATH into previewBitmap and saves the view under "focus", and
                    // saveBitmap then starts PBEBlurActivity on the flattened temp file. No starts
                    // the tool right away on IMAGE_PATH. The magic brush, cartoon, texture and
                    // doodle branches follow the same pattern with their own tags.
                    if (photoEditor.addedItems.size() > 0) {

                        builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            // previewBitmap receives the image from before the overlays are
                            // flattened; if the decode returns null, the previous previewBitmap is
                            // kept.
                            String picturePath = new File(AppConstants.IMAGE_PATH).getPath();
                            if (!picturePath.isEmpty()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                                if (bitmap != null) {
                                    previewBitmap = bitmap;
                                }
                            }
                            saveAndRequestPermission("focus");
                        });
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            dialog.dismiss();

                            // Without flattening, the tool opens on the paths set at the top of
                            // this method, so the overlays are not part of its input.
                            Intent intent = new Intent(this,
                                    PBEBlurActivity.class);
                            startActivity(intent);
                        });
                        builder.create().show();

                    } else {

                        Intent intent = new Intent(this,
                                PBEBlurActivity.class);
                        startActivity(intent);
                    }

                } else if (position == 1) {

                    // Magic brush: the tag "magicBrush" makes saveBitmap start
                    // PBEMagicBrushActivity after the flattened save.
                    if (photoEditor.addedItems.size() > 0) {

                        builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            String picturePath = new File(AppConstants.IMAGE_PATH).getPath();
                            if (!picturePath.isEmpty()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                                if (bitmap != null) {
                                    previewBitmap = bitmap;
                                }
                            }
                            saveAndRequestPermission("magicBrush");
                        });
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            dialog.dismiss();

                            Intent intent = new Intent(this,
                                    PBEMagicBrushActivity.class);
                            startActivity(intent);
                        });
                        builder.create().show();

                    } else {

                        Intent intent = new Intent(this,
                                PBEMagicBrushActivity.class);
                        startActivity(intent);
                    }

                } else if (position == 3) {

                    // Position 3 is the cartoon button even though it is tested before position 2;
                    // its tag "toon" leads to PBEArtActivity.
                    if (photoEditor.addedItems.size() > 0) {

                        builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            String picturePath = new File(AppConstants.IMAGE_PATH).getPath();
                            if (!picturePath.isEmpty()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                                if (bitmap != null) {
                                    previewBitmap = bitmap;
                                }
                            }
                            saveAndRequestPermission("toon");
                        });
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(this,
                                    PBEArtActivity.class);
                            startActivity(intent);
                        });
                        builder.create().show();

                    } else {

                        Intent intent = new Intent(this,
                                PBEArtActivity.class);
                        startActivity(intent);
                    }

                } else if (position == 2) {

                    // Texture: the tag "texture" leads to PBETextureActivity after the save.
                    if (photoEditor.addedItems.size() > 0) {

                        builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            String picturePath = new File(AppConstants.IMAGE_PATH).getPath();
                            if (!picturePath.isEmpty()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                                if (bitmap != null) {
                                    previewBitmap = bitmap;
                                }
                            }
                            saveAndRequestPermission("texture");
                        });
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            dialog.dismiss();

                            Intent intent = new Intent(this,
                                    PBETextureActivity.class);
                            startActivity(intent);
                        });
                        builder.create().show();

                    } else {

                        Intent intent = new Intent(this,
                                PBETextureActivity.class);
                        startActivity(intent);
                    }

                } else if (position == 4) {

                    // Reset removes all overlays, shows the bitmap decoded in onCreate, and saves
                    // it under "reset", which also moves IMAGE_PATH to the new temp file.
                    photoEditor.clearAll();
                    photoEditorView.getSource().setImageBitmap(originalBitmap);

                    saveAndRequestPermission("reset");
                }
            } else if (menuTag.equalsIgnoreCase(AppConstants.MENU_BOTTOM)) {

                if (position == 0) {
                    showColorPicker();
                } else if (position == 1) {
                    // The text dialog's result is passed to addTextArt, which creates a movable
                    // TextArtView overlay.
                    TextEditDialog.showAdd(this).setOnTextDoneListener((text, colorCode, textFont) -> {
                        addTextArt(text, colorCode, textFont);
                    });
                } else if (position == 2) {

                    // Doodle saves under the tag "filter", and both paths reach NeonBrushActivity
                    // through openActivityWithAd, so an interstitial may show first.
                    if (photoEditor.addedItems.size() > 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            String picturePath = new File(AppConstants.IMAGE_PATH).getPath();
                            if (!picturePath.isEmpty()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                                if (bitmap != null) {
                                    previewBitmap = bitmap;
                                }
                            }
                            saveAndRequestPermission("filter");
                        });
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            dialog.dismiss();
                            openActivityWithAd(NeonBrushActivity.class.getName());
                        });
                        builder.create().show();

                    } else {

                        openActivityWithAd(NeonBrushActivity.class.getName());
                    }

                } else if (position == 3) {

                    // "save" matches none of the temp tags in the permission callback, so the
                    // capture is written to the save directory under a timestamped name.
                    saveAndRequestPermission("save");
                } else if (position == 4) {

                    openActivityWithAd(PBEFolderActivity.class.getName());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The tag is stored in the field because the Dexter callback runs later and reads no, not the
     * parameter; a second call before the callback arrives replaces the pending action.
     */
    private void saveAndRequestPermission(String action) {

        no = action;

        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Both storage permissions must be granted before anything is written;
                        // saving needs no camera.
                        if (report.areAllPermissionsGranted()) {

                            appUtils.showProgress(getString(R.string.please_wait));

                            // Every temp tag writes the same file, directory plus TEMP_IMAGE_NAME
                            // plus ".png", so each temp save overwrites the previous one. The name
                            // is added with no separator, so the file sits inside the directory
                            // only if the returned path ends with one.
                            String directoryPath = appUtils.getTempDirectory();

                            File file = new File(directoryPath);

                            if (no.equalsIgnoreCase("filter")) {
                                file = new File(directoryPath + AppConstants.TEMP_IMAGE_NAME
                                        + ".png");
                            } else if (no.equalsIgnoreCase("focus")) {
                                file = new File(directoryPath + AppConstants.TEMP_IMAGE_NAME
                                        + ".png");
                            } else if (no.equalsIgnoreCase("texture")) {
                                file = new File(directoryPath + AppConstants.TEMP_IMAGE_NAME
                                        + ".png");
                            } else if (no.equalsIgnoreCase("magicBrush")) {
                                file = new File(directoryPath + AppConstants.TEMP_IMAGE_NAME
                                        + ".png");
                            } else if (no.equalsIgnoreCase("toon")) {
                                file = new File(directoryPath + AppConstants.TEMP_IMAGE_NAME
                                        + ".png");
                            } else if (no.equalsIgnoreCase("reset")) {
                                file = new File(directoryPath + AppConstants.TEMP_IMAGE_NAME
                                        + ".png");
                            } else if (no.equalsIgnoreCase("filterApplied")) {
                                file = new File(directoryPath + AppConstants.TEMP_IMAGE_NAME
                                        + ".png");
                            } else {
                                // Any other tag, including "save", goes to the save directory with
                                // the time in whole seconds: currentTimeMillis 12345678 becomes
                                // 12345, giving "PBE_12345.png". Two saves in the same second get
                                // the same name.
                                directoryPath = appUtils.getSaveDirectory();
                                file = new File(directoryPath + "PBE_" +
                                        (System.currentTimeMillis() / 1000) + ".png");
                            }

                            try {
                                // The boolean result is ignored; when the file already exists,
                                // FileOutputStream in saveBitmap truncates and rewrites it anyway.
                                file.createNewFile();

                                if (ContextCompat.checkSelfPermission(PBEFinalActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                } else {

                                    // The capture is of the whole editor view, overlays included,
                                    // which is how the stickers and text become part of the saved
                                    // image.
                                    Bitmap finalBitmap = AppUtils.getBitmapFromView(photoEditorView);

                                    saveBitmap(finalBitmap, file.getAbsolutePath());
                                }
                            } catch (IOException e) {
                            }
                        } else if (!report.isAnyPermissionPermanentlyDenied()) {
                            // A permanent denial gets only the settings dialog below.
                            showPermissionDialog(false);
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showPermissionDialog(true);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing without a custom rationale lets the system permission prompt
                        // show again.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * Writes the bitmap to path, then updates the shared paths and runs the follow-up chosen by
     * no. PNG is lossless, so the quality value 90 has no effect on the output.
     */
    public void saveBitmap(Bitmap finalBitmap, String path) {
        File file = new File(path);

        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            // A temp image is what the next tool opens on; a tool result or a reset is the new
            // image without overlays.
            if (!no.equalsIgnoreCase("save"))
                AppConstants.imagePath = AppConstants.sourceImagePath = path;
            // Only a tool result or a reset moves IMAGE_PATH, so later tool launches and flatten
            // prompts start from that saved file. A flattened temp save does not move IMAGE_PATH.
            if (no.equalsIgnoreCase("filterApplied") || no.equalsIgnoreCase("reset"))
                AppConstants.IMAGE_PATH = path;
            // The progress indicator started in the permission callback is hidden before any
            // follow-up activity or snackbar.
            appUtils.hideProgress();
            refreshToolbars();
            // Tool tags open their tool on the file just written, which imagePath now names.
            if (no.equalsIgnoreCase("filter")) {

                openActivityWithAd(NeonBrushActivity.class.getName());
            } else if (no.equalsIgnoreCase("focus")) {

                Intent intent = new Intent(PBEFinalActivity.this,
                        PBEBlurActivity.class);
                startActivity(intent);

            } else if (no.equalsIgnoreCase("texture")) {

                Intent intent = new Intent(PBEFinalActivity.this,
                        PBETextureActivity.class);
                startActivity(intent);

            } else if (no.equalsIgnoreCase("magicBrush")) {

                Intent intent = new Intent(PBEFinalActivity.this,
                        PBEMagicBrushActivity.class);
                startActivity(intent);

            } else if (no.equalsIgnoreCase("toon")) {

                Intent intent = new Intent(PBEFinalActivity.this,
                        PBEArtActivity.class);
                startActivity(intent);

            } else if (no.equalsIgnoreCase("reset")) {

                appUtils.showSnackbar(view, getString(R.string.image_reset_successfully));
            } else if (no.equalsIgnoreCase("filterApplied")) {

                // A saved tool result ends the flatten cycle, so the preview of the pre-flatten
                // image is dropped.
                previewBitmap = null;
            } else {

                appUtils.showSnackbar(view, getString(R.string.image_saved_successfully));
            }

            // The flush runs after the follow-up step is started; try-with-resources then closes
            // the stream.
            out.flush();

        } catch (Exception e) {
            // Any failure inside the try lands here, including one from starting the follow-up
            // activity. Progress is hidden, the toolbars are reset, and the tag picks the error
            // message.
            e.printStackTrace();
            appUtils.hideProgress();
            refreshToolbars();
            if (no.equalsIgnoreCase("filter")) {
                appUtils.showSnackbar(view, getString(R.string.something_went_wrong));
            } else if (no.equalsIgnoreCase("reset")) {
                refreshToolbars();
                appUtils.showSnackbar(view, getString(R.string.something_went_wrong));
            } else if (no.equalsIgnoreCase("filterApplied")) {
                appUtils.showSnackbar(view, getString(R.string.something_went_wrong));
            } else {
                appUtils.showSnackbar(view, getString(R.string.image_saving_failed));
            }
        }
    }

    /**
     * shownRationale true means a permission was permanently denied: Grant opens this app's system
     * settings through settingsLauncher, whose result retries the action. Otherwise Grant calls
     * saveAndRequestPermission again, which prompts once more. Cancel only dismisses the dialog
     * and leaves no unchanged.
     */
    private void showPermissionDialog(boolean shownRationale) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.need_storage_permission));
        builder.setMessage(getString(R.string.suit_need_storage_permission));
        builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> {
            dialog.dismiss();
            if (shownRationale) {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                settingsLauncher.launch(intent);
                appUtils.showToast(getString(R.string.go_to_setting_grant_location_permission));
                dialog.dismiss();

            } else {

                saveAndRequestPermission(no);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * A new dialog is created and shown through the fragment manager on each tap of the sticker
     * button.
     */
    private void showColorPicker() {
        ColorPickerDialog mColorPicker = new ColorPickerDialog();
        mColorPicker.show(
                PBEFinalActivity.this.getSupportFragmentManager(),
                mColorPicker.getTag());
    }

    /**
     * Preview and frame sizes are both the editor's measured size; for a 1080 by 1200 view, both
     * arrays hold {1080, 1200}.
     */
    private void initFrameSize() {
        int[] previewSize = new int[]{photoEditorView.getWidth(), photoEditorView.getHeight()};
        int[] frameSize = new int[]{photoEditorView.getWidth(), photoEditorView.getHeight()};
        mFrameSizeHelper = FrameSizeHelper.create(this, previewSize, frameSize);
    }

    /**
     * Each sticker gets a fresh id and is recorded in three places: imageClipslist for
     * clearSelection, the editor's view tree, and addedItems, whose size decides whether the
     * flatten prompt appears.
     */
    private void addStickerView(TextStyle.StickerLayout stickers, Bitmap newbitmap) {
        StickerView imageClip = new StickerView(PBEFinalActivity.this, mFrameSizeHelper);
        imageClip.setImage(stickers, newbitmap, AppConstants.ONLINE, "");
        imageClip.setId(++layoutId);

        imageClipslist.add(imageClip);
        photoEditor.addView(imageClip, EditorMode.IMAGE);
        photoEditor.addedItems.add(imageClip);

        imageClip.setOnClipArtListner(new StickerView.StickerListener() {
            @Override
            public void onDelete(View view) {
                ((ViewGroup) view.getParent()).removeView(view);
                if (photoEditor.addedItems.size() > 0) {
                    for (int i = 0; i < photoEditor.addedItems.size(); i++) {
                        if (photoEditor.addedItems.get(i).getId() == view.getId())
                            photoEditor.addedItems.remove(i);
                    }
                }
            }

            @Override
            public void onSelect(View view) {

            }
        });

        imageClip.setOnClickListener(v -> {
            // Tapping a sticker moves it to the top of the drawing order among its siblings.
            imageClip.bringToFront();
        });
    }

    private void addTextArt(String text, int textColor, Typeface textFont) {
        // Every text overlay starts from the layout TextStyle.textLayout returns for an empty
        // string.
        addTextView(TextStyle.textLayout(""), text, textColor, textFont);
    }

    private void addTextView(TextStyle.TextLayout layout, String text, int textColor, Typeface textFont) {
        // Same bookkeeping as addStickerView: a new id, an entry in textArtViews for
        // clearSelection, and entries in the editor and in addedItems.
        TextArtView textArtView = new TextArtView(PBEFinalActivity.this, mFrameSizeHelper);
        textArtView.setTextArt(layout, text, textColor, textFont, 1);
        textArtView.setId(++layoutId);

        textArtViews.add(textArtView);
        photoEditor.addView(textArtView, EditorMode.IMAGE);
        photoEditor.addedItems.add(textArtView);

        textArtView.setOnTextArtListener(new TextArtView.TextArtListener() {
            @Override
            public void onDelete(View view) {

                // Only the addedItems entry with a matching id is removed here; the view itself is
                // not detached in this handler.
                if (photoEditor.addedItems.size() > 0) {
                    for (int i = 0; i < photoEditor.addedItems.size(); i++) {
                        if (photoEditor.addedItems.get(i).getId() == view.getId())
                            photoEditor.addedItems.remove(i);
                    }
                }
            }

            @Override
            public void onEdit(View view, String cstext, int colorCode, Typeface textFont) {

                // The edit dialog opens with the overlay's current text, color and font, and its
                // result updates the same view in place; exceptions from the update are ignored.
                TextEditDialog.showEdit(PBEFinalActivity.this, cstext, colorCode, textFont)
                        .setOnTextDoneListener((text, colorCode1, textFont1) -> {
                            try {
                                textArtView.updateTextArt(text, colorCode1, textFont1, 1);
                            } catch (Exception e) {
                            }
                        });
            }
        });
    }

    private void loadInterstitialAd() {
        // A new ad request is built on every load, both at startup and after each ad closes.
        interstitialAd.loadAd(AppUtils.buildAdRequest());
    }

    /**
     * Takes a fully qualified class name. When the check on interstitialAd passes, navigation
     * waits for onAdClosed, which also reloads the ad. Otherwise the activity starts at once.
     */
    private void openActivityWithAd(String className) {

        if (interstitialAd != null && interstitialAd.isLoaded()) {

            interstitialAd.show();
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {

                    loadInterstitialAd();
                    startActivityByName(className);
                }
            });
        } else {

            startActivityByName(className);
        }
    }

    /**
     * The class is looked up by name through reflection; if no class has that name, the stack
     * trace is printed and nothing starts.
     */
    private void startActivityByName(String className) {
        try {
            Class<?> activityClass = Class.forName(className);

            Intent intent = new Intent(this,
                    activityClass);
            startActivity(intent);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Three passes hide selection state before any capture: stickers and text views leave edit
     * mode and hide their borders, then every view the editor reports has its close icon hidden
     * and its border background removed.
     */
    private void clearSelection() {
        if (imageClipslist != null && imageClipslist.size() > 0) {
            for (int i = 0; i < imageClipslist.size(); i++) {

                if (imageClipslist.get(i) != null) {
                    imageClipslist.get(i).editMode = false;
                    imageClipslist.get(i).hideBorder();
                }
            }
        }

        if (textArtViews != null && textArtViews.size() > 0) {
            for (int i = 0; i < textArtViews.size(); i++) {

                if (textArtViews.get(i) != null) {
                    textArtViews.get(i).editMode = false;
                    textArtViews.get(i).hideBorder();
                }
            }
        }

        if (photoEditor != null) {
            ArrayList<View> addedViews = photoEditor.getAddedViews();
            if (addedViews != null && addedViews.size() > 0) {
                for (int i = 0; i < addedViews.size(); i++) {
                    View v = addedViews.get(i);
                    // Each added view is expected to contain fl_border and iv_close. If one does
                    // not, findViewById returns null, and the resulting exception ends
                    // onToolClicked through its catch.
                    FrameLayout frameLayout = v.findViewById(R.id.fl_border);
                    ImageView ivclose = v.findViewById(R.id.iv_close);
                    ivclose.setVisibility(View.INVISIBLE);
                    frameLayout.setBackgroundResource(0);
                }
            }
        }
    }

    private void filterApplied() {
        // The "filterApplied" tag saves the on-screen result to the temp file, moves IMAGE_PATH to
        // it and clears previewBitmap, with no activity started afterwards.
        saveAndRequestPermission("filterApplied");
    }
}
