/*
 * Shows the images from the app's save directory as a two-column grid once storage permission is
 * held, and lets the user zoom, share or delete one, or hand its path back to a caller that set
 * the "from" extra to "Post". Control starts in onCreate, which asks for both storage permissions;
 * a grant runs loadImages, while a refusal shows a dialog that either asks again or opens the app
 * settings screen, whose result reloads if the permission is then held. Tapping an item opens a
 * zoom dialog that decodes the file and writes it on an io thread to images/share.png in the
 * cache, which the share button then sends through a FileProvider URI. The files list is shared
 * state: each load replaces it, and a delete shrinks it in place and tells the adapter which
 * position went.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.adapters.ImageAdapter;
import com.garralia.cuteandpaste.listeners.RecyclerItemClickListener;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PBEFolderActivity extends AppCompatActivity {
    private AdView adView;
    private RecyclerView recyclerView;
    private RelativeLayout relativeLayout;
    private RelativeLayout rl_home;
    /**
     * Image paths in grid order; item-click and delete positions index straight into this list, so
     * it must stay aligned with what the adapter shows.
     */
    private ArrayList<String> files = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private LinearLayout ad_adaptive_recycle;


    /**
     * Set by the ad listener once a banner has loaded; loadImages checks it so a later reload does
     * not request another banner.
     */
    private boolean admob_loaded = false;
    private AppUtils appUtils;
    /**
     * Collects the save subscriptions so onDestroy can dispose any that are still running.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * The launching intent's "from" extra; when it equals "Post" in any case, a tap returns the
     * path instead of opening the zoom view.
     */
    private String from;

    // Registered at construction, as the registry refuses registrations once the activity is started
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            PBEFolderActivity.this.onSettingsResult(result);
        }
    });

    private void requestStoragePermissions() {
        // Both permissions go in one request, and the combined result arrives in
        // onPermissionsChecked.
        Dexter.withContext(this).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                // Continuing at once shows the system prompt with no rationale screen of this
                // activity's own.
                permissionToken.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                // Full grant loads the grid; a refusal that is not permanent shows the dialog
                // whose Grant button runs this request again. The two dialog branches exclude each
                // other, so at most one dialog appears.
                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                    PBEFolderActivity.this.loadImages();
                } else if (!multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                    PBEFolderActivity.this.showStoragePermissionDialog(false);
                }
                // A permanent denial needs the settings route alone, because the system no longer
                // shows the prompt.
                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                    PBEFolderActivity.this.showStoragePermissionDialog(true);
                }
            }
        }).check();
    }

    /**
     * Compresses the bitmap as PNG at quality 100 into cache/images/share.png, creating the folder
     * if needed. Errors are printed rather than thrown, and the bool argument is returned
     * unchanged whatever happens, so the caller cannot tell whether the write worked.
     */
    private Boolean saveShare(Bitmap bitmap, Boolean bool) {
        try {
            File file = new File(getCacheDir(), "images");
            file.mkdirs();
            // Opening the stream creates or truncates the file, so each zoom overwrites the
            // previous share image; with a null bitmap the file is left empty.
            FileOutputStream fileOutputStream = new FileOutputStream(file + "/share.png");
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }
            fileOutputStream.close();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bool;
    }

    /**
     * Builds a send intent for share.png with a content URI from FileProvider under the
     * "com.garralia.cuteandpaste" authority; the read-grant flag lets the chosen app open it.
     */
    private void shareImage(View view) {
        File file = new File(getCacheDir(), "images");
        File file2 = new File(file, "share.png");
        AppUtils appUtils;
        int i;
        if (Uri.fromFile(file2) != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.garralia.cuteandpaste", file2));
                startActivity(Intent.createChooser(intent, getString(R.string.share_img)));
                return;
            } catch (Exception | OutOfMemoryError unused) {
                appUtils = this.appUtils;
                i = R.string.no_app_found;
            }
        } else {
            appUtils = this.appUtils;
            i = R.string.something_went_wrong;
        }
        // Reached only on failure, because a started chooser returns early; the branch taken picks
        // the message.
        appUtils.showToast(getString(i));
    }

    /**
     * OK deletes the item and closes the zoom dialog; Cancel also closes the zoom dialog, not only
     * the alert.
     */
    private void confirmDeleteImage(int position, Dialog dialog, View view) {
        new AlertDialog.Builder(this).setMessage(R.string.delete_like).setTitle(R.string.delete).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PBEFolderActivity.this.deleteImage(position, dialog, dialogInterface, i);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Removes the file from disk first, then the list entry, then tells the adapter.
     */
    private void deleteImage(int i, Dialog dialog, DialogInterface dialogInterface, int which) {
        try {
            new File(this.files.get(i)).delete();
            try {
                if (this.files != null && this.files.size() > 0) {
                    this.files.remove(i);
                    this.imageAdapter.notifyItemRemoved(i);
                    // Rebinds every item from the removed position on so their stored positions
                    // match the list; deleting position 1 of 4 shifts the items at 2 and 3 down to
                    // 1 and 2.
                    this.imageAdapter.notifyItemRangeChanged(i, this.imageAdapter.getItemCount());
                    // When the last image goes, the grid is swapped for the empty-state layout,
                    // the same as an empty load.
                    if (this.files.size() <= 0) {
                        showBannerAd(false);
                        this.appUtils.showEmptyState(this, this.relativeLayout, "folder");
                        this.recyclerView.setVisibility(View.GONE);
                        this.rl_home.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception unused) {
            }
            // If the lookup or delete throws, the outer catch skips this line and the zoom dialog
            // stays open.
            dialog.dismiss();
        } catch (Exception unused2) {
        }
    }

    private void onSettingsResult(ActivityResult activityResult) {
        // Reload only if the permission was granted while the user was in settings.
        if (ContextCompat.checkSelfPermission(this, AppConstants.PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    private void handlePermissionDialogAction(boolean permanentlyDenied, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // A permanent denial opens the app details screen instead. Its result is
        // handled in onSettingsResult.
        if (permanentlyDenied) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            this.settingsLauncher.launch(intent);
            this.appUtils.showToast(getString(R.string.go_to_setting_grant_location_permission));
            dialogInterface.dismiss();
            return;
        }
        // A plain refusal asks again through Dexter, which ends in onPermissionsChecked once more.
        requestStoragePermissions();
    }

    /**
     * Acts only when show is true; false leaves the ad view as it is.
     */
    private void showBannerAd(boolean show) {
        if (show) {
            this.adView.loadAd(AppUtils.buildAdRequest());
            this.adView.setVisibility(View.VISIBLE);
            // The adaptive container is hidden so only adView takes the banner space.
            this.ad_adaptive_recycle.setVisibility(View.GONE);
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    PBEFolderActivity.this.admob_loaded = true;
                    super.onAdLoaded();
                }
            });
        }
    }

    /**
     * Opens a full-screen-style dialog with the image at position i, plus share and delete buttons
     * bound to that same position.
     */
    private void showImageZoom(int i) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // All setup, including the background save, runs only when the dialog has a window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.pbeimagezoom);
            ImageView imageView = dialog.findViewById(R.id.imageView1);
            Bitmap bitmap = null;
            try {
                // Decodes the whole file at full size; an OutOfMemoryError or NullPointerException
                // leaves the view blank and bitmap null.
                bitmap = BitmapFactory.decodeFile(this.files.get(i));
                imageView.setImageBitmap(bitmap);
            } catch (OutOfMemoryError | NullPointerException unused) {
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
            dialog.findViewById(R.id.img_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PBEFolderActivity.this.shareImage(view);
                }
            });
            dialog.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PBEFolderActivity.this.confirmDeleteImage(i, dialog, view);
                }
            });
            // Writes share.png, which the share button in this dialog reads from the cache.
            saveInBackground(bitmap);
        }
    }

    /**
     * The permanentlyDenied flag is captured for the Grant button; Cancel only dismisses, so
     * nothing loads until the activity is opened again.
     */
    private void showStoragePermissionDialog(final boolean permanentlyDenied) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.need_storage_permission));
        builder.setMessage(getString(R.string.suit_need_storage_permission));
        builder.setPositiveButton(getString(R.string.grant), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PBEFolderActivity.this.handlePermissionDialogAction(permanentlyDenied, dialogInterface, i);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    // Writes the shown bitmap to the share cache off the main thread
    private void saveInBackground(Bitmap bitmap) {
        // A null bitmap from a failed decode skips the save, so share.png keeps whatever the last
        // save wrote.
        if (bitmap != null) {
            DisposableObserver<Boolean> saveObserver = createSaveObserver();
            // The save work runs on the io scheduler and the observer's callbacks on the main
            // thread, so the error toast is shown from the UI thread.
            createSaveSingle(bitmap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(saveObserver);
            // Registered so onDestroy can cancel a save that outlives the activity.
            this.compositeDisposable.add(saveObserver);
        }
    }

    /**
     * Only errors are reported; a successful save emits a value that is ignored.
     */
    private DisposableObserver<Boolean> createSaveObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean bool) {
            }

            @Override
            public void onError(Throwable e) {
                PBEFolderActivity.this.appUtils.showToast(PBEFolderActivity.this.getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * One-item stream whose map step is a SaveBitmapFunction holding this activity and the bitmap;
     * the mapping runs only once subscribed.
     */
    private Observable<Boolean> createSaveSingle(Bitmap bitmap) {
        return Observable.just(true).map(new SaveBitmapFunction(this, bitmap));
    }

    /**
     * Returns the given bool regardless of the write's outcome, as saveShare does.
     */
    public Boolean saveShareImage(Bitmap bitmap, Boolean bool) {
        saveShare(bitmap, bool);
        return bool;
    }

    public void loadImages() {
        // If listing fails, files keeps its previous contents, which start as an empty list.
        try {
            // Only the saved pictures count: a folder holding just tool outputs shows the empty state.
            this.files = this.appUtils.filterImages(this.appUtils.getFileList(this.appUtils.getSaveDirectory()));
        } catch (Exception unused) {
        }
        if (!AppUtils.isEmpty(this.files)) {
            // The banner is requested only while no ad has loaded yet.
            if (!this.admob_loaded) {
                showBannerAd(true);
            }
            this.imageAdapter = new ImageAdapter(this, this.files);
            this.recyclerView.setVisibility(View.VISIBLE);
            this.recyclerView.setAdapter(this.imageAdapter);
            // Two equal columns, filled row by row in list order.
            this.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, this.recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    // A null or empty extra falls through to the zoom view; "Post" in any case
                    // returns the tapped path.
                    if (PBEFolderActivity.this.from != null && !PBEFolderActivity.this.from.equalsIgnoreCase("") && PBEFolderActivity.this.from.equalsIgnoreCase("Post")) {
                        Intent intent = new Intent();
                        // The caller reads the chosen path from the "filePath" extra alongside
                        // RESULT_OK.
                        intent.putExtra("filePath", PBEFolderActivity.this.files.get(i));
                        PBEFolderActivity.this.setResult(RESULT_OK, intent);
                        PBEFolderActivity.this.finish();
                        return;
                    }
                    PBEFolderActivity.this.showImageZoom(i);
                }

                @Override
                public void onItemLongClick(View view, int i) {
                }
            }));
        } else {
            showBannerAd(false);
            this.appUtils.showEmptyState(this, this.relativeLayout, "folder");
            this.recyclerView.setVisibility(View.GONE);
            this.rl_home.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED (0) with an empty intent tells a "Post" caller that no file was picked.
        // Set before super, which finishes the activity and sends the result it holds then.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every view must be found before the permission request, since a grant runs loadImages,
        // which uses them.
        setContentView(R.layout.pbeactivity_motofold);
        this.recyclerView = findViewById(R.id.rv_saved_images);
        this.relativeLayout = findViewById(R.id.relativeMain);
        this.rl_home = findViewById(R.id.ll_nofav);
        this.adView = findViewById(R.id.adView);
        this.ad_adaptive_recycle = findViewById(R.id.banner_container);
        this.appUtils = new AppUtils(this);
        this.appUtils.logScreen("Folder Activity");
        // Read before the request so the click handler sees it once the grid appears.
        this.from = getIntent().getStringExtra("from");
        requestStoragePermissions();
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            this.appUtils.release();
            if (this.adView != null) {
                this.adView.destroy();
            }
            // Disposing the pending saves stops their callbacks, so onError cannot show a toast
            // after destruction; any exception here is ignored.
            this.compositeDisposable.dispose();
        } catch (Exception unused) {
        }
    }
}
