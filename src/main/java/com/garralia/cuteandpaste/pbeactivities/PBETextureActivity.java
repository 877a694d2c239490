/*
 * Displays the image at `AppConstants.imagePath` with an optional texture overlay chosen from a
 * horizontal list, and a seek bar sets the overlay's opacity. Save captures the composed layout,
 * rescales it to the loaded image's size, writes it as a PNG in the storage path, passes it to the
 * static `imageCallback` and finishes. Back instead writes `PBEFinalActivity.previewBitmap` to the
 * same file and finishes. Both writes run through RxJava on the io scheduler, and the results come
 * back on the main thread. The observers are kept in composite disposables that `onDestroy()`
 * disposes.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.listeners.BitmapCallback2;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PBETextureActivity extends AppCompatActivity {
    /**
     * Index 0 always holds the "None" entry, and the texture files found on storage follow it; the
     * adapter relies on this order.
     */
    private ArrayList<String> texturePaths = new ArrayList<>();
    private ImageView textureImageView;
    private RelativeLayout seekBarLayout, mainLayout;
    private Bitmap scaledBitmap;
    /**
     * Treated as a percentage and divided by 100 for the view alpha, so the starting 25 matches
     * the `setAlpha(0.25f)` in `onCreate()`.
     */
    private int textureAlpha = 25;
    /**
     * Static, so the callback outlives a single instance of the screen; it is set through
     * `setListener()` and read when a scaled save succeeds.
     */
    public static BitmapCallback2 imageCallback;
    private AppUtils appHelper;
    /**
     * Only list entries containing this text are treated as file paths and loaded; the "None"
     * entry does not contain it.
     */
    private static String storageMarker = "storage";
    private CompositeDisposable saveDisposables = new CompositeDisposable();
    private CompositeDisposable applyDisposables = new CompositeDisposable();
    private AdView bannerAd;

    /**
     * Handles the result of the scaled save. On success it hands the bitmap to the callback and
     * closes the screen.
     */
    private DisposableObserver<Bitmap> createSaveObserver() {
        return new DisposableObserver<Bitmap>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                appHelper.hideProgress();
                appHelper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Bitmap resultBitmap) {
                appHelper.hideProgress();
                // A null result, which `scaleAndSave()` returns on any failure, only hides the
                // progress. The screen stays open and no callback is made.
                if (resultBitmap != null && !resultBitmap.isRecycled()) {
                    if (imageCallback != null)
                        imageCallback.onTextureResult(resultBitmap);
                    finish();
                }
            }
        };
    }

    /**
     * `just(true)` only gives `map` something to run, so the file write happens on whichever
     * scheduler the caller subscribes on; the emitted value is ignored.
     */
    private Observable<Boolean> createSaveOriginalTask() {
        return Observable
                .just(true)
                .map(worker -> saveOriginalFile(worker));
    }


    private Observable<Bitmap> createScaleTask(Bitmap textureBitmap) {
        return Observable
                .just(true)
                .map(worker -> scaleAndSave(textureBitmap, worker));
    }

    /**
     * Returns true in every case, including a null preview or an `IOException`, so the exit
     * observer always finishes the activity. PNG is lossless, so the quality of 0 has no effect.
     */
    private Boolean saveOriginalFile(Boolean worker) {
        if (PBEFinalActivity.previewBitmap != null) {
            try {
                String path = appHelper.getStoragePath();
                File file = new File(path, AppConstants.saveFileName + ".png");
                // `createNewFile()` does nothing if the file exists; the stream below then
                // overwrites it.
                file.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PBEFinalActivity.previewBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapData = bos.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bitmapData);
                    fos.flush();
                }
            } catch (IOException e) {
            }
        }
        return true;
    }

    private Bitmap scaleAndSave(Bitmap textureBitmap, Boolean worker) {
        try {
            // The output takes the size of `scaledBitmap`, a same-size copy of the decoded source
            // image, not the size of the captured view. For example, a 1080x1200 capture over a
            // 3000x4000 image is saved as 3000x4000.
            Bitmap resultBitmap = Bitmap.createScaledBitmap(textureBitmap, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                    true);
            if (resultBitmap != null) {
                String path = appHelper.getStoragePath();
                File file = new File(path, AppConstants.saveFileName + ".png");
                file.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bitmapData);
                    fos.flush();
                }
                return resultBitmap;
            }
        } catch (Exception | OutOfMemoryError ignore) {
        }

        return null;
    }

    private class TextureAdapter extends RecyclerView.Adapter<TextureAdapter.TextureViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull TextureViewHolder holder, int position) {
            // Position 0 is the "None" entry and shows a fixed drawable; other entries load their
            // file thumbnail through Glide with full disk caching.
            if (position == 0) {
                holder.thumbnail.setImageResource(R.drawable.none);
            } else if (texturePaths.get(position).contains(storageMarker)) {
                Glide
                        .with(PBETextureActivity.this)
                        .load(texturePaths.get(position))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(holder.thumbnail);
            }
            // `position` is captured when the view is bound. Tapping "None" hides the overlay. Any
            // other tap decodes the full file on the main thread and applies the current slider
            // opacity. A failed decode leaves the overlay as it was.
            holder.thumbnail.setOnClickListener(v -> {
                if (position == 0) {
                    textureImageView.setVisibility(View.GONE);
                } else {
                    Bitmap texBitmap = loadTextureBitmap(texturePaths, position);
                    if (texBitmap != null) {
                        textureImageView.setVisibility(View.VISIBLE);
                        textureImageView.setImageBitmap(texBitmap);
                        textureImageView.setAlpha(textureAlpha / 100.0f);
                    }
                }
            });
        }

        @NonNull
        @Override
        public TextureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pbeitem_texture,
                    parent, false);
            return new TextureViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return texturePaths.size();
        }

        class TextureViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;

            TextureViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.imageViewTexture);
            }
        }
    }

    /**
     * The seek bar is hidden first so it is not part of the captured image. If capture throws, no
     * progress is shown and the screen stays as it is.
     */
    private void onSaveClicked(View v) {
        try {
            seekBarLayout.setVisibility(View.GONE);
            saveScaledAndExit(appHelper.captureView(mainLayout, mainLayout.getWidth(), mainLayout.getHeight()));
        } catch (Exception ignore) {
        }
    }

    public void setListener(BitmapCallback2 callback) {
        imageCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // `super` is not called, so leaving happens only through `finish()` in the exit observer
        // after the original image is written.
        saveOriginalAndExit();
    }

    /**
     * A null pointer thrown while sizing or loading the banner is swallowed, leaving the banner
     * unloaded.
     */
    private void loadBannerAd() {
        try {
            AdSize adSize = AppUtils.getAdSize(this);
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(AppUtils.buildAdRequest());
            bannerAd.setVisibility(View.VISIBLE);
        } catch (NullPointerException ne) {
        }
    }

    private void saveOriginalAndExit() {
        appHelper.showProgress(getString(R.string.please_wait));
        DisposableObserver<Boolean> observer = createExitObserver();
        createSaveOriginalTask()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        // Adding the observer to the composite lets `onDestroy()` dispose it, so its `finish()`
        // and toasts do not run after the screen is destroyed.
        applyDisposables.add(observer);
    }

    private void saveScaledAndExit(Bitmap textureBitmap) {
        appHelper.showProgress(getString(R.string.please_wait));
        DisposableObserver<Bitmap> applyObserver = createSaveObserver();
        createScaleTask(textureBitmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(applyObserver);
        saveDisposables.add(applyObserver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbeactivity_texture);
        appHelper = new AppUtils(this);
        appHelper.logScreen("Texture Activity");
        ImageView mainImageView = findViewById(R.id.imageViewMain);
        seekBarLayout = findViewById(R.id.relativeSeekBar);
        File picFile = new File(AppConstants.imagePath);
        String picturePath = picFile.getPath();
        Bitmap bm = null;
        if (!picturePath.isEmpty()) bm = BitmapFactory.decodeFile(picturePath);
        if (bm != null) {
            // Keeps a same-size copy of the image, whose dimensions later fix the output size in
            // `scaleAndSave()`.
            scaledBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), true);
            mainImageView.setImageBitmap(bm);
        } else {
            appHelper.showToast(getString(R.string.image_invalid));
            // `finish()` only asks for the activity to close, so the rest of `onCreate()` still
            // runs and builds the views.
            finish();
        }
        texturePaths.add("None");
        // The texture folder is the storage path plus `AppConstants.textureSuffix`; its files
        // follow "None" in the list.
        ArrayList<String> storedTextures = appHelper.getTextureFiles(appHelper.getStoragePath() + AppConstants.textureSuffix);
        texturePaths.addAll(storedTextures);
        mainLayout = findViewById(R.id.relativeMain);
        LinearLayout bottomLayout = findViewById(R.id.linearSave);
        textureImageView = findViewById(R.id.imageViewTexture);
        textureImageView.setAlpha(0.25f);
        RecyclerView textureRV = findViewById(R.id.recyclerView);

        AppCompatSeekBar seekBar = findViewById(R.id.seekbarTexture);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textureAlpha = progress;
                textureImageView.setAlpha(textureAlpha / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextureAdapter textureAdapter;
        // The list is never null and always holds at least "None", so the adapter is attached even
        // when no texture files exist.
        if (texturePaths != null && texturePaths.size() > 0) {
            textureAdapter = new TextureAdapter();
            textureRV.setAdapter(textureAdapter);
            textureRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
        bottomLayout.setOnClickListener(v -> onSaveClicked(v));

        LinearLayout adContainer = findViewById(R.id.banner_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.banner_google));
        adContainer.addView(bannerAd);
        loadBannerAd();
    }

    /**
     * Static and stateless. It returns null when the entry lacks the storage marker, the index is
     * out of range, decoding fails or memory runs out.
     */
    public static Bitmap loadTextureBitmap(ArrayList<String> texturePaths, int position) {
        Bitmap bm = null;
        try {
            if (texturePaths.get(position).contains(storageMarker)) {
                File imgFile = new File(texturePaths.get(position));
                String path = imgFile.getPath();
                bm = BitmapFactory.decodeFile(path);
            }
        } catch (Exception | OutOfMemoryError ignore) {
        }
        return bm;
    }

    /**
     * Handles the back-path save. Because `saveOriginalFile()` always emits true, `onNext` always
     * hides the progress and finishes.
     */
    private DisposableObserver<Boolean> createExitObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                appHelper.hideProgress();
                appHelper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Boolean aBoolean) {
                appHelper.hideProgress();
                finish();
            }
        };
    }

    @Override
    protected void onDestroy() {
        // `super.onDestroy()` runs first. If `hideProgress()` throws, the catch skips both dispose
        // calls.
        try {
            super.onDestroy();
            appHelper.hideProgress();
            applyDisposables.dispose();
            saveDisposables.dispose();
        } catch (Exception ignore) {
        }
    }
}
