/*
 * Shows the tool image blurred everywhere except a sharp disk around the last touched point, and
 * saves that composition. The blur is made by shrinking and re-enlarging the source, and is
 * rebuilt whenever the strength seek bar moves. compose then draws the blurred bitmap and paints
 * the disk from the source on top, in image-pixel coordinates. Done passes the saved result to the
 * static listener and closes the activity.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.listeners.ResultListener;
import com.garralia.cuteandpaste.utils.AppUtils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Focus tool: shows the image at AppConstants.imagePath blurred, except a sharp round area around
 * the point the user touches. Done hands the composed bitmap to the listener's onFocusResult.
 */
public class PBEBlurActivity extends AppCompatActivity {

    /**
     * Static, because the final editor registers itself on an instance it creates, not on the
     * one that is started.
     */
    public static ResultListener resultListener;
    private AppUtils appUtils;
    private ImageView imageView;
    /**
     * All three bitmaps have the source's size, so compose can lay them over each other at the
     * origin.
     */
    private Bitmap sourceBitmap, blurredBitmap, composedBitmap;
    private float focusX, focusY, focusRadius;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void setListener(ResultListener listener) {
        resultListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbeactivity_blur);
        appUtils = new AppUtils(this);
        appUtils.logScreen("Focus Activity");

        Bitmap bitmap = appUtils.loadToolImage();
        if (bitmap == null) {
            return;
        }
        sourceBitmap = bitmap;
        composedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // The focus starts at the centre; its radius is a quarter of the shorter side.
        focusX = bitmap.getWidth() / 2f;
        focusY = bitmap.getHeight() / 2f;
        // For example, a 1200x800 image starts with its focus at (600, 400) and a radius of 200.
        focusRadius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 4f;

        imageView = findViewById(R.id.blur_image);
        imageView.setImageBitmap(composedBitmap);
        imageView.setOnTouchListener((v, event) -> {
            // Only down and move events move the focus, so the sharp disk follows the finger while
            // it drags.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Touch points are mapped back through the view's fit-centre matrix into image pixels.
                Matrix inverse = new Matrix();
                imageView.getImageMatrix().invert(inverse);
                // Padding is subtracted first because the image matrix applies inside the view's
                // padding.
                float[] point = {event.getX() - imageView.getPaddingLeft(), event.getY() - imageView.getPaddingTop()};
                inverse.mapPoints(point);
                focusX = point[0];
                focusY = point[1];
                compose();
            }
            return true;
        });

        AppCompatSeekBar strengthSeekBar = findViewById(R.id.blur_strength);
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change rebuilds the full-size blurred bitmap before composing.
                setBlurStrength(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // This first call builds blurredBitmap, which compose needs before it can draw anything.
        setBlurStrength(strengthSeekBar.getProgress());

        findViewById(R.id.blur_back).setOnClickListener(v -> finish());
        findViewById(R.id.blur_done).setOnClickListener(v -> saveAndExit());
    }

    /**
     * Blurs by shrinking the image by (strength + 1) and scaling it back with filtering; 0 leaves
     * it sharp.
     */
    private void setBlurStrength(int strength) {
        int w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();
        // For example, a 1200-pixel-wide image at strength 3 shrinks to 300 wide and is stretched
        // back to 1200, spreading each pixel over about four. Math.max keeps each side at least
        // one pixel when the strength is large.
        Bitmap small = Bitmap.createScaledBitmap(sourceBitmap, Math.max(1, w / (strength + 1)),
                Math.max(1, h / (strength + 1)), true);
        blurredBitmap = Bitmap.createScaledBitmap(small, w, h, true);
        compose();
    }

    private void compose() {
        Canvas canvas = new Canvas(composedBitmap);
        canvas.drawBitmap(blurredBitmap, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader is not transformed, so the circle is filled with the source pixels at their
        // own positions, giving a sharp patch over the blurred ones.
        paint.setShader(new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(focusX, focusY, focusRadius, paint);
        imageView.invalidate();
    }

    private void saveAndExit() {
        // The subscription is disposed in onDestroy if the activity closes before the save
        // completes.
        disposables.add(appUtils.saveToolResult(composedBitmap, bitmap -> {
            if (resultListener != null)
                resultListener.onFocusResult(bitmap);
            finish();
        }));
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
