/*
 * Lets the user apply server-side art effects to an image and return the result. On create, it
 * loads the image saved at AppConstants.sourceImagePath, scales it so its longer side is 960
 * pixels, JPEG-encodes a copy with a 30-pixel band on top, and Base64-encodes it, while a list of
 * effects is fetched from the server. Tapping an unlocked effect uploads the encoded image on an
 * io thread, reads a result link from the JSON reply, downloads that image with Glide and crops
 * its top 32 rows for display. Locked effects are unlocked by watching a rewarded ad; the static
 * pendingEffectId carries the chosen effect from the tap to the ad callbacks. Save writes the
 * result as a PNG and hands it to the static resultListener; back writes
 * PBEFinalActivity.previewBitmap to the same file name instead.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.VideoOptions;
import com.garralia.cuteandpaste.Application;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.listeners.BitmapCallback;
import com.garralia.cuteandpaste.pbemodels.ArtEffect;
import com.garralia.cuteandpaste.pbemodels.ArtEffectsData;
import com.garralia.cuteandpaste.pbemodels.ArtModel;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.cuteandpaste.utils.FileUploader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import pbedbmodel.SavedAdData;

public class PBEArtActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance; it receives artBitmap when a save succeeds.
     */
    public static BitmapCallback resultListener;
    /**
     * Id of the effect waiting on a rewarded ad; "0" means none is pending. Being static, it
     * survives across instances.
     */
    private static String pendingEffectId = "0";
    /**
     * Replaced by the server's list when it arrives; until then it is empty, so the adapter shows
     * no items.
     */
    private List<ArtEffect> effects = new ArrayList<>();
    /**
     * sourceBitmap is the resized image shown before any effect; artBitmap is the latest effect
     * result and is what the save writes.
     */
    private Bitmap sourceBitmap, artBitmap;
    private ImageView artImageView;
    private String encodedImage;
    private ArtEffectAdapter effectAdapter;
    private RecyclerView effectsList;
    /**
     * baseUrl prefixes every upload URL; outputUrlPrefix is baseUrl plus a configured folder and
     * prefixes every download of a result image.
     */
    private String baseUrl, outputUrlPrefix;
    private RewardedAd rewardedAd;
    private UnifiedNativeAd nativeAd;
    private Dialog applyingDialog;
    private LinearLayout progressLayout, okLayout;
    private TextView messageView;
    private AdView bannerAdView;
    private AppUtils helper;
    /**
     * Becomes true only after a result image has been downloaded and shown; onSaveClick refuses to
     * save until then.
     */
    private boolean artReady = false;
    /**
     * Each background chain adds its observer to one of these sets so onDestroy can dispose
     * pending work.
     */
    private CompositeDisposable saveSubscriptions = new CompositeDisposable(), applySubscriptions = new CompositeDisposable(), rewardSubscriptions = new CompositeDisposable();
    /**
     * Callbacks for the rewarded ad shown by onUnlockClick. The ad SDK calls onUserEarnedReward
     * before onRewardedAdClosed, so the unlock is stored by the time the close handler checks it.
     */
    private final RewardedAdCallback rewardCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            super.onRewardedAdClosed();
            // Applies the effect only if the reward for pendingEffectId was recorded (onUserEarnedReward
            // stores it). Otherwise pendingEffectId keeps its value and no new ad is loaded.
            if (helper.isUnlocked(PBEArtActivity.pendingEffectId)) {
                if (effectAdapter != null)
                    effectAdapter.notifyDataSetChanged();
                String artValue = null;
                // The loop does not stop at the first match, so with duplicate ids the last
                // matching effect's value is used.
                for (int position = 0; position < effects.size(); position++)
                    if (PBEArtActivity.pendingEffectId.equalsIgnoreCase(effects.get(position).getId())) {
                        artValue = effects.get(position).getArtValue();
                    }
                if (artValue != null && !artValue.isEmpty())
                    applyEffect(artValue);
                // Resetting to "0" stops a later close event from applying or unlocking this
                // effect again.
                PBEArtActivity.pendingEffectId = "0";
                loadRewardAd();
            }
        }

        @Override
        public void onRewardedAdFailedToShow(AdError error) {
            super.onRewardedAdFailedToShow(error);
            // Clears the pending id so a failed show cannot unlock the effect later.
            PBEArtActivity.pendingEffectId = "0";
        }

        @Override
        public void onRewardedAdOpened() {
            super.onRewardedAdOpened();
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // Handle the reward.
            helper.unlockItem(PBEArtActivity.pendingEffectId);
        }
    };

    @Override
    public void onBackPressed() {
        // Back never leaves at once: it first writes the final preview image on a background
        // thread, and createFinishCallback then finishes the activity.
        saveFinalAndExit();
    }

    @SuppressLint("WrongThread")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbeactivity_art);
        helper = new AppUtils(this);
        helper.logScreen("Art Activity");
        // Requests a rewarded ad early so one may be ready by the time the user taps a locked
        // effect.
        loadRewardAd();

        // Binding ui views
        artImageView = findViewById(R.id.imageViewArt);
        LinearLayout linearSave = findViewById(R.id.linearSave);
        effectsList = findViewById(R.id.recyclerView);

        SavedAdData data = helper.getSavedAdData();
        LinearLayout bannerContainer = findViewById(R.id.banner_container);
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(getString(R.string.banner_google));
        bannerContainer.addView(bannerAdView);
        loadBannerAd();

        // Default reason shown when saved ad data or the art URL is missing; the steps below
        // overwrite it with a more specific reason.
        int exitReasonResId = R.string.art_effect_down;
        // Only the success path breaks out of this block. Every other path falls through to the
        // toast and finish() at its end.
        ProblemBlock:
        {
            if (data != null) {
                loadNativeAd();
                baseUrl = Application.config.getString("art_url");
                outputUrlPrefix = baseUrl + AppUtils.getConfigValue("art_output_file_link_key_folder");

                if (baseUrl != null && !baseUrl.isEmpty()) {
                    helper.showProgress(getString(R.string.please_wait));

                    // load art effects list
                    loadArtEffects();

                    // load art source image
                    String sourceImageLink = AppConstants.sourceImagePath;
                    // Takes the name after the last '/' and drops its extension to get the key
                    // that getImagePath uses; a name such as "pic.jpg" gives "pic", while a name
                    // with no dot, or with a leading dot only, is used whole.
                    String fileName = sourceImageLink.substring(sourceImageLink.lastIndexOf('/') + 1);
                    int lastIndex = fileName.lastIndexOf(".");
                    String imageFileName = lastIndex > 0 ? fileName.substring(0, lastIndex) : fileName;
                    String scratchedMask = helper.getImagePath(sourceImageLink, imageFileName);

                    if (!AppUtils.isEmptyString(scratchedMask)) {
                        Bitmap scratchedImage = BitmapFactory.decodeFile(scratchedMask);
                        if (scratchedImage != null) {
                            sourceBitmap = Bitmap.createScaledBitmap(scratchedImage, scratchedImage.getWidth(), scratchedImage.getHeight(), true);
                        } else {
                            exitReasonResId = R.string.image_invalid;
                        }
                    } else {
                        exitReasonResId = R.string.image_invalid;
                    }


                    try {
                        if (sourceBitmap != null) {
                            int captureWidth = sourceBitmap.getWidth();
                            int captureHeight = sourceBitmap.getHeight();
                            int maxWidth = 960;
                            int maxHeight = 960;
                            // Scales so the longer side is 960 and keeps the aspect ratio with
                            // integer division; smaller images are enlarged. For example 1920x1080
                            // gives 960x540 and 1080x1920 gives 540x960. A square image takes the
                            // else branch and becomes 960x960.
                            if (captureWidth > captureHeight) {
                                captureHeight = captureHeight * maxWidth / captureWidth;
                                captureWidth = maxWidth;
                            } else {
                                captureWidth = captureWidth * maxHeight / captureHeight;
                                captureHeight = maxHeight;
                            }
                            int addedLayoutHeight = 30;
                            // The upload bitmap is 30 pixels taller than the image, so the image
                            // is first stretched to that height.
                            Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, captureWidth, captureHeight + addedLayoutHeight, false);
                            // A mutable copy is needed because the Canvas below draws into it.
                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(bitmap);
                            // The displayed sourceBitmap is shrunk back to the unpadded size from
                            // the stretched bitmap.
                            sourceBitmap = Bitmap.createScaledBitmap(bitmap, captureWidth, captureHeight, false);
                            artImageView.setImageBitmap(sourceBitmap);
                            // Redraws the unstretched image starting at row 30, so only rows 0 to
                            // 29 keep the stretched content. For 960x540 the bitmap is 960x570 and
                            // the image fills rows 30 to 569.
                            canvas.drawBitmap(sourceBitmap, 0, addedLayoutHeight, null);
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // The JPEG at quality 100 is what gets encoded; the PNG saves later
                            // use artBitmap, not these bytes.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                            byte[] imageBytes = byteArrayOutputStream.toByteArray();
                            // Base64.DEFAULT breaks lines every 76 characters.
                            // encodedImage is what every later effect upload sends.
                            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                            break ProblemBlock;
                        }
                    } catch (Exception | OutOfMemoryError ex) {
                        // Also covers OutOfMemoryError from the large bitmaps, so memory failure
                        // ends in a toast and finish instead of a crash.
                        exitReasonResId = R.string.something_went_wrong;
                    }
                } else {
                    Log.d("SAVEDDATA", "2");
                }
            } else {
                Log.d("SAVEDDATA", "1");
            }


            helper.showToast(getString(exitReasonResId));
            finish();
        }
        // Registered on every path, even after finish() has been called.
        linearSave.setOnClickListener(v -> onSaveClick(v));
    }

    @Override
    protected void onDestroy() {
        try {
            // Disposing the three sets stops pending upload and save chains from delivering
            // results to a destroyed activity; any exception here is ignored.
            super.onDestroy();
            artReady = false;
            helper.hideProgress();
            saveSubscriptions.dispose();
            rewardSubscriptions.dispose();
            applySubscriptions.dispose();
        } catch (Exception ignored) {

        }
    }

    private void loadArtEffects() {
        // Cleared before the request so the adapter's item count is zero until a reply is handled.
        effects = new ArrayList<>();
        helper.apiService.getArtEffects(AppUtils.artEffectsUrl).enqueue(new Callback<ArtEffectsData>() {
            @Override
            public void onFailure(@NonNull Call<ArtEffectsData> call, @NonNull Throwable t) {
                helper.hideProgress();
                helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onResponse(@NonNull Call<ArtEffectsData> call, @NonNull Response<ArtEffectsData> response) {
                try {
                    // A response code of "1" marks success; a null code throws and is caught
                    // below, showing the error toast.
                    if (response.body() != null && response.body().getResponseCode().equalsIgnoreCase("1")) {
                        effects = new ArrayList<>();
                        effects = response.body().getArtEffects();
                        // The adapter and horizontal layout manager are set only when the server
                        // returns at least one effect; an empty or null list leaves the list
                        // without an adapter.
                        if (effects != null && effects.size() > 0) {
                            effectAdapter = new ArtEffectAdapter();
                            effectsList.setAdapter(effectAdapter);
                            effectsList.setLayoutManager(new LinearLayoutManager(PBEArtActivity.this, RecyclerView.HORIZONTAL, false));
                        }
                    }
                    helper.hideProgress();
                } catch (Exception ex) {
                    helper.hideProgress();
                    helper.showToast(getString(R.string.something_went_wrong));
                }
            }
        });
    }

    /**
     * Sends the image encoded in onCreate with the chosen effect value; any exception thrown while
     * starting the request is dropped.
     */
    private void applyEffect(String value) {
        try {
            submitArtEffect(encodedImage, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * The upload runs off the main thread and the result is observed on the main thread. The
     * observer is kept in applySubscriptions so onDestroy's dispose() call reaches it.
     */
    private void submitArtEffect(final String image, final String artValue) {
        // Shows either the ad dialog or a plain progress message before the upload starts,
        // depending on whether a native ad has loaded.
        showApplyingDialog();
        DisposableObserver<String> observer = createApplyCallback();
        buildApplyRequest(image, artValue)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        applySubscriptions.add(observer);
    }

    /**
     * Handles the upload result on the main thread. Every failure hides the progress; if the ad
     * dialog exists, it also switches the dialog to its OK state with the not-applied message.
     */
    private DisposableObserver<String> createApplyCallback() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                // Errors here leave the ad dialog in its progress state; only the OK state from
                // onNext lets the user dismiss it.
                helper.hideProgress();
                helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(String link) {
                // "error" is the marker uploadArt returns on failure, and an empty link comes from
                // optString when the reply lacks the configured key; both take the failure branch.
                if (!AppUtils.isEmptyString(link) && !link.equalsIgnoreCase("error")) {
                    try {
                        // The result is fetched from outputUrlPrefix plus the returned link. The
                        // try covers only starting the request; download failures arrive in onLoadFailed.
                        Glide.with(PBEArtActivity.this)
                                .asBitmap()
                                .load(outputUrlPrefix + link)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                        helper.hideProgress();
                                        helper.showToast(getString(R.string.something_went_wrong));
                                        // progressLayout and okLayout are set only when
                                        // showApplyingDialog built the ad dialog; with the plain
                                        // progress path they may be null or belong to an earlier
                                        // dialog.
                                        if (progressLayout != null && okLayout != null) {
                                            progressLayout.setVisibility(View.GONE);
                                            okLayout.setVisibility(View.VISIBLE);
                                            messageView.setText(R.string.art_not_applied);
                                        }
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        // Works on a mutable copy so the displayed bitmap does not
                                        // share Glide's pooled resource.
                                        Bitmap bitmap = resource.copy(resource.getConfig(), true);
                                        // Drops the top 32 rows of the returned image, for example
                                        // 960x572 becomes 960x540. The image must be taller than
                                        // 32 pixels or createBitmap throws.
                                        Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, 0, 32, bitmap.getWidth(), bitmap.getHeight() - 32);
                                        artImageView.setImageBitmap(cropedBitmap);
                                        artBitmap = null;
                                        artBitmap = cropedBitmap;
                                        helper.hideProgress();
                                        // Enables the save button's path in onSaveClick.
                                        artReady = true;
                                        if (progressLayout != null && okLayout != null) {
                                            progressLayout.setVisibility(View.GONE);
                                            okLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                    } catch (Exception ex) {
                        helper.hideProgress();
                        helper.showToast(getString(R.string.something_went_wrong));
                        if (progressLayout != null && okLayout != null) {
                            progressLayout.setVisibility(View.GONE);
                            okLayout.setVisibility(View.VISIBLE);
                            messageView.setText(R.string.art_not_applied);
                        }
                    }
                } else {
                    helper.hideProgress();
                    helper.showToast(getString(R.string.something_went_wrong));
                    if (progressLayout != null && okLayout != null) {
                        progressLayout.setVisibility(View.GONE);
                        okLayout.setVisibility(View.VISIBLE);
                        messageView.setText(R.string.art_not_applied);
                    }
                }
            }
        };
    }

    /**
     * Used by the back-button save; saveFinalImage always emits true, so reaching onNext always
     * finishes the activity.
     */
    private DisposableObserver<Boolean> createFinishCallback() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                helper.hideProgress();
                helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Boolean result) {
                helper.hideProgress();
                finish();
            }
        };
    }

    /**
     * Handles the art save. A null path from saveArtImage becomes a NullPointerException inside
     * RxJava's map and arrives at onError, which shows the error toast and stays on the screen.
     */
    private DisposableObserver<String> createSaveCallback() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                helper.hideProgress();
                helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(String path) {
                helper.hideProgress();
                // An empty path only hides the progress; any other path passes artBitmap to the
                // listener, if set, and closes the activity.
                if (!path.equalsIgnoreCase("")) {
                    if (resultListener != null)
                        resultListener.onToonResult(artBitmap);
                    finish();
                }
            }
        };
    }

    /**
     * Observable.just(true).map defers the upload until subscription, so with subscribeOn(io) the
     * network call runs off the main thread; the boolean is ignored.
     */
    private Observable<String> buildApplyRequest(final String image, final String artValue) {
        return Observable.just(true)
                .map(b -> uploadArt(image, artValue, b));
    }

    /**
     * Same deferral pattern as buildApplyRequest, wrapping the file write in saveFinalImage.
     */
    private Observable<Boolean> buildFinalSaveRequest() {
        return Observable.just(true)
                .map(b -> {
                    return saveFinalImage(b);
                });
    }

    /**
     * Same deferral pattern, wrapping the file write in saveArtImage.
     */
    private Observable<String> buildArtSaveRequest() {
        return Observable.just(true)
                .map(b -> {
                    return saveArtImage(b);
                });
    }

    /**
     * Posts the encoded image under a configured field name to baseUrl + effect value + a
     * configured suffix, then reads the result link from a configured JSON key. Any exception,
     * including a null reply, yields "error", which createApplyCallback treats as failure.
     */
    private String uploadArt(String image, String artValue, Boolean flag) {
        String url;
        ArrayList<ArtModel> dataToSend = new ArrayList<>();
        ArtModel model = new ArtModel(AppUtils.getConfigValue("art_file_to_upload_key"), image);
        dataToSend.add(model);
        try {
            FileUploader fileUploader = new FileUploader();
            JSONObject responseJson = fileUploader.upload(baseUrl + artValue + AppUtils.getConfigValue("art_url_key"), dataToSend);
            url = responseJson.optString(AppUtils.getConfigValue("art_output_file_link_key"));
        } catch (Exception ex) {
            url = "error";
        }
        return url;
    }

    /**
     * Writes the preview bitmap from PBEFinalActivity as a PNG, or does nothing if it is null.
     * IOExceptions are swallowed and true is returned in every case, so the back button always
     * leads to finish().
     */
    private Boolean saveFinalImage(Boolean b) {
        if (PBEFinalActivity.previewBitmap != null) {
            try {
                String path = helper.getSaveDirectory();
                // Same file name and directory as saveArtImage, so whichever save runs last
                // overwrites the other.
                File finalImageFile = new File(path, AppConstants.outputFileName + (".png"));
                finalImageFile.createNewFile();

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 0 is ignored by Bitmap.compress.
                PBEFinalActivity.previewBitmap.compress(Bitmap.CompressFormat.PNG, 0, bytes);
                byte[] bitmapData = bytes.toByteArray();

                try (FileOutputStream fileOutputStream = new FileOutputStream(finalImageFile)) {
                    fileOutputStream.write(bitmapData);
                    fileOutputStream.flush();
                }


            } catch (IOException ex) {

            }
        }
        return true;
    }

    /**
     * Returns the file path, or null when there is no art yet. The path is taken before the write,
     * so a failed write still returns it and the activity still finishes.
     */
    private String saveArtImage(Boolean b) {
        String result = null;
        if (artBitmap != null) {
            try {
                String path = helper.getSaveDirectory();
                File finalImageFile = new File(path, AppConstants.outputFileName + (".png"));
                result = finalImageFile.getPath();
                finalImageFile.createNewFile();

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                artBitmap.compress(Bitmap.CompressFormat.PNG, 0, bytes);
                byte[] bitmapData = bytes.toByteArray();

                try (FileOutputStream fileOutputStream = new FileOutputStream(finalImageFile)) {
                    fileOutputStream.write(bitmapData);
                    fileOutputStream.flush();
                }
            } catch (IOException ex) {
            }
        }
        return result;
    }

    private void onSaveClick(View view) {
        // Blocks saving until an effect result has been shown.
        if (artReady) {
            try {
                saveArtAndExit();
            } catch (Exception exception) {
            }
        } else {
            helper.showToast(getString(R.string.please_add_art));
        }
    }

    private void setNativeAd(final UnifiedNativeAd ad) {
        // A callback that is notified when a new native ad is loaded.
        nativeAd = ad;
    }

    /**
     * Closing the dialog also drops the ad it showed and requests a new one; until that arrives,
     * the next apply uses the plain progress message.
     */
    private void onApplyingOkClick(View view) {
        if (applyingDialog.isShowing()) {
            applyingDialog.cancel();
            nativeAd = null;
            refreshNativeAd();
        }
    }

    /**
     * Creates a new RewardedAd object each time, replacing any unloaded one; the load callback
     * adds nothing beyond the default.
     */
    private void loadRewardAd() {
        // A new ad is requested whenever isLoaded() is false, the same check onUnlockClick uses before
        // showing the ad.
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            rewardedAd = new RewardedAd(this,
                    getString(R.string.reward_ad_id));
            rewardedAd.loadAd(AppUtils.buildAdRequest(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    super.onRewardedAdLoaded();
                }
            });
        }
    }

    private void loadBannerAd() {
        try {
            // A NullPointerException during size lookup or loading is ignored, leaving the banner
            // unloaded.
            com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(this);
            bannerAdView.setAdSize(adSize);
            bannerAdView.loadAd(AppUtils.buildAdRequest());
            bannerAdView.setVisibility(View.VISIBLE);
        } catch (NullPointerException ex) {
        }
    }

    private void refreshNativeAd() {
        loadNativeAd();
    }

    /**
     * The observer is kept in rewardSubscriptions, which onDestroy also disposes.
     */
    private void saveFinalAndExit() {
        helper.showProgress(getString(R.string.please_wait));
        DisposableObserver<Boolean> observer = createFinishCallback();
        buildFinalSaveRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        rewardSubscriptions.add(observer);
    }

    /**
     * Kept in saveSubscriptions; createSaveCallback finishes the activity only for a non-empty
     * path.
     */
    private void saveArtAndExit() {
        helper.showProgress(getString(R.string.please_wait));
        DisposableObserver<String> observer = createSaveCallback();
        buildArtSaveRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        saveSubscriptions.add(observer);
    }

    /**
     * With a loaded native ad, builds a dialog that cannot be cancelled and shows the ad above a
     * progress area; createApplyCallback later swaps in the OK area, whose button is the only way
     * to close it. Without an ad, a plain progress message is shown instead.
     */
    private void showApplyingDialog() {
        if (nativeAd != null) {
            try {
                applyingDialog = new Dialog(this);
                applyingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                applyingDialog.setCancelable(false);
                applyingDialog.setContentView(R.layout.pbedialog_art_applying);
                FrameLayout frameLayout = applyingDialog.findViewById(R.id.frameAd);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) View.inflate(this, R.layout.pbead_unified_start_screen, null);
                helper.populateNativeAdView(nativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
                progressLayout = applyingDialog.findViewById(R.id.linearProgress);
                okLayout = applyingDialog.findViewById(R.id.linearOk);
                messageView = applyingDialog.findViewById(R.id.textViewMessage);
                Button buttonOk = applyingDialog.findViewById(R.id.buttonOk);
                buttonOk.setOnClickListener(v -> onApplyingOkClick(v));
                applyingDialog.show();
            } catch (Exception ex) {
                // A failure here shows no progress at all, but the upload that follows still runs.
                ex.printStackTrace();
            }
        } else {
            helper.showProgress(getString(R.string.applying_art));
        }
    }

    // Load native ad
    public void loadNativeAd() {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.ad_unit_id));
            builder.forUnifiedNativeAd(ad -> setNativeAd(ad));

            VideoOptions.Builder videoOptions = new VideoOptions.Builder();
            videoOptions.setStartMuted(false);
            NativeAdOptions.Builder adOptions = new NativeAdOptions.Builder();
            adOptions.setVideoOptions(videoOptions.build());
            builder.withNativeAdOptions(adOptions.build());
            builder.build().loadAd(AppUtils.buildAdRequest());
        } catch (Exception ex) {
        }
    }

    /**
     * Assigns the static field, so the listener is seen by every instance.
     */
    public void setListener(BitmapCallback resultListener) {
        this.resultListener = resultListener;
    }

    private class ArtEffectAdapter extends RecyclerView.Adapter<ArtEffectAdapter.ArtViewHolder> {
        @NonNull
        @Override
        public ArtViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.pbeitem_art, parent, false);
            ArtEffectAdapter.ArtViewHolder viewHolder = new ArtEffectAdapter.ArtViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ArtViewHolder holder, int position) {
            // Finds the thumbnail drawable whose name is the effect value with '-' replaced by
            // '_', for example "a-b" looks up drawable "a_b".
            holder.thumbnail.setImageResource(getResources().getIdentifier(effects.get(position).getArtValue().replace("-", "_"),
                    "drawable", getPackageName()));
            // The overlay is shown for locked effects; notifyDataSetChanged in the reward callback
            // rebinds so it disappears once unlocked.
            if (helper.isUnlocked(effects.get(position).getId())) {
                holder.lockedOverlay.setVisibility(View.GONE);
            } else {
                holder.lockedOverlay.setVisibility(View.VISIBLE);
            }
            // The listener captures the position at bind time; it stays correct because the list
            // is only ever refreshed as a whole.
            holder.thumbnail.setOnClickListener(v -> onEffectClick(position, v));
        }

        /**
         * An unlocked effect is applied at once; a locked one opens a dialog offering a rewarded
         * video, with the same thumbnail lookup as onBindViewHolder.
         */
        private void onEffectClick(int position, View view) {
            boolean unlocked = helper.isUnlocked(effects.get(position).getId());
            if (!unlocked) {
                Dialog dialog = new Dialog(PBEArtActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.pbelayout_dialog);
                ImageView cancel = dialog.findViewById(R.id.iv_cancel);
                ImageView imageView = dialog.findViewById(R.id.iv_feature);
                TextView title = dialog.findViewById(R.id.tv_title),
                        message = dialog.findViewById(R.id.tv_message);
                LinearLayout llWatch = dialog.findViewById(R.id.ll_watch);
                // A missing or failing drawable, including running out of memory, just leaves the
                // dialog image empty.
                try {
                    int resId = getResources().getIdentifier(effects.get(position)
                            .getArtValue().replace("-", "_"), "drawable", getPackageName());
                    imageView.setImageResource(resId);
                } catch (Exception | OutOfMemoryError ex) {
                }
                String msg = getString(R.string.watch_a_video) + " " + getString(R.string.art_effect);
                String titl = getString(R.string.unlock) + " " + getString(R.string.art_effect);
                message.setText(msg);
                title.setText(titl);

                cancel.setOnClickListener(v -> {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                });

                llWatch.setOnClickListener(v -> onUnlockClick(dialog, position, v));
                dialog.show();
            } else {
                applyEffect(effects.get(position).getArtValue());
            }
        }

        /**
         * Records the effect's id in pendingEffectId before showing the ad so the reward callbacks
         * know what to unlock. With no loaded ad, it requests one and tells the user that no video
         * is available; offline, nothing is requested.
         */
        private void onUnlockClick(Dialog dialog, int position, View view) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            if (helper.isOnline()) {
                if (rewardedAd != null && rewardedAd.isLoaded()) {
                    pendingEffectId = effects.get(position).getId();
                    rewardedAd.show(PBEArtActivity.this, rewardCallback);
                } else {
                    loadRewardAd();
                    helper.showToast(getString(R.string.no_video_available));
                }
            } else {
                helper.showToast(getString(R.string.no_internet));
            }
        }

        @Override
        public int getItemCount() {
            // Throws if effects is null, but the adapter is only created after a non-empty list
            // has been received.
            return effects.size();
        }

        /**
         * Holds the thumbnail and the locked overlay found in the pbeitem_art layout.
         */
        class ArtViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            RelativeLayout lockedOverlay;

            ArtViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.imageView);
                lockedOverlay = itemView.findViewById(R.id.relativeLocked);
            }
        }
    }
}
