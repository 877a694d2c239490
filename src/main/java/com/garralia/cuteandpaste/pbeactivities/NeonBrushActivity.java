/*
 * Lets the user draw glowing strokes with a finger over the tool image, then saves the drawn-over
 * bitmap. Finished strokes are drawn into baseBitmap. The stroke in progress is redrawn over a
 * fresh copy of it in drawnBitmap on every move, and drawnBitmap is what the ImageView shows. Undo
 * removes the last stroke and replays the rest from the untouched source image. Done hands the
 * saved result to the static listener and closes the activity.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.listeners.ImageUpdateListener;
import com.garralia.cuteandpaste.utils.AppUtils;

import java.util.ArrayList;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Doodle tool: finger strokes draw glowing lines over the image at AppConstants.imagePath in the
 * picked colour and width. Done hands the drawn-over bitmap to the listener's onFilterResult.
 */
public class NeonBrushActivity extends AppCompatActivity {

    /**
     * Static, because the final editor registers itself on an instance it creates, not on the
     * one that is started.
     */
    public static ImageUpdateListener imageListener;
    private AppUtils appUtils;
    private ImageView imageView;
    private AppCompatSeekBar widthSeekBar;
    private LinearLayout colorLayout;
    /** sourceBitmap is the untouched image, baseBitmap holds it with the finished strokes. */
    private Bitmap sourceBitmap, baseBitmap, drawnBitmap;
    /**
     * Strokes are kept in drawing order so that undo can replay them after removing the last one.
     */
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private Stroke currentStroke;
    private int selectedColor;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private static class Stroke {
        final Path path = new Path();
        final int color;
        final float width;

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }
    }

    public void setListener(ImageUpdateListener listener) {
        imageListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbeactivity_neon);
        appUtils = new AppUtils(this);
        appUtils.logScreen("Neon Brush Activity");

        // If no image loads, the method stops before any touch or button handlers are attached.
        Bitmap bitmap = appUtils.loadToolImage();
        if (bitmap == null) {
            return;
        }
        sourceBitmap = bitmap;
        // Mutable ARGB copies are needed because Canvas can only draw into mutable bitmaps, and
        // the source stays untouched for undo.
        baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawnBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        imageView = findViewById(R.id.neon_image);
        imageView.setImageBitmap(drawnBitmap);
        imageView.setOnTouchListener((v, event) -> onImageTouch(event));
        widthSeekBar = findViewById(R.id.neon_width);

        colorLayout = findViewById(R.id.neon_colors);
        for (int i = 0; i < colorLayout.getChildCount(); i++) {
            // Every child of the colour row must have a plain ColorDrawable background, because
            // selectColor casts it.
            colorLayout.getChildAt(i).setOnClickListener(this::selectColor);
        }
        // The first swatch starts out selected, so the row needs at least one child.
        selectColor(colorLayout.getChildAt(0));

        findViewById(R.id.neon_undo).setOnClickListener(v -> undo());
        findViewById(R.id.neon_back).setOnClickListener(v -> finish());
        findViewById(R.id.neon_done).setOnClickListener(v -> saveAndExit());
    }

    /** The swatch's own background is the colour; the picked swatch is the only fully opaque one. */
    private void selectColor(View swatch) {
        selectedColor = ((ColorDrawable) swatch.getBackground()).getColor();
        for (int i = 0; i < colorLayout.getChildCount(); i++) {
            View child = colorLayout.getChildAt(i);
            child.setAlpha(child == swatch ? 1f : 0.35f);
        }
    }

    private boolean onImageTouch(MotionEvent event) {
        // Touch points and the on-screen width are mapped through the view's fit-centre matrix into
        // image pixels, so a line looks as wide as picked whatever the image size.
        Matrix inverse = new Matrix();
        imageView.getImageMatrix().invert(inverse);
        float[] point = {event.getX() - imageView.getPaddingLeft(), event.getY() - imageView.getPaddingTop()};
        inverse.mapPoints(point);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The width is the seek bar value plus 2, in dp, converted to screen pixels and
                // then into image pixels. For example, progress 4 at density 2 gives 12 screen
                // pixels. On an image shown at half size, that becomes 24 image pixels.
                float width = (widthSeekBar.getProgress() + 2) * getResources().getDisplayMetrics().density;
                currentStroke = new Stroke(selectedColor, inverse.mapRadius(width));
                currentStroke.path.moveTo(point[0], point[1]);
                // A zero-length segment lets a tap with no movement still leave a round dot.
                currentStroke.path.lineTo(point[0], point[1]);
                strokes.add(currentStroke);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null)
                    currentStroke.path.lineTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke != null)
                    drawStroke(new Canvas(baseBitmap), currentStroke);
                currentStroke = null;
                return true;
            default:
                // Other actions, such as a second finger landing, are consumed without drawing.
                return true;
        }
        // drawnBitmap is reset from baseBitmap before the growing path is drawn, so the blurred
        // halo does not pile up over repeated redraws.
        Canvas canvas = new Canvas(drawnBitmap);
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        drawStroke(canvas, currentStroke);
        imageView.invalidate();
        return true;
    }

    /** A blurred halo of the stroke's colour with a solid line of the same colour at its centre. */
    private static void drawStroke(Canvas canvas, Stroke stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(stroke.color);
        // The halo is twice the stroke width and is blurred by the width itself, so the glow
        // extends about one width beyond the solid core.
        paint.setStrokeWidth(stroke.width * 2);
        paint.setMaskFilter(new BlurMaskFilter(stroke.width, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(stroke.path, paint);
        paint.setMaskFilter(null);
        paint.setStrokeWidth(stroke.width);
        canvas.drawPath(stroke.path, paint);
    }

    private void undo() {
        // Undo is ignored while a stroke is still being drawn.
        if (strokes.isEmpty() || currentStroke != null)
            return;
        strokes.remove(strokes.size() - 1);
        Canvas canvas = new Canvas(baseBitmap);
        // Both bitmaps are cleared and rebuilt: the source, then every remaining stroke in order,
        // because strokes are baked into pixels and cannot be erased one by one.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
        for (Stroke stroke : strokes) {
            drawStroke(canvas, stroke);
        }
        canvas = new Canvas(drawnBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        imageView.invalidate();
    }

    private void saveAndExit() {
        // The subscription is kept so that onDestroy can dispose it if the activity closes before
        // the save finishes. The callback passes the saved bitmap on and then closes the activity.
        disposables.add(appUtils.saveToolResult(drawnBitmap, bitmap -> {
            if (imageListener != null)
                imageListener.onFilterResult(bitmap);
            finish();
        }));
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
