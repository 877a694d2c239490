/*
 * Acts as the app's start screen. On creation it loads ads, checks whether four asset packs are
 * present in storage, and, when any is missing, asks for storage permissions and copies and
 * extracts each missing pack's zip from the app assets. The gallery card leads to picking or
 * photographing an image, cropping it and opening PBEFirstActivity with the cropped file's path.
 * The folder card opens PBEFolderActivity, after an interstitial ad when one is loaded. All three
 * flows pass through requestStoragePermissions with a type code (0 copy packs, 1 image, 2 folder),
 * and while online the screen also downloads ad settings into Sugar ORM records.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.orm.SugarRecord;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.pbemodels.AdData;
import com.garralia.cuteandpaste.pbemodels.Ads;
import com.garralia.cuteandpaste.pbemodels.GetAdDatum;
import com.garralia.cuteandpaste.pbemodels.GetAppAdData;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.cuteandpaste.utils.ZipExtractor;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import pbedbmodel.AppAdData;
import pbedbmodel.SavedAdData;

public class PBEMActivity extends AppCompatActivity {
    /**
     * Shown on back press and before the folder screen when loaded; each show replaces its
     * listener, so the listener set last decides what happens when the ad closes.
     */
    public InterstitialAd interstitialAd;
    /**
     * Set by checkMissingFiles and read only in the type 0 branch of the permission callback,
     * which copies each flagged pack.
     */
    public boolean needsFirstPack = false,needsSecondPack = false,needsThirdPack =
            false,needsFourthPack =false;

    /**
     * True between onStart and onStop; showPermissionRationale builds its dialog only while this
     * is true, so no dialog is shown on a stopped screen.
     */
    private static boolean isStarted;

    private View contentView;
    private CardView galleryCard, folderCard;
    private AppUtils appUtils;

    /**
     * Content Uri of the file the camera is asked to write; set just before the camera launch and
     * read again in onPictureTaken.
     */
    private Uri pendingCameraUri = null;
    /**
     * Remembers the permission type across the trip to the app settings page, so the settings
     * result can retry the same request.
     */
    private int settingsRequestType;
    ActivityResultLauncher<String> pickImageLauncher;
    ActivityResultLauncher<Uri> takePictureLauncher;
    ActivityResultLauncher<Intent> settingsLauncher;

    {
        // GetContent hands onImagePicked the chosen Uri, or null when the user cancels;
        // TakePicture hands onPictureTaken whether the image was saved to the given Uri.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),
                this::onImagePicked);
        takePictureLauncher = registerForActivityResult( new ActivityResultContracts.TakePicture(),
                this::onPictureTaken);
        // Launchers must be registered before the activity is started
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onSettingsResult(settingsRequestType, result));
    }

    /**
     * Copies the whole stream into outFile, closes both streams, then extracts the written zip.
     */
    private void copyStreamToFile(InputStream in, File outFile) {
        OutputStream out = null;
        boolean copied = false;
        try {

            out = new FileOutputStream(outFile);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; only len bytes of each chunk
            // are written, so a 2500-byte asset is written as 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ensure that the streams are closed even if there's an exception.
            try {
                if (out != null) {
                    out.close();
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Extraction runs only after both streams are closed, and only when the copy loop
            // finished, so ZipExtractor reads a complete archive on disk. A failed copy leaves the
            // pack missing, so the next start copies it again.
            if (copied) new ZipExtractor(this,outFile).extract();
        }
    }

    /**
     * For a pack name N, reads the asset N.zip and writes it as N.zip in the storage directory,
     * where copyStreamToFile extracts it.
     */
    private void copyAssetZip(String folderName) {
        InputStream in = null;
        try {
            in = getResources().getAssets().open(folderName+".zip");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same storage base that checkMissingFiles probes for the extracted packs.
        String outString = appUtils.getStoragePath();
        File tempFile = new File(outString, folderName+".zip");
        copyStreamToFile(in,tempFile);
    }

    /**
     * Cancelable custom dialog with its own banner ad; yes closes the activity and no only closes
     * the dialog.
     */
    private void showExitDialog() {
        final Dialog customDialog = new Dialog(this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(true);
        customDialog.setContentView(R.layout.layout_exit);

        AdView mAdView = customDialog.findViewById(R.id.adViewExit);

        // The request comes from AppUtils.buildAdRequest, the same builder loadInterstitialAd
        // uses.
        mAdView.loadAd(AppUtils.buildAdRequest());

        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        customDialog.findViewById(R.id.btn_yes).setOnClickListener(v -> onExitConfirmed(customDialog,
                v));
        customDialog.findViewById(R.id.btn_no).setOnClickListener(v -> {
            customDialog.dismiss();
        });
        customDialog.show();
    }

    /**
     * Disables both cards at the start; they are enabled again after a full grant, or when the
     * rationale dialog is dismissed after a denial.
     */
    private void requestStoragePermissions(int type) {
        galleryCard.setEnabled(false);
        folderCard.setEnabled(false);
                // Dexter asks only for permissions not yet granted; when all are already granted
                // the listener is called straight away.
                Dexter.withContext(this)
                        // Only picking a picture (type 1) can take a photo, so only it asks for the camera
                        .withPermissions(type == 1 ? new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA} : AppConstants.PERMISSIONS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    if (type == 1) {
                                        // Below Android 11 the cropper library chooses the image
                                        // source itself; from Android 11 on the app shows its own
                                        // dialog, which uses the result launchers.
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                                            CropImage.activity().start(PBEMActivity.this);
                                        }else {
                                            showPictureSourceDialog();
                                        }
                                    } else if (type == 0) {
                                        // Flagged packs are copied and extracted one after another
                                        // inside this call, so the cards are enabled only after
                                        // every flagged pack is done.
                                        if (needsFirstPack) {
                                            copyFirstPack();
                                        }
                                        if (needsSecondPack) {
                                            copySecondPack();
                                        }
                                        if (needsThirdPack) {
                                            copyThirdPack();
                                        }
                                        if (needsFourthPack) {
                                            copyFourthPack();
                                        }
                                    } else {
                                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                                            interstitialAd.show();
                                            // Setting the listener here replaces any listener set
                                            // by onBackPressed, so closing this ad opens the
                                            // folder screen instead of the exit dialog.
                                            interstitialAd.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdClosed() {
                                                startActivity(new Intent(PBEMActivity.this,
                                                        PBEFolderActivity.class));
                                                }
                                            });
                                        } else {
                                            startActivity(new Intent(PBEMActivity.this,
                                                    PBEFolderActivity.class));
                                        }
                                    }
                                    // Reached only on a full grant; the denial paths rely on the
                                    // rationale dialog's dismiss listener.
                                    galleryCard.setEnabled(true);
                                    folderCard.setEnabled(true);

                                } else if (!report.isAnyPermissionPermanentlyDenied()) {
                                    // A plain denial shows a dialog whose grant button requests
                                    // the permissions again.
                                    showPermissionRationale(false, type);
                                }
                                // A permanent denial shows only this dialog, which leads to app
                                // settings, as the system no longer shows the prompt.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    showPermissionRationale(true, type);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(
                                    List<PermissionRequest> permissions
                                    ,PermissionToken token) {
                                // Continues straight to the system prompt without a custom
                                // explanation first.
                                token.continuePermissionRequest();
                            }
                        })
                        .check();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cropper's result is handled here, because the cropper starts itself through the
        // older startActivityForResult path; other codes go to super alone.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);

            String filePath = null;
            if (result != null) {
                try {
                    // Any failure to turn the crop Uri into a path leaves filePath null, which
                    // leads to the invalid-image message below.
                    filePath = AppUtils.getFilePathFromUri(this, result.getUri());
                } catch (Exception ignored) {
                }
            }
            if (filePath != null) {
                Intent intent = new Intent(this, PBEFirstActivity.class);
                intent.putExtra("filePath", filePath);
                startActivity(intent);
            } else if (contentView != null) {
                appUtils.showSnackbar(contentView, getString(R.string.image_invalid));
            } else {
                appUtils.showToast(getString(R.string.image_invalid));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dismissing before finish keeps the dialog window from outliving the activity.
     */
    private void onExitConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void onImagePicked(Uri uri) {
        // A null Uri means the picker was cancelled, so nothing follows.
        if (uri != null) {
            CropImage.activity(uri).start(this);
        }
    }

    private void onPictureTaken(@NonNull Boolean isSuccess) {
        // False means the camera did not save an image, so the cropper is not opened on the empty
        // temp file.
        if (isSuccess) {
            if (pendingCameraUri != null) {
                CropImage.activity(pendingCameraUri).start(
                        this);
            }
        }
    }

    /**
     * Opens the store_link string with ACTION_VIEW; a failure to start it, such as no app able to
     * open the link, is swallowed.
     */
    private void openStoreLink(DialogInterface dialog, int which) {
        dialog.dismiss();
        final String storeLink = getString(R.string.store_link);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(storeLink));
        try {
            startActivity(intent);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The result code is ignored: coming back from settings reruns the permission check for the
     * saved type, which either proceeds or shows the dialog again.
     */
    private void onSettingsResult(int type, ActivityResult result) {
        requestStoragePermissions(type);
    }

    @Override
    public void onBackPressed() {
        // With a loaded ad, the exit dialog appears only after the ad closes, and a new ad is
        // loaded so a later back press or folder visit can show one.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                    showExitDialog();
                }
            });
        } else {
            showExitDialog();
        }
    }

    /**
     * Asks whether to open the store link; yes goes to openStoreLink and no just closes the
     * dialog.
     */
    private void showMoreAppsDialog(View view) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
                this);
        dlgAlert.setMessage(getString(R.string.more_apps_dialog));
        dlgAlert.setPositiveButton(getString(R.string.yes),
                (dialog, which) -> openStoreLink(dialog, which));
        dlgAlert.setNegativeButton(getString(R.string.no),
                (dialog, which) -> {
                    //dismiss the dialog
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception ignored) {

                    }
                });
        dlgAlert.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbeactivity_moto_m);
        // Cards and appUtils must be ready before checkMissingFiles, which can start a permission
        // request that disables the cards and reads the storage path.
        galleryCard = findViewById(R.id.cardViewGallery);
        folderCard = findViewById(R.id.cardViewFolder);
        contentView = findViewById(android.R.id.content);
        RelativeLayout relativeMain = findViewById(R.id.relativeMain);

        appUtils = new AppUtils(this);
        appUtils.logScreen("Start Activity");

        // The interstitial is created and starts loading before any flow that might show it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        loadInterstitialAd();
        appUtils.loadBannerAd(this,relativeMain,"start");
        appUtils.setupAds();
        checkMissingFiles();
        // Both ad downloads run only when online; otherwise the user only gets a no-internet
        // message.
        if (appUtils.isOnline()) {
            fetchAdData();
            fetchAppAdData();
        } else if (contentView != null) {
            appUtils.showSnackbar(contentView, getString(R.string.no_internet));
        } else {
            appUtils.showToast(getString(R.string.no_internet));
        }

        appUtils = new AppUtils(this);
        ImageView ivBanner = findViewById(R.id.iv_banner);
        getSharedPreferences(AppConstants.PREFS_NAME,
                MODE_PRIVATE);

        ivBanner.setOnClickListener(this::showMoreAppsDialog);

        // Both click handlers disable the cards at once, so a double tap cannot start two
        // permission flows.
        galleryCard.setOnClickListener(this::onGalleryClick);

        folderCard.setOnClickListener(this::onFolderClick);
    }

    private void onGalleryClick(View view) {
        galleryCard.setEnabled(false);
        folderCard.setEnabled(false);
        requestStoragePermissions(1);
    }

    private void onFolderClick(View view) {
        galleryCard.setEnabled(false);
        folderCard.setEnabled(false);
        requestStoragePermissions(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop to keep isStarted in step with the screen's visibility.
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * A permanent denial sends the user to this app's settings through settingsLauncher, saving
     * the type first so onSettingsResult can retry; otherwise the permissions are requested again.
     */
    private void onPermissionDenialChoice(boolean isPermanentlyDenied, int type,
                                          DialogInterface dialog, int which) {
        dialog.dismiss();
        if (isPermanentlyDenied) {
            settingsRequestType = type;
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: Uri with this app's package name makes the settings intent open this
            // app's details page.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            settingsLauncher.launch(intent);
            appUtils.showToast(getString(R.string.go_to_setting_grant_location_permission));
            dialog.dismiss();
        } else {
            requestStoragePermissions(type);
        }
    }

    /**
     * Runs on every way the rationale dialog closes (grant, cancel or tapping outside), so the
     * cards never stay disabled after a denial.
     */
    private void enableButtons(DialogInterface dialog) {
        galleryCard.setEnabled(true);
        folderCard.setEnabled(true);
    }

    private void onPictureSourceSelected(DialogInterface dialog, int which) {
        // which is the index in the picture dialog's list: 0 opens the gallery picker and 1 opens
        // the camera.
        switch (which) {
            case 0:
                try {
                    pickImageLauncher.launch("image/*");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    // Create an image file name
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                            Locale.getDefault()).format(
                            new Date());
                    // An app-specific pictures folder, so the camera output needs no shared
                    // storage access.
                    File storageDir =
                            getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File imageFile = File.createTempFile("JPEG_" + timeStamp + "_",".jpg",
                            storageDir);
                    // The camera app gets a content Uri from FileProvider; the authority string
                    // must match the provider the app declares.
                    pendingCameraUri = FileProvider.getUriForFile(this,
                            getString(
                                    R.string.file_provider_authority), imageFile);
                    // pendingCameraUri is set before the launch because onPictureTaken receives
                    // only a Boolean.
                    takePictureLauncher.launch(pendingCameraUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void copyFirstPack() {
        // Each copy method passes one pack name from AppConstants to copyAssetZip.
        copyAssetZip(AppConstants.FIRST_PACK);
    }

    private void copySecondPack() {

        copyAssetZip(AppConstants.SECOND_PACK);

    }

    private void copyThirdPack() {
        copyAssetZip(AppConstants.THIRD_PACK);
    }

    private void copyFourthPack() {
        copyAssetZip(AppConstants.FOURTH_PACK);
    }

    /**
     * Both cases share the title and message; only the grant button's action depends on
     * isPermanentlyDenied.
     */
    private void showPermissionRationale(boolean isPermanentlyDenied,
                                         int type) {

        if (isStarted) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.need_storage_permission));
            builder.setMessage(getString(R.string.suit_need_storage_permission));
            builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> {

                onPermissionDenialChoice(isPermanentlyDenied, type, dialog,
                        which);
            });
            // The cards are re-enabled here, since the denial path of requestStoragePermissions
            // never enables them.
            builder.setOnDismissListener(dialog -> enableButtons(dialog));
            builder.setNegativeButton(getString(R.string.cancel) , (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    private void showPictureSourceDialog() {
        // The item order must match the which indices in onPictureSourceSelected: picture first,
        // camera second.
        String[] pictureDialogItems = {
                getString(R.string.dialog_message_select_picture),
                getString(R.string.dialog_message_take_picture)};
        android.app.AlertDialog.Builder pictureDialog = new android.app.AlertDialog.Builder(this);
        pictureDialog.setTitle(R.string.get_picture);
        pictureDialog.setItems(pictureDialogItems,
                (dialog, which) -> onPictureSourceSelected(dialog, which));
        pictureDialog.create().show();
    }

    private void loadInterstitialAd() {
        // Called once in onCreate and again after each ad closes on back press, since a shown
        // interstitial has to be loaded again.
        interstitialAd.loadAd(AppUtils.buildAdRequest());
    }

    private void checkMissingFiles() {
        try {
            String outString = appUtils.getStoragePath();
            // The first pack counts as present only when both of its files exist; the other packs
            // need only their folder.
            File dirStaticsFile = new File(outString + AppConstants.FIRST_PACK + "/" + AppConstants.FIRST_PACK_FILE_A);
            File dirStaticFile = new File(outString + AppConstants.FIRST_PACK + "/" + AppConstants.FIRST_PACK_FILE_B);
            File dirDrawablesFile = new File(outString + AppConstants.SECOND_PACK);
            File dirEffectsFile = new File(outString + AppConstants.THIRD_PACK);
            File dirMasksFile = new File(outString + AppConstants.FOURTH_PACK);
            if (!dirStaticsFile.exists() || !dirStaticFile.exists()) {
                needsFirstPack = true;
            }
            if (!dirDrawablesFile.exists()) {
                needsSecondPack = true;
            }
            if (!dirEffectsFile.exists()) {
                needsThirdPack = true;
            }
            if (!dirMasksFile.exists()) {
                needsFourthPack = true;
            }
            // One permission request covers every missing pack, because the type 0 branch copies
            // each flagged pack in turn.
            if (needsFirstPack || needsSecondPack || needsThirdPack || needsFourthPack) {
                requestStoragePermissions(0);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void fetchAdData() {
        // Without a valid server URL no request is sent; instead serverUrl is refreshed from
        // AppUtils and a toast is shown.
        if (AppUtils.isValidUrl(AppUtils.serverUrl)) {

            Call<AdData> dataCall = appUtils.apiService.getAdConfig(
                    AppUtils.serverUrl);
            dataCall.enqueue(new Callback<AdData>() {
                @Override
                public void onFailure(@NonNull Call<AdData> call, @NonNull Throwable t) {
                    t.printStackTrace();
                }

                @Override
                public void onResponse(@NonNull Call<AdData> call, @NonNull Response<AdData> response) {
                    if (response.isSuccessful()) {
                        try {
                            // A response code of "1" marks success; any other code, or a missing
                            // body, leaves the stored data unchanged.
                            if (response.body() != null && response.body().getResponseCode().equalsIgnoreCase("1")) {
                                Ads ad = response.body().getAds();

                                if (ad != null) {
                                    // Deletes every stored ad record before saving; a failed
                                    // delete is skipped so the remaining rows are still removed.
                                    List<SavedAdData> list = SugarRecord.listAll(SavedAdData.class);
                                    if (list != null) {
                                        if (list.size() > 0) {
                                            for (int i =
                                                 0; i < list.size(); i++) {
                                                try {
                                                    SavedAdData data = list.get(i);
                                                    data.delete();
                                                } catch (Exception e) {
                                                    // ignore
                                                }
                                            }
                                        }
                                    }
                                    try {
                                        // A recycle value that is not a number leaves the previous
                                        // recycleAdCount in place.
                                        AppConstants.recycleAdCount = Integer.parseInt(ad.getRecycleAd());
                                    } catch (NumberFormatException e) {
                                        // ignore
                                    }
                                    SavedAdData savedAdData;
                                    // When AppUtils reports saved data, the record with id 1 is
                                    // updated in place, and nothing is saved if that row is
                                    // missing; otherwise a new record is built from the response.
                                    if (appUtils.getSavedAdData() != null) {
                                        savedAdData = SugarRecord.findById(SavedAdData.class, 1);
                                        if (savedAdData != null) {
                                            savedAdData.id = "1";
                                            savedAdData.recycle_ad = ad.getRecycleAd();
                                            savedAdData.reward_ad = ad.getRewardAd();
                                            savedAdData.terms_and_condition = ad.getPrivacyAndTerms();
                                            savedAdData.artUrl = ad.getArtUrl();
                                        } else {
                                            return;
                                        }
                                    } else {
                                        savedAdData = new SavedAdData(ad.getId(), ad.getRecycleAd(),
                                                ad.getRewardAd(),ad.getPrivacyAndTerms(),ad.getArtUrl());
                                    }
                                    savedAdData.save();
                                }
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
            });
        } else {
            AppUtils.serverUrl = appUtils.fetchServerUrl();
            appUtils.showToast(getString(R.string.invalid_request));
        }
    }

    public void fetchAppAdData() {
        if (AppUtils.isValidUrl(AppUtils.serverUrl)) {
            // The request body carries only the app's name under APP_NAME_KEY.
            HashMap<String, String> body =
                    new HashMap<>();
            body.put(AppConstants.APP_NAME_KEY, getString(R.string.app_name));
            Call<GetAppAdData> dataCall = appUtils.apiService.getAppAdData(
                    AppUtils.serverUrl, body);
            dataCall.enqueue(new Callback<GetAppAdData>() {
                @Override
                public void onFailure(@NonNull Call<GetAppAdData> call, @NonNull Throwable t) {
                }

                @Override
                public void onResponse(@NonNull Call<GetAppAdData> call, @NonNull Response<GetAppAdData> response) {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            // Only the first entry is used; an empty list throws, and the outer
                            // catch then skips saving.
                            GetAdDatum adDatum = response.body().getGetAdData().get(0);
                            if (adDatum != null) {
                                AppAdData savedAdData;
                                // Same update-or-create step as fetchAdData, keyed on the record
                                // with id 1.
                                if (appUtils.getSavedAppAdData() != null) {
                                    savedAdData = SugarRecord.findById(AppAdData.class, 1);
                                    if (savedAdData != null) {
                                        savedAdData.appName = adDatum.getApp();
                                        // A non-numeric ad code throws NumberFormatException,
                                        // which the outer catch swallows, so nothing is saved.
                                        savedAdData.code = Integer.parseInt(adDatum.getAdCode());
                                    } else {
                                        return;
                                    }
                                } else {
                                    savedAdData = new AppAdData(adDatum.getApp(),
                                            Integer.parseInt(adDatum.getAdCode()));
                                }
                                savedAdData.save();
                            }
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                }
            });
        }
    }

}
