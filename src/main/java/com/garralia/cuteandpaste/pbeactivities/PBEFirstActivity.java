/*
 * Runs the first editing screen. It decodes the image named by the "filePath" extra, shows it in
 * an EditorView2 over a background ImageView, and sends taps on a five-button header row and a
 * five-button bottom row through onMenuAction. The bottom Auto button writes the editor's current
 * bitmap to a PNG on an io thread and opens PBEEraserActivity; when the eraser saves, its output
 * is read back into a new EditorView2. The header Next button checks storage permissions, draws
 * the whole capture layout into a bitmap, writes it and opens PBEFinalActivity; both hand-offs
 * show a loaded interstitial first. New pictures come from the crop activity, whose result reaches
 * onActivityResult and is applied according to pendingAction, while selection state and hand-over
 * paths are set through static adapter methods and static AppConstants fields.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.listeners.RecyclerItemClickListener;
import com.garralia.cuteandpaste.adapters.BottomAdapter;
import com.garralia.cuteandpaste.adapters.GalleryAdapter;
import com.garralia.cuteandpaste.adapters.HeaderAdapter;
import com.garralia.cuteandpaste.pbemodels.ButtonModel;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.cuteandpaste.utils.EditorView2;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

public class PBEFirstActivity extends AppCompatActivity {
    /**
     * Created in onCreate; the helpers below use it for progress dialogs, toasts, file listing and
     * ad requests, so none of them may run before onCreate sets it.
     */
    AppUtils appUtils;

    /**
     * Shown before the eraser or final screen opens when it is loaded; each onAdClosed handler
     * reloads it, so the next save can show a fresh ad.
     */
    public InterstitialAd interstitialAd;
    RewardedAd rewardAd;
    /**
     * Opened on the REWARD_PREFS file; rewardCallback writes "true,<date>" under a key of the same
     * name, and onRewardedAdClosed reads it back.
     */
    private SharedPreferences prefs;
    /**
     * Background files, listed from BACKGROUND_FOLDER on the first showBackgroundAt call and
     * reused afterwards; showBackgroundAt indexes it 1-based.
     */
    private ArrayList<String> savedFilePaths=new ArrayList<>();
    /**
     * Thumbnail list for backList. Entry 0 is the literal "Gallery" and the thumbnails follow, so
     * a size of 1 means no thumbnails were found.
     */
    ArrayList<String> galleryPaths = new ArrayList<>();
    private View rootView;
    private RecyclerView optionList, headerList,backList;

     private HeaderAdapter headerAdapter;
    private BottomAdapter bottomAdapter;
    private GalleryAdapter galleryAdapter;

    private EditorView2 editorView;
    private RelativeLayout editorContainer,captureLayout;
    private ImageView backgroundImage;
    /**
     * -1 means no gallery item is waiting on a reward; any other value is the 1-based background
     * position that showBackgroundAt gets once the reward unlocks it.
     */
    int pendingPosition=-1;

    private AppCompatSeekBar distanceSeekBar, eraseSeekBar,opacitySeekBar,contrastSeekBar;
    private LinearLayout opacityContrastPanel, erasePanel;
    private List<ButtonModel> buttonModels = new ArrayList<>();
    /**
     * Tells onActivityResult what a successful crop is for: 1 replaces the editor's image, 2 sets
     * the background, and 0 drops the bitmap. It is set back to 0 after a crop decodes.
     */
    int pendingAction=0;
    /**
     * originalBitmap is decoded once in onCreate and kept for resetEditor. editedBitmap holds the
     * eraser's last saved output, and while it is non-null resetEditor rebuilds the editor from
     * originalBitmap.
     */
    private Bitmap originalBitmap,editedBitmap;

    /**
     * Each composite holds the observer of one save pipeline, and onDestroy disposes both, so a
     * write that ends after the screen is gone does not reach its views.
     */
    private CompositeDisposable saveDisposables = new CompositeDisposable();
    private CompositeDisposable finalDisposables = new CompositeDisposable();
    /**
     * FileProvider URI of the temp file the camera writes into. It is set before
     * takePictureLauncher launches and read again in onCameraResult.
     */
    private Uri cameraUri=null;
    /**
     * The launchers are registered while the fields initialise because registerForActivityResult
     * must be called before the activity reaches STARTED; each one forwards to a handler method
     * below.
     */
    ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                onImagePicked(uri);
            });

    ActivityResultLauncher<Uri> takePictureLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                onCameraResult(success);
            });

    ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                onSettingsReturned(result);
            });

    ActivityResultLauncher<Intent> eraserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                onEraserReturned(result);
            });
    /**
     * Yes leads to resetEditor. No only closes the dialog and leaves the edit history as it is.
     */
    private void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PBEFirstActivity.this);
        builder.setTitle(R.string.reset);
        builder.setMessage(R.string.alert_dialog_reset);
        builder.setPositiveButton(R.string.yes_button,  (dialog, id) -> resetEditor(dialog,id));
        builder.setNegativeButton(R.string.no_button,  (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs when the app settings page closes, whatever its result. It repeats the permission check
     * with action 1, which saves and opens the final screen if storage access is now granted.
     */
    private void onSettingsReturned(ActivityResult result) {
        checkPermissions(1);
    }
    /**
     * Clears both selections and rebuilds both button rows, so no button shows as selected
     * afterwards.
     */
    private void resetToolbars(){
        HeaderAdapter.setSelectedPosition(-1);
        BottomAdapter.setSelectedPosition(-1);
        setupHeaderOptions();
        setupButtons();
    }

    /**
     * MODE_HEADER selects header button 0 and clears the bottom row; any other value selects
     * bottom button 0 (Move). The null checks are needed because setupHeaderOptions and
     * setupButtons create the adapters.
     */
    private void updateSelection(String name){
        if (name.equalsIgnoreCase(AppConstants.MODE_HEADER)){
            HeaderAdapter.setSelectedPosition(0);
            BottomAdapter.setSelectedPosition(-1);
        }else {
            HeaderAdapter.setSelectedPosition(-1);
            BottomAdapter.setSelectedPosition(0);
        }
        if (headerAdapter!=null) headerAdapter.notifyDataSetChanged();
        if (bottomAdapter!=null) bottomAdapter.notifyDataSetChanged();
    }


    /**
     * Only a Save in the eraser (RESULT_OK) loads its fixed output file; on Back the cut image,
     * its strokes and history stay as they were.
     */
    private void onEraserReturned(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) loadEraserOutput();
        // Both outcomes return to Move: bottom button 0 is selected, and its action turns move
        // mode on for whichever editor view is current.
        updateSelection(AppConstants.MODE_BOTTOM);
        onMenuAction(0,AppConstants.MODE_BOTTOM);
    }

    /**
     * Decodes the PNG that the eraser writes at getOutputDirectory() + outputFileName + ".png" and
     * replaces the container's EditorView2 with a new one built on it. The earlier view is removed
     * from the container.
     */
    private void loadEraserOutput() {
        try{
            appUtils.showProgress(getString(R.string.please_wait));
            String imagePath1 = appUtils.getOutputDirectory() + AppConstants.outputFileName + ".png";
            File image1 = new File(imagePath1);
            String filePath1 = image1.getPath();
            if (!filePath1.isEmpty()) {
                try{
                    Bitmap bitmap1 = BitmapFactory.decodeFile(filePath1);
                    editedBitmap = bitmap1;
                    if (editedBitmap!=null){
                        editorContainer.removeAllViews();
                        editorView = new EditorView2(this,editedBitmap);
                        editorContainer.addView(editorView);
                        editorView.enableMoveMode();
                        // 120 is the value distanceSeekBar produces at progress 60, because that
                        // listener sets touchOffset to progress * 2.
                        editorView.touchOffset = 120;
                        editorView.invalidate();
                    }else {
                        appUtils.hideProgress();
                        appUtils.showToast(getString(R.string.something_went_wrong));
                    }

                }catch (Exception | OutOfMemoryError e){
                    appUtils.hideProgress();
                    appUtils.showToast(getString(R.string.something_went_wrong));
                }

            }else {
                appUtils.hideProgress();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }
            // Reached after success and after each failure branch, so the progress dialog closes
            // on every path once decoding ends.
            appUtils.hideProgress();
        }catch (Exception e){
            appUtils.hideProgress();
        }
    }

    /**
     * Fills galleryPaths only while it is empty. Because "Gallery" is added first, a listing that
     * throws or finds nothing is not retried on later calls, and the list stays at size 1 and
     * hidden.
     */
    private void loadGalleryPaths() {
        if (galleryPaths.size() <= 0) {
            galleryPaths.add("Gallery");
            try {
                galleryPaths.addAll(appUtils.getFileList(appUtils.getRootPath() + AppConstants.APP_FOLDER + "/" + AppConstants.THUMB_FOLDER));
            } catch (Exception e) {
            }
        }
        // A size above 1 means at least one thumbnail besides the "Gallery" entry. Only then does
        // backList become visible and get a new adapter, a horizontal layout and a click listener.
        if (galleryPaths != null && galleryPaths.size() > 1) {
            backList.setVisibility(View.VISIBLE);
            galleryAdapter = new GalleryAdapter(this, galleryPaths);
            backList.setAdapter(galleryAdapter);
            backList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            backList.addOnItemTouchListener(new RecyclerItemClickListener(PBEFirstActivity.this, backList, new GalleryClickListener(this)));
        }
    }

    /**
     * Decodes one background file into backgroundImage and hides the progress dialog that the
     * reward flow shows before calling it.
     */
    final void showBackgroundAt(final int position) {

        if (savedFilePaths.size() <= 0) {
            // The listing is retried on each call while the list is empty, and its result replaces
            // the field, so a null result falls into the else branch below.
            savedFilePaths = appUtils.getFileList(appUtils.getRootPath() + AppConstants.APP_FOLDER + "/" + AppConstants.BACKGROUND_FOLDER);
        }

        if (savedFilePaths != null && savedFilePaths.size() > 0) {
            // Files are loaded only when the first path in the list contains "storage". Otherwise
            // the call returns without changing the background.
            if (savedFilePaths.get(0).contains("storage")) {
                File file = null;
                try {
                    // position is 1-based and -1 means the first file. onCreate passes 2, which reads
                    // savedFilePaths[1].
                    if (position == -1) {
                        file = new File(savedFilePaths.get(0));

                    }else {
                        // An index outside the list throws here; the catch leaves file null and
                        // the method returns with the background unchanged. With three files, for
                        // example, position 4 reads index 3, throws and returns.
                        file = new File(savedFilePaths.get(position - 1));
                    }
                }catch (Exception e){
                    appUtils.hideProgress();
                }
                if (file == null) return;
                try {
                    // decodeFile returns null for a file it cannot decode, and
                    // setImageBitmap(null) then clears the background.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    backgroundImage.setImageBitmap(bitmap);
                    appUtils.hideProgress();

                } catch (Exception | OutOfMemoryError e) {
                    appUtils.hideProgress();
                }
            }
        }else {
            // Reached when the background folder listing is null or empty.
            if (rootView!=null){
                appUtils.showSnackbar(rootView,getString(R.string.something_went_wrong));
            }else {
                appUtils.showToast(getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * openSetting true opens this app's system details page through settingsLauncher, and its
     * return checks permissions again through onSettingsReturned. False repeats the runtime
     * request with the same action code.
     */
    private void onPermissionDialogClick(boolean openSetting, int action, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (openSetting) {
            Intent intent1 = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri1 = Uri.fromParts("package", getPackageName(), null);
            intent1.setData(uri1);
            settingsLauncher.launch(intent1);
            appUtils.showToast(getString(R.string.go_to_setting_grant_location_permission));
            dialogInterface.dismiss();
        } else {
            checkPermissions(action);
        }
    }
    /**
     * Rebuilds the five bottom buttons. Their order fixes the positions that onMenuAction handles
     * in MODE_BOTTOM: 0 Move, 1 Auto, 2 Erase, 3 Add image, 4 Background.
     */
    private void setupButtons(){
        if (buttonModels.size()>0) buttonModels.clear();
        try{
            buttonModels.add(new ButtonModel(getString(R.string.move),"",R.drawable.zoom));
            buttonModels.add(new ButtonModel(getString(R.string.auto),"",R.drawable.ic_auto_erase));
            buttonModels.add(new ButtonModel(getString(R.string.erase),"",R.drawable.ic_erase));
            buttonModels.add(new ButtonModel(getString(R.string.add_image),"",R.drawable.ic_gallery));
            buttonModels.add(new ButtonModel(getString(R.string.background),"",R.drawable.bg_btn));
            if (buttonModels!=null&&buttonModels.size()>0){
                bottomAdapter = new BottomAdapter(this, buttonModels);
                optionList.setAdapter(bottomAdapter);
                // Five columns for five buttons keep them on a single row.
                optionList.setLayoutManager(new GridLayoutManager(this, 5));
                // Each tap clears the header selection, marks the tapped bottom button and
                // dispatches it. headerAdapter must already exist; this holds because onCreate and
                // resetToolbars build the header first.
                optionList.addOnItemTouchListener(new RecyclerItemClickListener(PBEFirstActivity.this, optionList, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int postion) {
                        HeaderAdapter.setSelectedPosition(-1);
                        BottomAdapter.setSelectedPosition(postion);
                        headerAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                        onMenuAction(postion,AppConstants.MODE_BOTTOM);
                    }

                    @Override
                    public void onItemLongClick(View v, int postion) {
                    }

                }));
            }else {
                try{
                    recreate();
                }catch (Exception e){}

            }
        }catch (Exception e){
            appUtils.showToast(getString(R.string.something_went_wrong));
        }

    }
    /**
     * Every action first hides all three control panels, so afterwards only the panel that the
     * chosen action reopens is visible. Exceptions are printed and dropped, which leaves the
     * screen as hideControls left it.
     */
    private void onMenuAction(int position,String mode) {
        try {
            hideControls();
            if (mode.equalsIgnoreCase(AppConstants.MODE_HEADER)){
                // Header 0 (Opacity): disableEraseMode shows the opacity/contrast panel again
                // right after hideControls hid it, and clearEditorState stops move and erase and
                // makes the brush paints transparent.
                if (position == 0) {
                    disableEraseMode();
                    clearEditorState();
                } else if (position == 1) {
                    // Header position 1 (the Undo button) goes through undoEdit, which calls
                    // editorView.undo().
                    undoEdit();
                } else if (position == 2) {
                    // Header position 2 (the Redo button) goes through redoEdit, which calls
                    // editorView.redo().
                    redoEdit();
                } else if (position == 3) {
                    showResetDialog();
                } else if (position == 4) {
                    // Header 4 (Next): turns off the editing overlays before the capture draws the
                    // layout, then goes through the permission check, which calls saveEditedImage
                    // for action 1.
                    clearEditorState();
                    checkPermissions(1);
                }
            }else if (mode.equalsIgnoreCase(AppConstants.MODE_BOTTOM)) {
                if (position == 0) {
                    resetEditorView();
                } else if (position == 1) {
                    // Bottom 1 (Auto): the editor's current bitmap is written to a file and handed
                    // to the eraser screen. The toolbars reset right away while the write runs in
                    // the background.
                    Bitmap resultBitmap = null;
                    try {
                        resultBitmap = editorView.currentBitmap;
                    } catch (Exception e) {
                    }
                    if (resultBitmap != null) {
                        saveAndOpenBitmap(resultBitmap);
                    } else {
                        appUtils.showToast(getString(R.string.something_went_wrong));
                    }
                    resetToolbars();
                } else if (position == 2) {
                    enableEraseMode();
                } else if (position == 3) {
                    // Bottom 3 asks before replacing the image; Yes leads into the crop flow with
                    // pendingAction 1.
                    clearEditorState();
                    showNewImageDialog();
                } else if (position == 4) {
                    // Bottom 4 shows backList with the saved thumbnails, if there are any.
                    clearEditorState();
                    loadGalleryPaths();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Builds the five header buttons. Their order fixes the MODE_HEADER positions: 0 Opacity, 1
     * Undo, 2 Redo, 3 Reset, 4 Next. The "first" argument is passed to HeaderAdapter as it stands.
     */
    private void setupHeaderOptions() {
        try{
            List<ButtonModel> models = new ArrayList<>();
            models.add(new ButtonModel(getString(R.string.opacity),"",R.drawable.ic_opacity));
            models.add(new ButtonModel(getString(R.string.undo),"",R.drawable.ic_undo));
            models.add(new ButtonModel(getString(R.string.redo),"",R.drawable.ic_redo));
            models.add(new ButtonModel(getString(R.string.reset),"",R.drawable.ic_refresh));
            models.add(new ButtonModel(getString(R.string.next),"",R.drawable.ic_next));
            if (!AppUtils.isEmpty(models)){
                headerAdapter = new HeaderAdapter(this, models,"first");
                headerList.setAdapter(headerAdapter);
                headerList.setLayoutManager(new GridLayoutManager(this, 5));
                // The click handler also notifies bottomAdapter, so setupButtons must run before
                // the first header tap.
                headerList.addOnItemTouchListener(new RecyclerItemClickListener(PBEFirstActivity.this, headerList, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int postion) {
                        HeaderAdapter.setSelectedPosition(postion);
                        BottomAdapter.setSelectedPosition(-1);
                        headerAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                        onMenuAction(postion,AppConstants.MODE_HEADER);
                    }

                    @Override
                    public void onItemLongClick(View v, int postion) {
                    }

                }));
            }else {
                try{recreate();}catch (Exception e){}

            }
        }catch (Exception e){
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }
    /**
     * Item 0 picks from the gallery and item 1 takes a photo. Either result goes to the crop
     * activity, so the image reaches onActivityResult only after cropping. Other positions do
     * nothing.
     */
    private void onPickSourceClick(DialogInterface dialog, int position) {
        switch (position) {
            case 0:
                try {
                    pickImageLauncher.launch("image/*");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                try {
                    // Create file for storing camera image
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // createTempFile puts a generated number between the prefix and the suffix, so
                    // two photos taken in the same second still get different files.
                    File imageFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);

                     // The content URI comes from the FileProvider whose authority is read from
                     // resources. The camera app writes to it, and onCameraResult passes the same
                     // URI on to cropping.
                     cameraUri = FileProvider.getUriForFile(this,
                            getString(R.string.file_provider_authority), imageFile);

                    // Launch camera intent
                    takePictureLauncher.launch(cameraUri);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * Handles the result of the CropImage activity, which starts through the older
     * startActivityForResult route. Results of the registered launchers also pass through here
     * before super dispatches them, so a cancelled picker, camera, settings or eraser result takes
     * the else branch too.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        if (resultCode == RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImageView.CropResult activityResult = CropImage.getActivityResult(result);
                appUtils.showProgress(getString(R.string.please_wait));
                String filePath = null;
                try {
                    // The crop's result URI becomes a file path; any failure leaves filePath null,
                    // which is reported as an invalid image.
                    filePath = AppUtils.getFilePathFromUri(PBEFirstActivity.this, activityResult.getUri());
                } catch (Exception e) {
                }

                if (filePath != null) {

                    File file = new File(filePath);
                    Bitmap croppedBitmap = null;
                    try {
                        croppedBitmap = BitmapFactory.decodeFile(file.getPath());
                    } catch (Exception | OutOfMemoryError e) {

                    }

                    // A crop that does not decode (null bitmap) is dropped without a message, and
                    // pendingAction keeps its value.
                    if (croppedBitmap != null) {
                       if (pendingAction==2){
                           backgroundImage.setImageBitmap(croppedBitmap);
                       }else if (pendingAction==1){
                           // For a new main image the bottom row returns to Move and the old
                           // EditorView2 is replaced. editedBitmap is left alone, so what
                           // resetEditor does still depends on the last eraser output.
                           HeaderAdapter.setSelectedPosition(-1);
                           BottomAdapter.setSelectedPosition(0);
                           headerAdapter.notifyDataSetChanged();
                           bottomAdapter.notifyDataSetChanged();
                           editorContainer.removeAllViews();
                           editorView = new EditorView2(this, croppedBitmap);
                           editorContainer.addView(editorView);
                           editorView.enableMoveMode();
                           editorView.touchOffset = 120;
                           editorView.invalidate();
                       }
                        pendingAction=0;

                    }

                } else {
                    if (rootView!=null){
                        appUtils.showSnackbar(rootView,getString(R.string.image_invalid));
                    }else {
                        appUtils.showToast(getString(R.string.image_invalid));
                    }

                }
                appUtils.hideProgress();

            }
        } else {
            // Any non-OK result, a cancelled crop included, puts the screen back into Move mode.
            updateSelection(AppConstants.MODE_BOTTOM);
            onMenuAction(0,AppConstants.MODE_BOTTOM);
        }

        // super must run, because the registered launchers' callbacks get their results through
        // this call.
        super.onActivityResult(requestCode, resultCode, result);
    }


    /**
     * The order matters here. Views are looked up before the toolbars are built, and the toolbars
     * are built before the editor, so onMenuAction(0, MODE_BOTTOM) meets resetEditorView's null
     * check with no editor yet and only hides the panels. The editor is then created in move mode
     * directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbeactivity_moto_first_activity);

        loadInterstitialAd();

        appUtils = new AppUtils(this);
        appUtils.logScreen("First Activity");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        // The load that counts is this one, made after setAdUnitId; loadInterstitialAd skips the
        // request while interstitialAd is null.
        loadInterstitialAd();
        // Reward state lives in a private prefs file named by REWARD_PREFS, which rewardCallback
        // reads and writes.
        prefs = getSharedPreferences(AppConstants.REWARD_PREFS, Context.MODE_PRIVATE);

      rootView =   findViewById(android.R.id.content);
        Intent intent = getIntent();
     String  imagePath = intent.getStringExtra("filePath");
        // Without a "filePath" extra the screen cannot work, so it finishes at once, and the
        // return skips the rest of setup.
        if (AppUtils.isEmptyString(imagePath)) {
            appUtils.showToast(getString(R.string.something_went_wrong));
            finish();
            return;
        }
        File image = new File(imagePath);
        String filePath = image.getPath();

        headerList =findViewById(R.id.rv_header);
        optionList =findViewById(R.id.rv_bottom);
        backList = findViewById(R.id.rv_back);
        editorContainer = findViewById(R.id.rl_main);
        captureLayout = findViewById(R.id.rl_all);
        backgroundImage = findViewById(R.id.iv_background);
        distanceSeekBar =  findViewById(R.id.sb_distance);
        eraseSeekBar =  findViewById(R.id.sb_erase);
        opacitySeekBar = findViewById(R.id.sb_opacity);
        contrastSeekBar = findViewById(R.id.sb_contrast);
        opacityContrastPanel = findViewById(R.id.ll_opacity_contrast);
        erasePanel = findViewById(R.id.ll_erase);

        try {
            setupHeaderOptions();
            setupButtons();
        }catch (Exception | OutOfMemoryError e){}
        HeaderAdapter.setSelectedPosition(-1);
        BottomAdapter.setSelectedPosition(0);
        headerAdapter.notifyDataSetChanged();
        bottomAdapter.notifyDataSetChanged();
        onMenuAction(0,AppConstants.MODE_BOTTOM);

        if (!filePath.isEmpty()) {
            try {
                // originalBitmap is kept for resetEditor. A file that decodes to null or runs out
                // of memory ends the screen with a message.
                originalBitmap = BitmapFactory.decodeFile(filePath);

                if (originalBitmap != null) {
                    editorView = new EditorView2(this, originalBitmap);
                    editorContainer.addView(editorView);
                    editorView.enableMoveMode();
                    editorView.touchOffset = 120;
                    editorView.invalidate();
                } else {
                    if (rootView!=null){
                        appUtils.showSnackbar(rootView,getString(R.string.image_invalid));
                    }else {
                        appUtils.showToast(getString(R.string.image_invalid));
                    }
                    finish();
                }

            } catch (Exception | OutOfMemoryError e) {
                appUtils.showToast(getString(R.string.something_went_wrong));
                finish();
            }

        } else {
            if (rootView!=null){
                appUtils.showSnackbar(rootView,getString(R.string.image_invalid));
            }else {
                appUtils.showToast(getString(R.string.image_invalid));
            }
            finish();
        }


        // The sliders are wired once the editor exists, and the default background loads last.
        // showBackgroundAt leaves the background unchanged when the folder holds fewer than two
        // files.
        setupSeekBars();
        showBackgroundAt(2);
    }

    /**
     * Clears the editor's undo/redo history. The image itself rolls back, through a new
     * EditorView2 built from originalBitmap, only if the eraser has delivered an output since the
     * last reset. editedBitmap is set to null first, so a second reset only clears history. A
     * picture added through the crop flow does not set editedBitmap, so reset keeps that picture.
     */
    private void resetEditor(DialogInterface dialog, int id) {
         if (editorView != null) {
             editorView.resetHistory();
        }
        if (editedBitmap!=null){
            editedBitmap=null;
            try {
                editorContainer.removeAllViews();
                editorView = new EditorView2(this, originalBitmap);
                editorContainer.addView(editorView);
                editorView.enableMoveMode();
                editorView.touchOffset = 120;
                editorView.invalidate();
            }catch (Exception e){}
        }
        if (dialog!=null) dialog.cancel();
    }


    /**
     * Sets pendingAction 1 so that the crop result replaces the editor's image. Below Android 11
     * the CropImage activity starts without a source image; from Android 11 on, the app's own
     * gallery/camera dialog supplies the URI that then goes to CropImage.
     */
    private void onCropConfirm(DialogInterface dialog, int id) {
         pendingAction=1;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            CropImage.activity().start(this);
        }else {
            showPickSourceDialog();
        }

        if (dialog!=null) dialog.cancel();

    }

    /**
     * No keeps the current image and clears both toolbar selections.
     */
    private void onCropCancel(DialogInterface dialog, int id) {
        dialog.cancel();
        resetToolbars();
    }


    /**
     * Stops both move and erase mode and sets the alpha of the circle, pointer and erase paints to
     * 0, so those overlays draw invisibly until something raises their alpha again.
     */
    private void clearEditorState() {
        try{
            if (editorView != null) {
                editorView.moveMode = false;
                editorView.eraseMode = false;
                editorView.circlePaint.setAlpha(0);
                editorView.pointerPaint.setAlpha(0);
                editorView.erasePaint.setAlpha(0);
                editorView.invalidate();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }



        /**
         * Writes the bitmap as a PNG named ERASE_SOURCE_NAME.png under the root path, replacing
         * the file from any earlier Auto run, and returns that path. The path is set before the
         * write, so only an exception in getRootPath or in building the File yields null.
         */
        private String writeBitmapToFile(Bitmap bitmap, Boolean isGallery) {
        String str = null;
        try {
            String str2 = appUtils.getRootPath();
            File file = new File(str2, AppConstants.ERASE_SOURCE_NAME + ".png");
            str = file.getPath();

            file.createNewFile();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, and Bitmap.compress ignores the quality value for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] bytesArray = bytes.toByteArray();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(bytesArray);
                fileOutputStream.flush();
            }
        } catch (Exception | OutOfMemoryError e) {
        }
        return str;
    }

    /**
     * Turns erase mode on and shows the erase-size panel that hideControls just hid. When the view
     * has been moved or scaled, inverseMatrix is recomputed from drawMatrix to match the current
     * transform; the same step follows undo, redo and the return to move mode.
     */
    private void enableEraseMode() {
         if (editorView != null) {
            editorView.eraseMode = true;
            editorView.prepareErase();
            if (editorView.isTransformed()&&editorView.currentBitmap!=null) {

                editorView.drawMatrix.invert(editorView.inverseMatrix);
            }
            erasePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by header 0 (Opacity): it leaves both editing modes and shows the opacity/contrast
     * panel.
     */
    private void disableEraseMode() {
        if (editorView != null) {
            editorView.eraseMode = false;
            editorView.moveMode = false;
        }
        opacityContrastPanel.setVisibility(View.VISIBLE);
    }




    final void loadRewardAd() {
        // onResume calls this each time. A new rewardAd is created and loaded unless the existing
        // one reports isLoaded().
        if (rewardAd != null && rewardAd.isLoaded()) {
            return;
        }
        // Each new RewardedAd uses the reward unit id from resources; the load callback adds
        // nothing to the library's default.
        rewardAd = new RewardedAd(this, getString(R.string.reward_ad_id));
        rewardAd.loadAd(AppUtils.buildAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                super.onRewardedAdLoaded();

            }
        });
    }


    /**
     * Draws the capture layout into a bitmap on the UI thread, then writes it as
     * EDITED_IMAGE_NAME.png under the root path and returns that path. It returns null when the
     * capture fails or yields no bitmap, and the save pipeline turns that null into an error.
     */
    private String captureAndWriteFile(Boolean isGallery) {
        String str = null;
        Bitmap bitmap = null;
        try {
            // This runs on an io thread: the views are drawn on the UI thread, which it waits for.
            FutureTask<Bitmap> capture = new FutureTask<>(this::captureEditorLayout);
            runOnUiThread(capture);
            // get() blocks this io thread until the UI thread has run the task; an exception
            // thrown inside the task arrives here and leaves bitmap null.
            bitmap = capture.get();
        } catch (Exception | OutOfMemoryError e) {
        }
        if (bitmap != null) {
            try {
                String str2 = appUtils.getRootPath();
                File file = new File(str2, AppConstants.EDITED_IMAGE_NAME + ".png");
                str = file.getPath();
                file.createNewFile();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                byte[] bytesArray = bytes.toByteArray();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(bytesArray);
                    fileOutputStream.flush();
                }
            } catch (Exception | OutOfMemoryError e) {
            }
        }
        return str;
    }


    /**
     * Bottom 0 (Move): leaves erase mode, turns move mode on and refreshes inverseMatrix for a
     * transformed view.
     */
    private void resetEditorView() {
         if (editorView != null) {
            editorView.eraseMode = false;
            editorView.enableMoveMode();

            try {
                if (editorView.isTransformed()&&editorView.currentBitmap!=null) {
                    editorView.drawMatrix.invert(editorView.inverseMatrix);
                }
            }catch (Exception e){}

         }
    }

    private void redoEdit() {
         if (editorView != null) {
            editorView.redo();
            // The redo can change the transform, so inverseMatrix is recomputed whenever the view
            // is transformed and holds a bitmap.
            if (editorView.isTransformed()&&editorView.currentBitmap!=null) {

                editorView.drawMatrix.invert(editorView.inverseMatrix);
            }
        }

    }

    /**
     * A null URI means the picker was closed without a choice, and nothing happens. Otherwise the
     * chosen image goes to the crop activity, whose result reaches onActivityResult.
     */
    private void onImagePicked(Uri imageUri) {
        if (imageUri != null) {
            CropImage.activity(imageUri)
                    .start(this);
        }
    }


    private void undoEdit() {
         if (editorView != null) {

            editorView.undo();
            // As with redo, the undone step can change the transform, so the inverse is refreshed
            // to match it.
            if (editorView.isTransformed()&&editorView.currentBitmap!=null) {

                editorView.drawMatrix.invert(editorView.inverseMatrix);
            }
        }

    }



    /**
     * GONE rather than INVISIBLE, so the hidden panels take no layout space and the chosen action
     * reopens only its own panel.
     */
    private void hideControls() {
         erasePanel.setVisibility(View.GONE);
        opacityContrastPanel.setVisibility(View.GONE);
         backList.setVisibility(View.GONE);
    }


    /**
     * success is true only when the camera wrote the photo into cameraUri; a cancelled capture
     * starts nothing.
     */
    private void onCameraResult(Boolean success) {
        if (success&&cameraUri!=null){
            CropImage.activity(cameraUri)
                    .start(this);
        }
    }



    /**
     * Wires the four sliders to the editor. Each handler reads editorView at the moment of the
     * change, so the sliders keep working after the editor view is replaced.
     */
    private void setupSeekBars() {
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 if (editorView != null) {
                     try {
                         editorView.invalidate();
                        // touchOffset is twice the progress, so progress 60 gives 120, the value
                        // each new editor starts with. It is set after invalidate(), so the new
                        // offset shows from the next redraw.
                        editorView.touchOffset = progress *2;
                    }catch (Exception e){}}}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 if (editorView != null) {
                     try {
                         // The raw progress goes to setContrast without any scaling.
                         editorView.setContrast(progress);
                    }catch (Exception e){}}}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                            }
        });

        eraseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 if (editorView != null) {
                     try {
                         // Values of 25 and below leave the brush as it was. Above that the stroke
                         // width equals the progress and the radius is half of it: progress 40
                         // gives width 40 and radius 20.
                         if (progress>25){editorView.erasePaint.setStrokeWidth(progress);
                        editorView.brushRadius =1.0f * progress / 2;}
                        editorView.invalidate();
                    }catch (Exception e){}}}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Alpha is progress / 100, so 50 gives 0.5. With no editor the resulting
                    // NullPointerException is caught.
                    editorView.setAlpha((float) progress / 100);

                }catch (Exception e){}}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }


    /**
     * Yes replaces the current picture through onCropConfirm; No goes through onCropCancel, which
     * resets the toolbars.
     */
    private void showNewImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PBEFirstActivity.this);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.message_new_image);
        builder.setPositiveButton(R.string.yes_button,  (dialog, id) -> onCropConfirm(dialog,id));
        builder.setNegativeButton(R.string.no_button,  (dialog, id) -> onCropCancel(dialog,id));
        AlertDialog alert = builder.create();
        alert.show();
    }
        /**
         * Must run on the UI thread because it draws views. The circle and pointer paints are made
         * fully transparent first, so the brush cursor is not part of the image. If the layout has
         * not been measured, its width or height is 0, createBitmap throws, and null is returned.
         */
        private Bitmap captureEditorLayout() {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(captureLayout.getWidth(), captureLayout.getHeight(), Bitmap.Config.ARGB_8888);
            editorView.circlePaint.setAlpha(0);
            editorView.pointerPaint.setAlpha(0);
            Canvas canvas = new Canvas(bitmap);
            captureLayout.draw(canvas);
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    /**
     * Writes the bitmap on an io thread and receives the path on the main thread, where
     * createSaveObserver opens the eraser. The progress dialog stays up until the observer's
     * onNext or onError.
     */
    private void saveAndOpenBitmap(Bitmap bitmap) {
        appUtils.showProgress(getString(R.string.please_wait));
        DisposableObserver<String> observer = createSaveObserver();
        buildBitmapSaveSource(bitmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        finalDisposables.add(observer);
    }


    private DisposableObserver<String> createSaveObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                appUtils.hideProgress();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(String str) {
                appUtils.hideProgress();
                try {
                    if (!AppUtils.isEmptyString(str)){
                        // When interstitialAd.isLoaded() is true, the eraser is opened from the
                        // listener's onAdClosed() callback after interstitialAd.show(). Otherwise it opens
                        // right away. loadInterstitialAd() runs again before the eraser opens.
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    loadInterstitialAd();
                                    openEraser(str);
                                }

                            });
                        }else {
                            openEraser(str);
                        }
                    }else {
                        // An empty path closes this screen rather than leaving the user on it.
                        appUtils.showToast(getString(R.string.something_went_wrong));
                        finish();
                    }
                }catch (Exception e){
                    appUtils.showToast(getString(R.string.something_went_wrong));
                    finish();
                }

            }
        };
    }
    /**
     * The path goes into the "eraseImage" extra and also into the static
     * AppConstants.sourceImagePath. The eraser's result returns through eraserLauncher to
     * onEraserReturned.
     */
    private void openEraser(String file) {
        Intent intent = new Intent(PBEFirstActivity.this, PBEEraserActivity.class);
        intent.putExtra("eraseImage", file);
        AppConstants.sourceImagePath = file;
        eraserLauncher.launch(intent);
    }

    /**
     * Handles the written capture: resets the toolbars, records the path in
     * AppConstants.IMAGE_PATH and opens PBEFinalActivity with it in "editedFile", after the
     * interstitial if one is loaded. An empty path leaves the user on this screen with no message.
     */
    private DisposableObserver<String> createFinalObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                appUtils.hideProgress();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(String str) {

                appUtils.hideProgress();
                resetToolbars();
                appUtils.hideProgress();
                if (!AppUtils.isEmptyString(str)){
                    AppConstants.IMAGE_PATH = str;
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                loadInterstitialAd();
                                Intent intent = new Intent(PBEFirstActivity.this, PBEFinalActivity.class);
                                intent.putExtra("editedFile", str);
                                startActivity(intent);
                            }

                        });
                    }else {
                        Intent intent = new Intent(PBEFirstActivity.this, PBEFinalActivity.class);
                        intent.putExtra("editedFile", str);
                        startActivity(intent);
                    }


                    }
            }
        };
    }
    /**
     * just(true) only supplies the true that becomes the isGallery argument. The map body runs at
     * subscription, so with subscribeOn(io) the file write happens on an io thread. In RxJava 3 a
     * null returned from map reaches onError as a NullPointerException, which shows the error
     * toast.
     */
    private Observable<String> buildBitmapSaveSource(final Bitmap bitmap) {
        return Observable.just(true).map(gallery -> writeBitmapToFile(bitmap, gallery));
    }

    /**
     * Same shape for the full-layout capture; captureAndWriteFile returns null when the capture
     * fails, and that ends in onError.
     */
    private Observable<String> buildCaptureSource() {
        return Observable.just(true).map(gallery -> captureAndWriteFile(gallery));
    }
    /**
     * Reached only from checkPermissions with action 1, once both storage permissions are granted.
     */
    private void saveEditedImage() {

        appUtils.showProgress(getString(R.string.please_wait));
        DisposableObserver<String> observer = createFinalObserver();
        buildCaptureSource()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        saveDisposables.add(observer);
    }

    /**
     * Asks through Dexter for external storage read and write. Action 1 means save and open the
     * final screen once access is granted; other values only drive the dialogs, which pass the
     * same value back here.
     */
    private void checkPermissions(int action) {
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            if (action==1) {
                                saveEditedImage();
                            }

                        }
                        else if (!report.isAnyPermissionPermanentlyDenied()) {
                        showPermissionRationale(false,action); }

                        // A permanent denial gets only the dialog offering the settings screen.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionRationale(true,action);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing the request lets the system permission dialog appear instead
                        // of stopping at a rationale.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }
    /**
     * settings decides what Grant does: true opens the app's system settings page and false asks
     * again in place. Cancel only closes the dialog.
     */
    private void showPermissionRationale(boolean settings,int action) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.need_storage_permission));
        alertDialog.setMessage(getString(R.string.suit_need_storage_permission));
        alertDialog.setPositiveButton(getString(R.string.grant),  (dialog, which) -> onPermissionDialogClick(settings,action,dialog, which));
        alertDialog.setNegativeButton(getString(R.string.cancel),  (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }
    /**
     * The two items map to positions 0 (pick a picture) and 1 (take a picture) in
     * onPickSourceClick.
     */
    final void showPickSourceDialog() {
        CharSequence[] items = new CharSequence[]{

                getString(R.string.dialog_message_select_picture),
                getString(R.string.dialog_message_take_picture)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.get_picture);
        builder.setItems(items, (dialog, position) ->{onPickSourceClick(dialog, position);});
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Handles two uses of a reward. With pendingPosition set, a reward unlocks that gallery
     * background. With pendingPosition at -1 it records a general reward in prefs, and closing the
     * ad then runs bottom action 1 (Auto) if that record contains "true".
     */
    final RewardedAdCallback rewardCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            super.onRewardedAdClosed();
            // Closing clears a pending gallery position whether or not the reward was earned, so a
            // later, unrelated reward is not applied to it.
            if (pendingPosition != -1) {
                pendingPosition = -1;
            } else {
                // prefs is the REWARD_PREFS file, and the stored value has the form "true,<date>"
                // written by onUserEarnedReward.
                String savedDataGallery = prefs.getString(AppConstants.REWARD_PREFS, "");

                if(!savedDataGallery.equalsIgnoreCase("")){
                    if (savedDataGallery.contains("true")) {
                        onMenuAction(1,AppConstants.MODE_BOTTOM);
                    }
                }

            }
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            super.onRewardedAdFailedToShow(adError);

            // A failed show only drops the pending position, and no action runs.
            if (pendingPosition != -1) {
                pendingPosition = -1;
            }
        }

        @Override
        public void onRewardedAdOpened() {
            super.onRewardedAdOpened();
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {


            if (pendingPosition != -1) {
                try {
                    // This local prefs opens the UNLOCKED_PREFS file and hides the REWARD_PREFS
                    // field inside this block.
                    SharedPreferences prefs = getSharedPreferences(AppConstants.UNLOCKED_PREFS, Context.MODE_PRIVATE);
                    String lockedPositions = prefs.getString(AppConstants.UNLOCKED_PREFS, "");
                    String updatedPositions;
                    if (!lockedPositions.isEmpty()) {
                        String[] splitted = lockedPositions.split(",");
                        // Only the part of the stored value before the first comma is kept, and
                        // the new position is appended after "#". For example, with
                        // pendingPosition 5, "3,<date>" becomes "3#5", and the put below then saves
                        // "3#5,<date>". A first unlock with an empty value stores "5,<date>".
                        updatedPositions = splitted[0] + "#" + pendingPosition;
                    } else {
                        updatedPositions = String.valueOf(pendingPosition);
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    // Saved as the positions, a comma, then the current date from appUtils; the
                    // same key in the same file is read back on the next unlock.
                    editor.putString(AppConstants.UNLOCKED_PREFS, updatedPositions + "," + appUtils.getCurrentDate());
                    editor.apply();

                    if (galleryAdapter != null) galleryAdapter.notifyDataSetChanged();
                    // The background is shown only if appUtils reports the position unlocked after
                    // the write; showBackgroundAt then hides the progress dialog shown just before
                    // it.
                    if (appUtils.isUnlocked(pendingPosition)) {
                        appUtils.showProgress(getString(R.string.please_wait));
                        showBackgroundAt(pendingPosition);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The value starts with "true", which onRewardedAdClosed tests with contains.
                    editor.putString(AppConstants.REWARD_PREFS, "true" + "," + appUtils.getCurrentDate());
                    editor.apply();
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Any exception is swallowed, so a failed load request leaves isLoaded() false and the save
     * observers open the next screen without an ad.
     */
    private void loadInterstitialAd(){
                try {
                    if (interstitialAd != null) interstitialAd.loadAd(AppUtils.buildAdRequest());

                }catch (Exception e){}

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reward ad is requested each time the screen comes to the front, unless the current one
        // is still loaded.
        loadRewardAd();
    }

    @Override
    protected void onDestroy() {
        try{
            // super.onDestroy runs first and any exception is swallowed; disposing both composites
            // keeps pending save callbacks from reaching the destroyed activity.
            super.onDestroy();
            appUtils.hideProgress();
            finalDisposables.dispose();
            saveDisposables.dispose();
        }catch (Exception e){}

    }

}
