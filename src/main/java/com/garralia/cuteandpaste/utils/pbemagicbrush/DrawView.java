/*
 * Keeps an off-screen ARGB bitmap the size of the view, draws into it from touch events, and
 * copies it to the screen in onDraw. A stroke's mode is fixed at ACTION_DOWN into the static
 * isErasing flag. Each move, and the final up, is split into evenly spaced points. At each point
 * the view either stamps the next pattern bitmap in turn or clears a circle sized by the
 * activity's eraser seek bar. The activity's tools are hidden from the down until the up or
 * cancel.
 */
package com.garralia.cuteandpaste.utils.pbemagicbrush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garralia.cuteandpaste.pbeactivities.PBEMagicBrushActivity;

import java.util.ArrayList;

/**
 * Transparent layer over the magic-brush image. In PAINT mode a finger stroke stamps the brush
 * pattern bitmaps along its path; in ERASE mode it clears the painted pixels under it.
 */
public class DrawView extends View {
    public enum DrawMode {PAINT, ERASE}

    /** True while the current (or last) stroke erases; the activity shows the eraser panel then. */
    public static boolean isErasing;
    public DrawMode mode = DrawMode.PAINT;
    /**
     * Filled by setBitmap, which replaces the contents. Stamps cycle through this list in order,
     * and an empty list means painting draws nothing.
     */
    private final ArrayList<Bitmap> patterns = new ArrayList<>();
    private final Paint stampPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * With the CLEAR transfer mode set in the constructor, drawing with this paint makes the
     * covered pixels fully transparent instead of drawing a colour.
     */
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap layer;
    private Canvas layerCanvas;
    private int brushSize = 14;
    /**
     * Counts stamps across strokes and is never reset, so a new stroke continues the pattern cycle
     * where the last one stopped.
     */
    private int stampCount;
    private float lastX, lastY;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setBitmap(ArrayList<Bitmap> bitmaps) {
        patterns.clear();
        patterns.addAll(bitmaps);
    }

    public void setPenBrushSize(int size) {
        brushSize = size;
    }

    public void clearDrawing() {
        // Before the first size change there is no layer yet, so this only invalidates.
        if (layer != null) layer.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size keeps the existing layer rather than creating an empty bitmap.
        if (w <= 0 || h <= 0) return;
        Bitmap old = layer;
        layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layer);
        // The old drawing is copied at the top-left corner. Anything outside the new size is cut
        // off, and a larger view gets transparent margins.
        if (old != null) layerCanvas.drawBitmap(old, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layer != null) canvas.drawBitmap(layer, 0, 0, null);
    }

    /** Stamp side in pixels: the pen size in dp, doubled. */
    private float stampSize() {
        // For example, brushSize 14 on a density-2 screen gives a 56 px square.
        return brushSize * 2 * getResources().getDisplayMetrics().density;
    }

    private float eraserRadius() {
        // Falls back to progress 25 when the activity has no seek bar. Math.max keeps the radius
        // above zero at progress 0. For example, progress 25 at density 2 gives a radius of 25 px.
        int progress = PBEMagicBrushActivity.eraserSeekBar != null ? PBEMagicBrushActivity.eraserSeekBar.getProgress() : 25;
        return Math.max(1, progress) * getResources().getDisplayMetrics().density / 2;
    }

    private void drawAt(float x, float y) {
        if (isErasing) {
            layerCanvas.drawCircle(x, y, eraserRadius(), erasePaint);
        } else if (!patterns.isEmpty()) {
            // With three patterns, the stamps go 0, 1, 2, 0, ... across the stroke.
            Bitmap pattern = patterns.get(stampCount++ % patterns.size());
            float half = stampSize() / 2;
            // A null source rectangle scales the whole pattern into a square centred on the point.
            layerCanvas.drawBitmap(pattern, null, new RectF(x - half, y - half, x + half, y + half), stampPaint);
        }
    }

    /** Draws from the last point to (x, y), a stamp every half stamp (or half eraser) width. */
    private void drawTo(float x, float y) {
        // For example, a 56 px stamp gives a step of 28. A 70 px move then gives n = 2, and the
        // points are spread evenly at 35 px and 70 px, so the last one lands exactly on (x, y).
        float step = Math.max(1, isErasing ? eraserRadius() : stampSize() / 2);
        float dist = (float) Math.hypot(x - lastX, y - lastY);
        // lastX and lastY stay put, so several short moves add up until they reach one step.
        if (dist < step) return;
        int n = (int) (dist / step);
        for (int i = 1; i <= n; i++) {
            drawAt(lastX + (x - lastX) * i / n, lastY + (y - lastY) * i / n);
        }
        lastX = x;
        lastY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a layer, returning false leaves the gesture to other views.
        if (layerCanvas == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The mode is read only here, so changing mode during a stroke takes effect at the
                // next down.
                isErasing = mode == DrawMode.ERASE;
                PBEMagicBrushActivity.setToolsHidden(true);
                lastX = x;
                lastY = y;
                // A tap with no movement still leaves one stamp or one cleared circle.
                drawAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                drawTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last segment is drawn only if it is at least one step long.
                drawTo(x, y);
                PBEMagicBrushActivity.setToolsHidden(false);
                break;
            default:
                // Other actions, such as extra pointers, are consumed without drawing or
                // invalidating.
                return true;
        }
        invalidate();
        return true;
    }
}
