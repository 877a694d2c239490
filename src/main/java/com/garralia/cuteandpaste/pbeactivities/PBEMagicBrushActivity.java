/*
 * Lets the user paint over a loaded image with pattern brushes or erase strokes, then saves the
 * composed view as a PNG and hands the result to a static listener. onCreate decodes the image at
 * AppConstants.imagePath, wires the seek bars to the DrawView and fills a horizontal RecyclerView
 * with 17 brush thumbnails. Binding the selected item calls applyBrush, which loads the matching
 * pattern bitmap into the DrawView. Locked brushes open a dialog that can show a rewarded ad, and
 * pendingRewardIndex holds the brush being unlocked from show until the ad callback ends. Done
 * captures mainLayout, crops it to its non-transparent bounds, scales it to the source size and
 * writes it out; back writes PBEFinalActivity.previewBitmap instead.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.AdError;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.listeners.FilterAppliedListener;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.pbemagicbrush.DrawView;
import com.garralia.cuteandpaste.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PBEMagicBrushActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so a listener set through setListener on any instance is the one saveResult calls;
     * onDestroy does not clear it.
     */
    static public FilterAppliedListener imageListener;
    /**
     * Public static, so code outside this class can reach the eraser size bar; onCreate gives it a
     * range of 0 to 100 starting at 25, and onDestroy sets it back to null.
     */
    static public AppCompatSeekBar eraserSeekBar;
    /**
     * Static so the static setToolsHidden can toggle it; this is the panel shown in paint mode,
     * and onDestroy nulls it.
     */
    private static LinearLayout seekBrushLayout;
    /**
     * Static for the same reason; this is the panel shown in erase mode.
     */
    private static LinearLayout eraserLayout;
    /**
     * The working copy of the source image; saveResult scales its capture to this bitmap's width
     * and height.
     */
    private Bitmap currentBitmap;
    private AppUtils helper;
    private ImageView mainImageView;
    private ImageView eraserButton;
    private RelativeLayout mainLayout;
    private DrawView drawView;
    private RecyclerView recyclerView;
    private RewardedAd rewardedAd;
    private BrushAdapter brushAdapter;
    /**
     * The brush-size seek bar maps its progress onto sizes from these three; with 10, 4 and 1 its
     * maximum is (10 - 4) / 1 = 6.
     */
    private int maxBrushSize = 10;
    private int minBrushSize = 4;
    private int brushSizeStep = 1;
    /**
     * Reused list handed to DrawView.setBitmap; applyBrush clears it and adds at most one pattern
     * bitmap each call.
     */
    private ArrayList<Bitmap> brushBitmaps = new ArrayList<>();
    /**
     * True while the erase panel is shown; hideToolsAndSave uses it to choose which panel to show
     * again after a failed save.
     */
    private boolean isEraserMode = false;
    /**
     * Thumbnail drawable ids in adapter order; applyBrush compares an entry against the
     * pbebrush_image_N ids to pick the pattern.
     */
    private ArrayList<Integer> brushIds = new ArrayList<>();
    /**
     * Adapter position of the brush whose ad is being watched, or -1 when none; it is set just
     * before the ad is shown and read by both reward callbacks.
     */
    private int pendingRewardIndex = -1;
    /**
     * Last brush the user chose, or -1 before any choice; onClick restores the adapter highlight
     * from it when leaving erase mode.
     */
    private int selectedBrushIndex = -1;
    /**
     * One callback serves every ad shown from onWatchVideoClick. Both the unlock and the selection
     * act on pendingRewardIndex, which this callback resets once the ad closes or fails to show.
     */
    private final RewardedAdCallback rewardCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            super.onRewardedAdClosed();
            if (brushAdapter != null) {
                // Selecting through the adapter index makes the rebind call applyBrush for the
                // unlocked brush. pendingRewardIndex is cleared just below, so an unlock in onUserEarnedReward()
                // lands on the right item only if it runs before this.
                selectedBrushIndex = pendingRewardIndex;
                brushAdapter.selectedIndex = pendingRewardIndex;
                brushAdapter.notifyDataSetChanged();
            }
            pendingRewardIndex = -1;
            // Queues the next ad so another locked brush can be unlocked later; loadRewardedAd
            // skips the request if an ad is already loaded.
            loadRewardedAd();
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            super.onRewardedAdFailedToShow(adError);
            // No ad was shown, so nothing gets unlocked and the pending index is dropped; no
            // reload is requested here.
            pendingRewardIndex = -1;
        }

        @Override
        public void onRewardedAdOpened() {
            super.onRewardedAdOpened();
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // Marks the brush at the pending position as unlocked, so its next bind hides the lock
            // overlay.
            helper.unlockItem(pendingRewardIndex);
        }
    };

    /**
     * Builds the thumbnail id list, then attaches a new adapter with position 0 selected. Binding
     * happens in a later layout pass, after onCreate has found drawView, the panels and the eraser
     * button that applyBrush uses for that first selection.
     */
    private void loadBrushIds() {
        brushIds = new ArrayList<>();
        try {
            // Indices 1 to 17 give the 17 brushes. getIdentifier returns 0 for a missing name, and
            // that 0 is still added, so the count stays 17.
            for (int i = 1; i <= 17; i++) {
                brushIds.add(getResources().getIdentifier("pbebrush_image_" + i, "drawable", getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (brushIds != null && brushIds.size() > 0) {
            brushAdapter = new BrushAdapter(0);
            recyclerView.setAdapter(brushAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    /**
     * Renders the view at its current width and height into an ARGB_8888 bitmap, then trims it
     * with cropToContent. The result can be smaller than the view, and it is null if every pixel
     * is fully transparent.
     */
    private Bitmap captureView(View view) {
        Bitmap wallpaper = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(wallpaper));
        Bitmap cropped = cropToContent(wallpaper);
        return cropped;
    }

    // true hides both tool panels; false shows the panel of the current draw mode
    public static void setToolsHidden(boolean hidden) {
        // Both static panels are dereferenced, so they must be non-null; that holds from onCreate
        // until onDestroy clears them.
        if (hidden) {
            LinearLayout layout = seekBrushLayout;
            layout.setVisibility(View.GONE);
            layout = eraserLayout;
            layout.setVisibility(View.GONE);
        } else {
            // The panel choice follows the static DrawView.isErasing flag rather than this
            // activity's isEraserMode.
            if (!DrawView.isErasing) {
                LinearLayout layout = seekBrushLayout;
                layout.setVisibility(View.VISIBLE);
            } else {
                LinearLayout layout = eraserLayout;
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * saveResult catches its own IOException, so only other exceptions reach the catch here.
     */
    private void hideToolsAndSave() {
        try {
            // The panels are hidden before saveResult captures mainLayout. Any exception from the
            // save is reported here, and the activity stays open with its panel shown again.
            eraserLayout.setVisibility(View.GONE);
            seekBrushLayout.setVisibility(View.GONE);
            saveResult();
        } catch (Exception ignored) {
            helper.hideProgress();
            (isEraserMode ? eraserLayout : seekBrushLayout).setVisibility(View.VISIBLE);
            helper.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Called from a Handler on the main looper, so runOnUiThread runs the save at once on that
     * same thread.
     */
    private void saveOnUiThread() {
        runOnUiThread(() -> {
            hideToolsAndSave();
        });
    }

    /**
     * Shows the progress indicator first, then runs the save 1000 ms later on the main thread,
     * where it captures mainLayout and hides the indicator.
     */
    private void onDoneClick(View v) {
        helper.showProgress(getString(R.string.please_wait));
        new Handler(Looper.getMainLooper()).postDelayed(this::saveOnUiThread, 1000);
    }

    private void onResetClick(View v) {
        showResetDialog();
    }

    /**
     * The on-screen back button takes the same path as the system back key, apart from the super
     * call. It writes the preview bitmap and finishes without capturing the drawing.
     */
    private void onBackClick(View v) {
        saveAndFinish();
    }

    /**
     * Clears the strokes on the DrawView; mainImageView and currentBitmap are not touched here.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        if (drawView != null) drawView.clearDrawing();
        if (dialog != null) dialog.cancel();
    }

    /**
     * Creates the ad with the reward_ad_id string and the shared ad request. The load callback
     * adds nothing, so readiness is checked later through isLoaded().
     */
    private void loadRewardedAd() {
        // A new request is made only when rewardedAd is null or its isLoaded() check is false. Otherwise
        // the existing instance is kept.
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            rewardedAd = new RewardedAd(this, getString(R.string.reward_ad_id));
            rewardedAd.loadAd(AppUtils.buildAdRequest(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    super.onRewardedAdLoaded();
                }
            });
        }
    }

    /**
     * Writes PBEFinalActivity.previewBitmap, when present, to the same output file that saveResult
     * uses, then finishes without notifying imageListener. The PNG quality argument of 0 has no
     * effect, because PNG is lossless. An IOException hides the progress and still falls through
     * to finish.
     */
    private void saveAndFinish() {
        helper.showProgress(getString(R.string.please_wait));
        if (PBEFinalActivity.previewBitmap != null) {
            try {
                String path = helper.getSaveDirectory();
                File file2 = new File(path, AppConstants.outputFileName + ".png");
                file2.createNewFile();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                PBEFinalActivity.previewBitmap.compress(Bitmap.CompressFormat.PNG, 0, bytes);
                byte[] data = bytes.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(file2)) {
                    fos.write(data);
                    fos.flush();
                }
            } catch (IOException ignored) {
                helper.hideProgress();
            }
        }
        helper.hideProgress();
        finish();
    }

    /**
     * Yes clears the drawing through onResetConfirmed; No only cancels the dialog.
     */
    private void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reset);
        builder.setMessage(R.string.alert_dialog_reset);
        builder.setPositiveButton(R.string.yes_button, (dialogInterface, i) -> {
            onResetConfirmed(dialogInterface, i);
        });
        builder.setNegativeButton(R.string.no_button, (dialog1, which) -> dialog1.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Switches to paint mode with the brush panel, then hands DrawView a list holding the pattern
     * that matches the thumbnail at position. For example, position 2 holds the id of
     * pbebrush_image_3 when that name resolves, so pbebrush_pattern_3 is decoded.
     */
    private void applyBrush(int position) {
        isEraserMode = false;
        eraserButton.setImageResource(R.drawable.ic_erase);
        seekBrushLayout.setVisibility(View.VISIBLE);
        eraserLayout.setVisibility(View.GONE);
        drawView.mode = DrawView.DrawMode.PAINT;
        // Cleared before adding, so DrawView receives at most one pattern per call.
        brushBitmaps.clear();
        if (brushIds.get(position) == R.drawable.pbebrush_image_1) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_1));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_2) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_2));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_3) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_3));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_4) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_4));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_5) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_5));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_6) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_6));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_7) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_7));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_8) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_8));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_9) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_9));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_10) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_10));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_11) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_11));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_12) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_12));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_13) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_13));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_14) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_14));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_15) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_15));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_16) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_16));
            drawView.setBitmap(brushBitmaps);
        } else if (brushIds.get(position) == R.drawable.pbebrush_image_17) {
            brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pbebrush_pattern_17));
            drawView.setBitmap(brushBitmaps);
        } else {
            // Reached when the id matches none of the seventeen thumbnails, for example a 0 from
            // an unresolved name; the emptied list is still passed.
            drawView.setBitmap(brushBitmaps);
        }
    }

    /**
     * Keeps the shown image and currentBitmap in step; saveResult depends on currentBitmap for the
     * output size.
     */
    private void setMainBitmap(Bitmap bitmap) {
        mainImageView.setImageBitmap(bitmap);
        currentBitmap = bitmap;
    }

    /**
     * Captures mainLayout cropped to its visible pixels and stretches it to the source size: a
     * 500x400 crop of a 1000x800 source becomes 1000x800. The PNG is written at quality 100 under
     * AppConstants.outputFileName in getSaveDirectory(), then the listener gets the scaled bitmap
     * and the activity finishes. An IOException hides the progress and keeps the activity open.
     */
    private void saveResult() {
        Bitmap bitmap = captureView(mainLayout);
        Bitmap b = Bitmap.createScaledBitmap(bitmap, currentBitmap.getWidth(), currentBitmap.getHeight(), true);
        if (b != null) {
            try {
                String path = helper.getSaveDirectory();
                File file2 = new File(path, AppConstants.outputFileName + ".png");
                String outputURI = file2.getPath();
                file2.createNewFile();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                byte[] data = bytes.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(file2)) {
                    fos.write(data);
                    fos.flush();
                }
                // Progress is hidden before the listener runs, so any work the listener does
                // happens with no indicator shown.
                helper.hideProgress();
                if (!outputURI.equalsIgnoreCase("")) {
                    if (imageListener != null)
                        imageListener.onMagicBrushResult(b);
                    finish();
                }
            } catch (IOException e) {
                helper.hideProgress();
            }
        }
    }

    /**
     * Scans every pixel and keeps the smallest and largest column and row whose alpha byte is
     * above zero. Take a 10x10 bitmap with visible pixels only at (2,3) and (5,7): smallX is 2,
     * largeX 5, smallY 3 and largeY 7, giving a 4x5 bitmap from (2,3). With no visible pixel,
     * largeX stays -1, below smallX, and null is returned.
     */
    Bitmap cropToContent(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();
        int smallX = 0;
        int largeX = -1;
        int smallY = 0;
        int largeY = -1;
        int i, j;
        // Starting the small bounds at the full size and the large ones at -1 lets the first
        // visible pixel set all four bounds.
        smallX = imgWidth;
        smallY = imgHeight;
        for (i = 0; i < bmp.getHeight(); i++) {
            for (j = 0; j < bmp.getWidth(); j++) {
                int px = bmp.getPixel(j, i);
                // Alpha is the top byte of the ARGB int; any value above zero, even a faint one,
                // counts as content.
                int alpha = (px >> 24) & 0xFF;
                if (alpha > 0) {  // if not transparent pixel
                    if (j < smallX)
                        smallX = j;
                    if (j > largeX)
                        largeX = j;
                    if (i < smallY)
                        smallY = i;
                    if (i > largeY)
                        largeY = i;
                }
            }
        }
        if (largeX >= smallX && largeY >= smallY) {
            // The +1 turns inclusive bounds into a width and height.
            return Bitmap.createBitmap(bmp, smallX, smallY, largeX - smallX + 1, largeY - smallY + 1);
        } else {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Writes the preview and finishes before the default back handling runs.
        saveAndFinish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only the eraser button is wired to this listener; the other buttons use their own method
        // references.
        if (view.getId() == R.id.imageViewEraser) {
            // Entering erase mode sets the adapter highlight to -1, so no item matches on rebind
            // and applyBrush is not called.
            if (!isEraserMode) {
                isEraserMode = true;
                eraserButton.setImageResource(R.drawable.ic_paint);
                eraserLayout.setVisibility(View.VISIBLE);
                seekBrushLayout.setVisibility(View.GONE);
                drawView.mode = DrawView.DrawMode.ERASE;
                if (brushAdapter != null) {
                    brushAdapter.selectedIndex = -1;
                    brushAdapter.notifyDataSetChanged();
                }
            } else {
                // Leaving erase mode restores the highlight to selectedBrushIndex, and the rebind
                // of that item calls applyBrush, which decodes its pattern again. If no brush was
                // ever tapped, the index is -1 and no brush is reapplied.
                if (brushAdapter != null) {
                    brushAdapter.selectedIndex = selectedBrushIndex;
                    brushAdapter.notifyDataSetChanged();
                }
                isEraserMode = false;
                eraserButton.setImageResource(R.drawable.ic_erase);
                seekBrushLayout.setVisibility(View.VISIBLE);
                eraserLayout.setVisibility(View.GONE);
                drawView.mode = DrawView.DrawMode.PAINT;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Almost every other method uses helper, so it is created before anything else.
        helper = new AppUtils(this);
        helper.logScreen("Magic Brush Activity");
        setContentView(R.layout.pbeactivity_magic_brush);

        // Starts loading an ad early, so one may be ready when a locked brush is tapped.
        loadRewardedAd();

        mainImageView = findViewById(R.id.imageViewMain);
        ImageView doneButton = findViewById(R.id.imageViewDone);
        ImageView resetButton = findViewById(R.id.imageViewReset);
        ImageView backButton = findViewById(R.id.imageViewBack);
        mainLayout = findViewById(R.id.relativeMain);
        recyclerView = findViewById(R.id.recyclerView);
        loadBrushIds();
        drawView = findViewById(R.id.drawView);
        seekBrushLayout = findViewById(R.id.linearSeekBrush);
        eraserLayout = findViewById(R.id.linearEraser);
        AppCompatSeekBar brushSizeSeekBar = findViewById(R.id.pen_seek);
        AppCompatSeekBar alphaSeekBar = findViewById(R.id.seek_pen);
        eraserSeekBar = findViewById(R.id.eraser_seek);
        eraserButton = findViewById(R.id.imageViewEraser);

        // The path comes from a shared static; an empty path or an image that fails to decode
        // shows an error toast and finishes.
        String strImage = AppConstants.imagePath;
        String path = (new File(strImage)).getPath();
        if (!path.isEmpty()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(path);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                try {
                    // If scaling throws or runs out of memory, currentBitmap keeps its previous
                    // value, and setMainBitmap below shows whatever it holds.
                    Bitmap b = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                    currentBitmap = b;
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                mainImageView.setImageBitmap(bitmap);
                setMainBitmap(currentBitmap);
            } else {
                helper.showToast(getString(R.string.image_invalid));
                finish();
            }
        } else {
            helper.showToast(getString(R.string.image_invalid));
            finish();
        }

        // With 10, 4 and 1, the bar runs from 0 to 6, and the starting pen size is 4 + 10 = 14.
        brushSizeSeekBar.setMax((maxBrushSize - minBrushSize) / brushSizeStep);
        drawView.setPenBrushSize(minBrushSize + maxBrushSize);

        eraserSeekBar.setMax(100);
        eraserSeekBar.setProgress(25);

        brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Size falls as progress rises, as 14 - progress: 0 gives 14 and 6 gives 8.
                if (progress != maxBrushSize)
                    drawView.setPenBrushSize((minBrushSize + maxBrushSize) - (brushSizeStep * progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress onto 0 to 1 by dividing by 255, so 128 gives about 0.50.
                drawView.setAlpha((float) progress / 255);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        doneButton.setOnClickListener(this::onDoneClick);
        eraserButton.setOnClickListener(this);
        resetButton.setOnClickListener(this::onResetClick);
        backButton.setOnClickListener(this::onBackClick);
    }


    @Override
    protected void onDestroy() {
        // Nulls the static views so they do not hold this activity's layout after it is gone;
        // setToolsHidden needs them set and must not run after this.
        super.onDestroy();
        eraserSeekBar = null;
        eraserLayout = null;
        seekBrushLayout = null;
    }

    /**
     * Writes the static field, so the listener applies to whichever instance saves next.
     */
    public void setListener(FilterAppliedListener filterAppliedListener) {
        imageListener = filterAppliedListener;
    }

    /**
     * Shows one thumbnail per entry in brushIds, with a lock overlay on brushes helper reports as
     * locked. The item at selectedIndex gets a border and triggers applyBrush on each bind.
     */
    private class BrushAdapter extends RecyclerView.Adapter<BrushAdapter.BrushViewHolder> {
        /**
         * Position to highlight, or -1 for none; the reward callback and onClick also set it from
         * outside the adapter.
         */
        int selectedIndex;

        BrushAdapter(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @NonNull
        @Override
        public BrushViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pbeitem_brush, viewGroup, false);
            return new BrushAdapter.BrushViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BrushViewHolder brushViewHolder, int i) {
            // Every bind of the selected position reapplies its brush, so each
            // notifyDataSetChanged reloads the pattern bitmap.
            if (selectedIndex == i) {
                applyBrush(i);
                brushViewHolder.itemLayout.setBackground(ContextCompat.getDrawable(PBEMagicBrushActivity.this, R.drawable.pbesquare_border));
            } else {
                brushViewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(PBEMagicBrushActivity.this, R.color.colorPrimary));
            }
            if (helper.isUnlocked(i)) {
                brushViewHolder.lockOverlay.setVisibility(View.GONE);
            } else {
                brushViewHolder.lockOverlay.setVisibility(View.VISIBLE);
            }
            try {
                brushViewHolder.brushImage.setImageResource(brushIds.get(i));
                // The click handler captures the bound position i.
                brushViewHolder.brushImage.setOnClickListener(view -> onBrushItemClick(i, view));
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        /**
         * An unlocked brush is selected and rebound at once. A locked one opens a dialog that the
         * back key cannot dismiss, showing the thumbnail and an offer to watch a video.
         */
        private void onBrushItemClick(int i, View view) {
            if (helper.isUnlocked(i)) {
                selectedBrushIndex = i;
                selectedIndex = i;
                notifyDataSetChanged();
            } else {
                Dialog dialog = new Dialog(PBEMagicBrushActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.pbelayout_dialog);
                ImageView cancelButton = dialog.findViewById(R.id.iv_cancel);
                ImageView alphabet = dialog.findViewById(R.id.iv_feature);
                TextView tvTitle = dialog.findViewById(R.id.tv_title);
                TextView tv_message = dialog.findViewById(R.id.tv_message);
                LinearLayout watchLayout = dialog.findViewById(R.id.ll_watch);//getting layout of unlock features (WATCH A VIDEO FOR)

                try {
                    int background = brushIds.get(i);
                    alphabet.setImageResource(background);//set image to image view
                } catch (Exception | OutOfMemoryError ignored) {
                }
                String msg = getString(R.string.watch_a_video) + " " + getString(R.string.magic_brush);
                String titl = getString(R.string.unlock) + " " + getString(R.string.magic_brush);
                tv_message.setText(msg);
                tvTitle.setText(titl);
                cancelButton.setOnClickListener(view1 -> {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                });
                watchLayout.setOnClickListener(view1 -> {
                    onWatchVideoClick(dialog, i, view1);
                });
                dialog.show();
            }
        }

        /**
         * Closes the dialog first, then shows the ad only when the device is online and an ad is
         * loaded. The pending index is set before show, so the callbacks know which brush to
         * unlock.
         */
        private void onWatchVideoClick(Dialog dialog, int i, View view1) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            if (helper.isOnline()) {
                if (rewardedAd != null && rewardedAd.isLoaded()) {
                    pendingRewardIndex = i;
                    rewardedAd.show(PBEMagicBrushActivity.this, rewardCallback);
                } else {
                    // Ensure a fresh request is in progress in case it wasn't loaded yet

                    loadRewardedAd();
                    helper.showToast(getString(R.string.no_video_available));
                }
            } else {
                helper.showToast(getString(R.string.no_internet));
            }
        }

        @Override
        public int getItemCount() {
            // Returns 17 once loadBrushIds has run, since every lookup adds an entry even when it
            // resolves to 0.
            return brushIds.size();
        }

        /**
         * Holds the thumbnail, its lock overlay and the background layout that marks the
         * selection.
         */
        class BrushViewHolder extends RecyclerView.ViewHolder {
            ImageView brushImage;
            RelativeLayout lockOverlay;
            RelativeLayout itemLayout;

            BrushViewHolder(@NonNull View itemView) {
                super(itemView);
                brushImage = itemView.findViewById(R.id.imageView);
                lockOverlay = itemView.findViewById(R.id.relativeLocked);
                itemLayout = itemView.findViewById(R.id.relativeMain);
            }
        }
    }
}
