/*
 * Hosts the image-eraser screen: it decodes the image at AppConstants.sourceImagePath, fits it to
 * the area above the toolbar, and lets the user erase automatically, restore, or zoom through an
 * EraserView before saving the result as a PNG. Loading follows a fixed chain. onCreate posts
 * InitialLoadTask, which calls loadSourceImage. That method scales the image on a worker thread
 * and hides the progress dialog, and the dialog's dismiss listener then runs setupEditor on the UI
 * thread. Saving runs on an RxJava io thread and ends the activity with RESULT_OK or
 * RESULT_CANCELED. The static backgroundBitmap and patternShader are public and are rewritten by
 * this class.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.editor.eraser.BitmapUtils;
import com.garralia.cuteandpaste.editor.eraser.EraserView;
import com.garralia.cuteandpaste.editor.eraser.PatternOverlayView;
import com.garralia.cuteandpaste.editor.eraser.ZoomTouchListener;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.utils.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PBEEraserActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Decoded copy of the background drawable currently on screen. InitialLoadTask and
     * cycleBackground set it through BitmapUtils.decodeResource, separately from the screen-sized
     * bitmap handed to templateBgImage.
     */
    public static Bitmap backgroundBitmap;
    /**
     * Set in createMaskBitmap to a tile of the source image scaled to screenWidth x canvasHeight,
     * repeating in both directions.
     */
    public static BitmapShader patternShader;
    /**
     * Taken from eraserView when save is tapped, written to disk by saveFinalImage, and recycled
     * in onDestroy.
     */
    public Bitmap finalBitmap = null;
    /**
     * Cycles through 1 to 5 and starts at 2, since InitialLoadTask already shows pbetbg1.
     */
    public int backgroundMode = 2;
    private EraserView eraserView;
    private ImageView templateBgImage;
    private ImageView backgroundButton;
    private ImageView undoIcon;
    private ImageView autoIcon;
    private ImageView zoomIcon;
    private ImageView restoreIcon;
    private ImageView saveButton;
    private ImageView maskPreview;
    private ImageView redoIcon;
    private TextView undoCounterText;
    private TextView redoCounterText;
    private LinearLayout autoSeekbarLayout;
    private AppCompatSeekBar offsetSeekBar;
    private AppCompatSeekBar autoSeekBar;
    private TextView headerText;
    private TextView autoText;
    private TextView restoreText;
    private TextView zoomText;
    private RelativeLayout seekbarLayout;
    /**
     * Decoded on the UI thread in loadSourceImage and may be replaced by a resized bitmap on the
     * worker thread in scaleSourceImage. It is recycled at the end of setupEditor.
     */
    private Bitmap sourceBitmap = null;
    /**
     * Written by the worker thread in scaleSourceImage and read by onLoadDialogDismissed to choose
     * between closing the screen and building the editor.
     */
    private boolean loadFailed = false;
    private AppUtils progressHelper;
    /**
     * Set in onCreate from the display metrics. canvasHeight is the display height minus
     * BitmapUtils.dpToPx(150); if that returns 300 on a 1920 px display, canvasHeight is 1620.
     */
    private int screenWidth;
    private int canvasHeight;
    private RelativeLayout mainLayout;
    /**
     * Holds the save observer so onDestroy can dispose it, which drops a save result that arrives
     * after the activity is gone.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Each case shows the drawable that belongs to the current mode, previews the next one on
     * backgroundButton, and advances the mode. Because onCreate starts at mode 2 with pbetbg1
     * already shown, taps show pbetbg2, pbetbg3, pbetbg4, pbetbg, and then pbetbg1 again.
     */
    private void cycleBackground() {
        switch (backgroundMode) {
            case 1:
                backgroundMode = 2;
                // Clearing first means the view no longer holds the old background while the next
                // one is being built on the following line.
                templateBgImage.setImageBitmap(null);
                templateBgImage.setImageBitmap(BitmapUtils.createBackgroundBitmap
                        (PBEEraserActivity.this, R.drawable.pbetbg1,
                                screenWidth, canvasHeight));
                backgroundButton.setBackgroundResource(R.drawable.pbetbg2);
                backgroundBitmap = BitmapUtils.decodeResource(PBEEraserActivity.this,
                        R.drawable.pbetbg1);
                break;
            case 2:
                backgroundMode = 3;
                templateBgImage.setImageBitmap(null);
                templateBgImage.setImageBitmap(BitmapUtils.createBackgroundBitmap
                        (PBEEraserActivity.this, R.drawable.pbetbg2,
                                screenWidth, canvasHeight));
                backgroundButton.setBackgroundResource(R.drawable.pbetbg3);
                backgroundBitmap = BitmapUtils.decodeResource(PBEEraserActivity.this,
                        R.drawable.pbetbg2);
                break;
            case 3:
                backgroundMode = 4;
                templateBgImage.setImageBitmap(null);
                templateBgImage.setImageBitmap(BitmapUtils.createBackgroundBitmap
                        (PBEEraserActivity.this, R.drawable.pbetbg3,
                                screenWidth, canvasHeight));
                backgroundButton.setBackgroundResource(R.drawable.pbetbg4);
                backgroundBitmap = BitmapUtils.decodeResource(PBEEraserActivity.this,
                        R.drawable.pbetbg3);
                break;
            case 4:
                backgroundMode = 5;
                templateBgImage.setImageBitmap(null);
                templateBgImage.setImageBitmap(BitmapUtils.createBackgroundBitmap
                        (PBEEraserActivity.this, R.drawable.pbetbg4,
                                screenWidth, canvasHeight));
                backgroundButton.setBackgroundResource(R.drawable.pbetbg);
                backgroundBitmap = BitmapUtils.decodeResource(PBEEraserActivity.this,
                        R.drawable.pbetbg4);
                break;
            case 5:
                backgroundMode = 1;
                templateBgImage.setImageBitmap(null);
                templateBgImage.setImageBitmap(BitmapUtils.createBackgroundBitmap
                        (PBEEraserActivity.this, R.drawable.pbetbg,
                                screenWidth, canvasHeight));
                backgroundButton.setBackgroundResource(R.drawable.pbetbg1);
                backgroundBitmap = BitmapUtils.decodeResource(PBEEraserActivity.this,
                        R.drawable.pbetbg);
                break;
        }
    }

    /**
     * Shows the progress dialog, runs saveFinalImage on an io thread, and delivers its path on the
     * main thread to the observer, which hides the dialog and ends the activity.
     */
    private void saveAndFinish() {
        progressHelper.showProgress(PBEEraserActivity.this
                .getString(R.string.please_wait));

        DisposableObserver<String> saveObserver = createSaveObserver();
        buildSaveObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saveObserver);

        // Registered so onDestroy can dispose it if the activity dies mid-save.
        disposables.add(saveObserver);
    }

    private DisposableObserver<String> createSaveObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onError(Throwable e) {
                progressHelper.hideProgress();
                progressHelper.showToast
                        (PBEEraserActivity.this
                                .getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(String value) {
                progressHelper.hideProgress();
                try {
                    // An empty path means cancelled and any other path means success. Neither
                    // result Intent carries the path or any extras.
                    if (value == null || value.equalsIgnoreCase("")) {
                        Intent resultIntent = new Intent();
                        PBEEraserActivity.this.setResult(Activity.RESULT_CANCELED, resultIntent);
                    } else {
                        Intent resultIntent = new Intent();
                        PBEEraserActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                    }

                    PBEEraserActivity.this.finish();

                } catch (Exception e) {
                    // Whatever fails while setting the result still closes the screen, reported as
                    // cancelled.
                    Intent resultIntent = new Intent();
                    PBEEraserActivity.this.setResult(Activity.RESULT_CANCELED, resultIntent);
                    PBEEraserActivity.this.finish();
                }
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private Observable<String> buildSaveObservable() {
        // The boolean only seeds the stream, so that the synchronous save runs on whichever
        // scheduler saveAndFinish subscribes on.
        return Observable.just(true).map(flag -> saveFinalImage(flag));
    }

    /**
     * Runs on the UI thread from InitialLoadTask. It decodes the file here, hands scaling to a
     * worker thread, and resumes in onLoadDialogDismissed when that thread hides the progress
     * dialog.
     */
    private void loadSourceImage() {
        loadFailed = false;
        progressHelper.showProgress(PBEEraserActivity.this
                .getString(R.string.please_wait));

        // An empty path skips decoding and leaves sourceBitmap null. scaleSourceImage then throws
        // on getWidth, catches it, sets loadFailed, and the dismissal closes the screen with a
        // message. A null path throws from new File, and InitialLoadTask catches that.
        String imageFilePath = new File(AppConstants.sourceImagePath).getPath();
        if (!imageFilePath.isEmpty()) {
            try {
                sourceBitmap = BitmapFactory.decodeFile(imageFilePath);
                // BitmapFactory.decodeFile returns null for a missing or undecodable file. The
                // dialog shown above stays up until onDestroy hides it.
                if (sourceBitmap == null) {
                    progressHelper.showToast(PBEEraserActivity.this.getString(R.string.something_went_wrong));
                    finish();
                    return;
                }
            } catch (OutOfMemoryError ome) {
                progressHelper.showToast(PBEEraserActivity.this.getString(R.string.something_went_wrong));
                finish();
                return;
            } catch (Exception e) {
                progressHelper.showToast(PBEEraserActivity.this.getString(R.string.something_went_wrong));
                finish();
                return;
            }
        }
        // The worker's only way to report back is hiding the progress dialog. The listener
        // attached next turns that dismissal into the rest of the load.
        new Thread(() -> scaleSourceImage()).start();
        progressHelper.progressDialog.setOnDismissListener(dialog -> onLoadDialogDismissed(dialog));
    }

    private void bindViews() {
        headerText = findViewById(R.id.headertext);
        undoCounterText = findViewById(R.id.tv_undo_counter);
        redoCounterText = findViewById(R.id.tv_redo_counter);
        autoText = findViewById(R.id.tv_auto);
        restoreText = findViewById(R.id.tv_restore);
        zoomText = findViewById(R.id.tv_zoom);
        templateBgImage = findViewById(R.id.tbg_img);
        backgroundButton = findViewById(R.id.iv_bg);
        undoIcon = findViewById(R.id.iv_undo);
        redoIcon = findViewById(R.id.iv_redo);
        autoIcon = findViewById(R.id.iv_auto);
        restoreIcon = findViewById(R.id.iv_restore);
        zoomIcon = findViewById(R.id.iv_zoom);
        saveButton = findViewById(R.id.save_image_btn);
        mainLayout = findViewById(R.id.main_rel);
        seekbarLayout = findViewById(R.id.rl_seekbar);
        autoSeekbarLayout = findViewById(R.id.ll_seekbar_auto);
        LinearLayout autoToolLayout = findViewById(R.id.ll_auto);
        LinearLayout restoreToolLayout = findViewById(R.id.ll_restore);
        LinearLayout zoomToolLayout = findViewById(R.id.ll_zoom);

        backgroundButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        undoIcon.setOnClickListener(this);
        redoIcon.setOnClickListener(this);
        autoToolLayout.setOnClickListener(this);
        restoreToolLayout.setOnClickListener(this);
        zoomToolLayout.setOnClickListener(this);

        offsetSeekBar = findViewById(R.id.sb_seek_offset);
        SeekBar sizeSeekBar = findViewById(R.id.sb_size);
        autoSeekBar = findViewById(R.id.sb_auto);
        SeekBar thresholdSeekBar = findViewById(R.id.sb_threshold);

        // One listener serves both bars, so the offset and auto bars write the same eraser offset.
        // Progress p becomes offset p - 100; for example, 150 gives 50 and 0 gives -100.
        OffsetSeekBarListener offsetListener = new OffsetSeekBarListener();
        offsetSeekBar.setOnSeekBarChangeListener(offsetListener);
        autoSeekBar.setOnSeekBarChangeListener(offsetListener);

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (eraserView != null) {
                    // Adding 2 keeps the brush radius at least 2, even at progress 0.
                    eraserView.setRadius(progress + 2);
                    eraserView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold is applied only when the thumb is released, so applyThreshold runs
                // once per drag rather than at every step. Progress 0 gives a threshold of 10.
                if (eraserView != null) {
                    eraserView.setThreshold(seekBar.getProgress() + 10);
                    eraserView.applyThreshold();
                }
            }
        });
    }

    /**
     * Returns null when there is no finalBitmap, it is already recycled, or writing it fails. Each
     * save uses the same file name, so it replaces the previous output.
     */
    private String saveFinalImage(Boolean flag) {
        String savedPath = null;

        try {
            if (finalBitmap != null && !finalBitmap.isRecycled()) {

                String outputDir = progressHelper.getOutputDirectory();

                File imagePath = new File(outputDir, AppConstants.outputFileName + ".png");

                // The path is recorded before writing, and both catch blocks reset it to null, so
                // a failed write never reports a path.
                savedPath = imagePath.getPath();

                // If the file already exists, createNewFile leaves it in place, and the
                // FileOutputStream below truncates it before writing.
                imagePath.createNewFile();
                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();

                // PNG is lossless, so the quality value 100 has no effect. The image is compressed
                // into memory first and then written in one call.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);

                byte[] b = byteArrayBitmapStream.toByteArray();

                try (FileOutputStream out = new FileOutputStream(imagePath)) {
                    out.write(b);
                    out.flush();
                }

            }
        } catch (Exception e) {
            savedPath = null;
        } catch (OutOfMemoryError e) {
            savedPath = null;
        }

        return savedPath;
    }

    /**
     * Resizes through BitmapUtils.resizeBitmap when either side exceeds the canvas or both sides
     * are smaller. With a 1080 x 1620 canvas, a 1080 x 800 image is kept as is, while 500 x 500
     * and 500 x 2000 images are resized.
     */
    private void scaleSourceImage() {
        try {
            if (sourceBitmap.getWidth() > screenWidth ||
                    sourceBitmap.getHeight() > canvasHeight ||
                    (sourceBitmap.getWidth() < screenWidth &&
                            sourceBitmap.getHeight() < canvasHeight)) {
                sourceBitmap =
                        BitmapUtils.resizeBitmap(sourceBitmap, screenWidth, canvasHeight);
            }

            if (sourceBitmap == null) {
                loadFailed = true;
            }

            // Keeps the dialog up a further 100 ms before hideProgress triggers the dismiss
            // listener.
            Thread.sleep(100);
        } catch (OutOfMemoryError ome) {
            loadFailed = true;
            progressHelper.hideProgress();
        } catch (Exception e) {
            loadFailed = true;
            progressHelper.hideProgress();
        }

        progressHelper.hideProgress();
    }

    private void onLoadDialogDismissed(DialogInterface dialog) {
        // The dialog is shown again for undo, redo and save: only this first dismissal loads.
        progressHelper.progressDialog.setOnDismissListener(null);
        // Only the first dismissal gets here, because the listener was just cleared.
        if (loadFailed) {
            Toast.makeText(this, getResources().getString(R.string.something_went_wrong),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupEditor();
        }
    }

    /**
     * Builds the editor once the image is ready. The eraser starts with touch disabled in
     * MODE_NONE, so nothing changes until the user picks a tool.
     */
    private void setupEditor() {
        if (sourceBitmap == null) {
            return;
        }

        eraserView.setImageBitmap(sourceBitmap);
        maskPreview.setImageBitmap(createMaskBitmap(sourceBitmap));
        eraserView.setTouchEnabled(false);
        eraserView.setMode(EraserView.MODE_NONE);
        eraserView.invalidate();

        RelativeLayout mainParentLayout = findViewById(R.id.main_rel_parent);
        // These parameters are read before the overlay is added and set back afterwards, which
        // asks the parent to lay out again with its new child.
        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) mainParentLayout.getLayoutParams();

        PatternOverlayView patternView = new PatternOverlayView(this);
        patternView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        mainParentLayout.addView(patternView);
        eraserView.setShaderView(patternView);

        // The layout is emptied and then filled with maskPreview before eraserView, so the eraser
        // draws above the green mask. Both are scaled by eraserView.defaultScale through their
        // container.
        mainLayout.removeAllViews();
        mainLayout.setScaleX(eraserView.defaultScale);
        mainLayout.setScaleY(eraserView.defaultScale);

        mainLayout.addView(maskPreview);
        mainLayout.addView(eraserView);

        mainParentLayout.setLayoutParams(parentParams);
        eraserView.invalidate();
        maskPreview.setVisibility(View.VISIBLE);

        // The icon drawable, its enabled state and the step counter follow each undo or redo
        // change. updateUndoRedoControl posts to the UI thread, so these callbacks may come from
        // any thread.
        eraserView.setUndoRedoListener(new EraserView.UndoRedoListener() {
            @Override
            public void onUndoStateChanged(boolean canUndo, int steps) {
                if (canUndo) {
                    updateUndoRedoControl(undoCounterText, steps,
                            undoIcon, R.drawable.pbeic_undo, true);
                } else {
                    updateUndoRedoControl(undoCounterText, steps,
                            undoIcon, R.drawable.pbeic_undo_1, false);
                }
            }

            @Override
            public void onRedoStateChanged(boolean canRedo, int steps) {
                if (canRedo) {
                    updateUndoRedoControl(redoCounterText, steps,
                            redoIcon, R.drawable.pbeic_redo, true);
                } else {
                    updateUndoRedoControl(redoCounterText, steps,
                            redoIcon, R.drawable.pbeic_redo_1, false);

                }
            }
        });

        // createMaskBitmap has already drawn the source into bitmaps of its own before this point.
        sourceBitmap.recycle();

        eraserView.setActionListener(new EraserView.ActionListener() {
            @Override
            public void onActionFinished(int type) {
            }

            @Override
            public void onActionChanged(final int type) {
                // Posted to the UI thread before touching views. Type 0 hides the size and offset
                // bar, type 1 shows it, and other types are ignored.
                PBEEraserActivity.this.runOnUiThread(() -> updateSeekbarVisibility(type));
            }

            private void updateSeekbarVisibility(int actionType) {
                if (actionType == 0) {
                    seekbarLayout.setVisibility(View.GONE);
                }
                if (actionType == 1) {
                    seekbarLayout.setVisibility(View.VISIBLE);

                }
            }
        });

    }

    class OffsetSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if (eraserView != null) {
                eraserView.setOffset(progress - 100);
                eraserView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Draws src into a fresh bitmap and builds patternShader from that copy resized to the canvas.
     * It returns a second copy with a green fill at alpha 80 of 255 painted over every pixel, so
     * fully transparent areas also turn translucent green.
     */
    public Bitmap createMaskBitmap(Bitmap src) {
        Bitmap mask = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(mask);

        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(src, 0, 0, null);

        patternShader = new BitmapShader(BitmapUtils.resizeBitmap(mask,
                screenWidth, canvasHeight), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);


        Bitmap maskOverlay = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas maskCanvas = new Canvas(maskOverlay);

        Paint maskPaint = new Paint();
        maskPaint.setColor(Color.GREEN);
        maskPaint.setAlpha(80);

        maskCanvas.drawBitmap(src, 0, 0, null);
        maskCanvas.drawPaint(maskPaint);

        return maskOverlay;
    }

    /**
     * Each highlight method resets all three tools to white first, so exactly one tool is tinted
     * indigo at a time.
     */
    public void highlightAutoTool() {
        resetToolColors();
        autoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        autoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    public void highlightRestoreTool() {
        resetToolColors();
        restoreIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        restoreText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    public void highlightZoomTool() {
        resetToolColors();
        zoomIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        zoomText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    /**
     * Posts to the UI thread so EraserView callbacks from any thread can update views. Exceptions
     * inside are swallowed.
     */
    public void updateUndoRedoControl(TextView counterView, int count,
                                      ImageView iconView, int iconResource, boolean enabled) {
        runOnUiThread(() -> {
            try {
                iconView.setImageResource(iconResource);
                iconView.setEnabled(enabled);
                counterView.setText(String.valueOf(count));
            } catch (Exception e) {
            }
        });
    }

    public void resetToolColors() {
        autoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        restoreIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        zoomIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));

        autoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        restoreText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        zoomText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    /**
     * Updates the header, the visible seek bars and the highlight for the chosen tool. The mask
     * preview is visible only in restore mode.
     */
    public void selectTool(int toolId) {
        if (toolId == R.id.ll_auto) {
            // Setting progress to offset + 100 undoes the listener's mapping. An offset of -30
            // becomes progress 70, and the resulting onProgressChanged sets -30 again.
            autoSeekBar.setProgress(eraserView.getOffset() + 100);
            autoSeekbarLayout.setVisibility(View.VISIBLE);
            headerText.setText(getResources().getString(R.string.auto));
            highlightAutoTool();
        }

        if (toolId == R.id.ll_restore) {
            offsetSeekBar.setProgress(eraserView.getOffset() + 100);
            autoSeekbarLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.restore));
            highlightRestoreTool();
        }

        if (toolId == R.id.ll_zoom) {
            autoSeekbarLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.zoom));
            highlightZoomTool();
        }

        //mask layout
        if (toolId == R.id.ll_restore) {
            maskPreview.setVisibility(View.VISIBLE);
        } else {
            maskPreview.setVisibility(View.GONE);
        }

        if (toolId != R.id.ll_zoom) {
            // For auto and restore, eraserView receives mainLayout's current horizontal scale, so
            // the brush works at whatever scale the layout now has.
            eraserView.updateScale(mainLayout.getScaleX());
        }

    }

    @Override
    public void onBackPressed() {
        // This is the only exit that adds the "isEraseApplied" extra, always set to "no".
        Intent resultIntent = new Intent();
        resultIntent.putExtra("isEraseApplied", "no");
        setResult(Activity.RESULT_CANCELED, resultIntent);
        super.onBackPressed();
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View v) {
        // Clicks are ignored while eraserView is null. It is created in onCreate before bindViews
        // attaches this listener.
        if (eraserView != null) {
            switch (v.getId()) {
                case R.id.iv_bg:
                    cycleBackground();
                    break;
                case R.id.save_image_btn:
                    try {
                        // Failures are swallowed and finalBitmap keeps its previous value, null on
                        // a first save. saveFinalImage then returns null and the error path runs.
                        finalBitmap = eraserView.getFinalBitmap();
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                    }
                    eraserView.finishEditing();
                    saveAndFinish();
                    break;

                case R.id.iv_undo:
                    // The dialog shows while the worker posts undo to the UI thread and waits 500
                    // ms before hiding it. The hide no longer triggers loading, because
                    // onLoadDialogDismissed has already removed its listener.
                    progressHelper.showProgress(PBEEraserActivity.this
                            .getString(R.string.please_wait));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PBEEraserActivity.this.runOnUiThread(new UndoRunnable());
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                            progressHelper.hideProgress();
                        }

                        class UndoRunnable implements Runnable {
                            @Override
                            public void run() {
                                eraserView.undo();
                            }
                        }
                    }).start();
                    break;
                case R.id.iv_redo:
                    progressHelper.showProgress(PBEEraserActivity.this
                            .getString(R.string.please_wait));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PBEEraserActivity.this.runOnUiThread(new RedoRunnable());
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                            progressHelper.hideProgress();
                        }

                        class RedoRunnable implements Runnable {
                            @Override
                            public void run() {
                                eraserView.redo();
                            }
                        }
                    }).start();
                    break;

                case R.id.ll_auto:
                    selectTool(R.id.ll_auto);
                    // Removing the zoom touch listener from mainLayout lets touches reach the
                    // eraser again.
                    eraserView.setTouchEnabled(true);
                    mainLayout.setOnTouchListener(null);
                    eraserView.setMode(EraserView.MODE_AUTO);
                    eraserView.invalidate();
                    break;

                case R.id.ll_restore:
                    selectTool(R.id.ll_restore);
                    eraserView.setTouchEnabled(true);
                    mainLayout.setOnTouchListener(null);
                    eraserView.setMode(EraserView.MODE_RESTORE);
                    eraserView.invalidate();
                    break;

                case R.id.ll_zoom:
                    // Eraser touch is turned off and a new ZoomTouchListener is attached to
                    // mainLayout on each tap of the zoom tool.
                    eraserView.setTouchEnabled(false);
                    ZoomTouchListener zoomTouchListener = new ZoomTouchListener();
                    mainLayout.setOnTouchListener(zoomTouchListener);

                    selectTool(R.id.ll_zoom);
                    eraserView.setMode(EraserView.MODE_NONE);
                    eraserView.invalidate();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pbeactivity_eraser);

        progressHelper = new AppUtils(PBEEraserActivity.this);
        progressHelper.logScreen("Auto Erase Activity");

        // Both views are built in code rather than from the layout, and are placed into mainLayout
        // only in setupEditor.
        eraserView = new EraserView(this);
        maskPreview = new ImageView(this);

        bindViews();

        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        canvasHeight = displayHeight - BitmapUtils.dpToPx(PBEEraserActivity.this, 150);
        // Mode 2 matches InitialLoadTask showing pbetbg1 first.
        backgroundMode = 2;

        // InitialLoadTask runs on the UI thread 100 ms later, once onCreate has returned.
        mainLayout.postDelayed(new InitialLoadTask(), 100);
    }

    /**
     * Shows the first background, stores its decoded copy, and starts loadSourceImage. All three
     * run inside one try block.
     */
    class InitialLoadTask implements Runnable {
        @Override
        public void run() {
            try {
                // Any error here, out-of-memory included, ends the screen with a message, as a
                // failed load does.
                templateBgImage.setImageBitmap(BitmapUtils.createBackgroundBitmap
                        (PBEEraserActivity.this, R.drawable.pbetbg1,
                                screenWidth, canvasHeight));
                backgroundBitmap = BitmapUtils.decodeResource(PBEEraserActivity.this,
                        R.drawable.pbetbg1);
                loadSourceImage();
            } catch (Exception e) {
                progressHelper.showToast(PBEEraserActivity.this.getString(R.string.something_went_wrong));
                finish();
            } catch (OutOfMemoryError er) {
                progressHelper.showToast(PBEEraserActivity.this.getString(R.string.something_went_wrong));
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles both bitmaps and disposes any pending save, so the observer cannot call
        // setResult or finish afterwards. Errors are swallowed so that super.onDestroy always
        // runs.
        try {
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
            if (finalBitmap != null) {
                finalBitmap.recycle();
                finalBitmap = null;
            }

            disposables.dispose();
            progressHelper.hideProgress();
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
