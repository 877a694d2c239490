/*
 * Edits a mutable ARGB copy of the bitmap it is built with in place, while the untouched original
 * is kept for undo. Each stroke stores the inverse of drawMatrix and a copy of the brush as they
 * were when it began, so its view-space path lands on the same bitmap pixels whenever it is
 * replayed, however the image was moved since. Undo rebuilds the copy from the original and the
 * remaining strokes, redo draws one stroke back on top, and a new stroke empties the redo list.
 * Contrast changes only the paint the bitmap is shown with, never its pixels.
 */
package com.garralia.cuteandpaste.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The cut image of PBEFirstActivity. currentBitmap is drawn through drawMatrix. In move mode one
 * finger drags it and two fingers scale it; in erase mode a stroke drawn touchOffset above the
 * finger clears its pixels with erasePaint, and the brush circle and a pointer at the finger are
 * shown. Strokes are kept so that undo/redo can replay them over the opened image.
 */
public class EditorView2 extends View {
    /**
     * The erase point sits 120 px above the finger so the finger doesn't hide it; the brush circle
     * is drawn there.
     */
    public int touchOffset = 120;
    public boolean moveMode, eraseMode;
    public Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Bitmap currentBitmap;
    public Matrix drawMatrix = new Matrix();
    /**
     * The view-to-bitmap mapping, kept equal to the inverse of drawMatrix after each fit and move;
     * strokes copy it.
     */
    public Matrix inverseMatrix = new Matrix();
    public float brushRadius = 30;

    private final Bitmap originalBitmap;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private final ArrayList<Stroke> undone = new ArrayList<>();
    /**
     * transformed is set once the user moves or scales, after which a size change no longer
     * refits; drawing is true between an erase down and up.
     */
    private boolean transformed, drawing;
    /**
     * pointerX stays -1 until the first erase touch, which keeps the brush circle hidden.
     */
    private float lastX, lastY, lastDistance, pointerX = -1, pointerY = -1;

    /** One erase stroke: its path in view coordinates, the view-to-bitmap matrix and brush of the time. */
    private static class Stroke {
        final Path path = new Path();
        final Matrix inverse;
        final Paint paint;

        Stroke(Matrix inverse, Paint paint) {
            // Copies, so later moves and brush changes leave recorded strokes unchanged; alpha is
            // forced to full.
            this.inverse = new Matrix(inverse);
            this.paint = new Paint(paint);
            this.paint.setAlpha(255);
        }
    }

    public EditorView2(Context context, Bitmap bitmap) {
        super(context);
        originalBitmap = bitmap;
        // Must be mutable to be drawn on; the original stays untouched for replay.
        currentBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setColor(Color.WHITE);
        pointerPaint.setColor(Color.RED);
        // CLEAR makes every pixel under the stroke transparent whatever the paint's colour; the
        // width is the brush diameter, 60 px for the default radius of 30.
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeWidth(brushRadius * 2);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void enableMoveMode() {
        moveMode = true;
        eraseMode = false;
        invalidate();
    }

    /**
     * Recomputes the inverse so the first stroke after a move maps to the right pixels; it does
     * not set eraseMode.
     */
    public void prepareErase() {
        moveMode = false;
        circlePaint.setAlpha(255);
        pointerPaint.setAlpha(255);
        erasePaint.setAlpha(255);
        drawMatrix.invert(inverseMatrix);
        invalidate();
    }

    public boolean isTransformed() {
        return transformed;
    }

    public void undo() {
        if (strokes.isEmpty()) return;
        // A stroke can't be taken back out of the pixels, so the bitmap is rebuilt from the
        // original and the strokes left.
        undone.add(strokes.remove(strokes.size() - 1));
        replay();
    }

    public void redo() {
        if (undone.isEmpty()) return;
        Stroke stroke = undone.remove(undone.size() - 1);
        strokes.add(stroke);
        // Strokes apply in order and this one is the newest, so drawing it on top gives the same
        // result as a full replay.
        apply(stroke);
        invalidate();
    }

    /** Forgets every stroke and move: the opened image shows again, fitted to the view. */
    public void resetHistory() {
        strokes.clear();
        undone.clear();
        replay();
        transformed = false;
        // fit is skipped while the view has no size; onSizeChanged fits it later, since
        // transformed is now false.
        fit(getWidth(), getHeight());
    }

    /** 100 leaves the colours as they are; lower values flatten them, higher ones stretch them. */
    public void setContrast(int contrast) {
        // Scales each colour channel around mid-grey 128: at 50, scale 0.5 and shift 64 turn 0
        // into 64 and 255 into about 191; at 200, scale 2 and shift -128 turn 64 into 0 and 192
        // into 255 after clamping. Alpha is left as it is.
        float scale = contrast / 100f;
        float shift = 128 * (1 - scale);
        bitmapPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0})));
        invalidate();
    }

    private void replay() {
        Canvas canvas = new Canvas(currentBitmap);
        // Clearing first makes the result an exact copy of the original, even where its pixels are
        // semi-transparent, which drawing over the old content would blend.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        for (Stroke stroke : strokes) apply(stroke);
        invalidate();
    }

    private void apply(Stroke stroke) {
        Canvas canvas = new Canvas(currentBitmap);
        // Maps the view-space path to bitmap pixels with the matrix of the stroke's time: with
        // drawMatrix scaling by 2 and shifting 100 px right, view point (300, 100) clears bitmap
        // pixel (100, 50).
        canvas.concat(stroke.inverse);
        canvas.drawPath(stroke.path, stroke.paint);
    }

    private void fit(int w, int h) {
        if (w <= 0 || h <= 0) return;
        // Fits the whole image and centres it: a 540 x 540 bitmap in a 1080 x 1920 view gets scale
        // min(2, 3.56) = 2 and is shifted down (1920 - 1080) / 2 = 420 px.
        float scale = Math.min((float) w / currentBitmap.getWidth(), (float) h / currentBitmap.getHeight());
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate((w - currentBitmap.getWidth() * scale) / 2, (h - currentBitmap.getHeight() * scale) / 2);
        drawMatrix.invert(inverseMatrix);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the user's placement once the image was moved or scaled.
        if (!transformed) fit(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
        if (eraseMode && pointerX >= 0) {
            // Brush circle at the erase point, with a small red dot under the finger.
            canvas.drawCircle(pointerX, pointerY - touchOffset, brushRadius, circlePaint);
            canvas.drawCircle(pointerX, pointerY, 8, pointerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Erase mode is checked first, so it wins when both flags are set; with neither, the touch
        // is not consumed.
        if (eraseMode) return erase(event);
        if (moveMode) return move(event);
        return false;
    }

    private boolean erase(MotionEvent event) {
        pointerX = event.getX();
        pointerY = event.getY();
        float x = pointerX, y = pointerY - touchOffset;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke(inverseMatrix, erasePaint);
                stroke.path.moveTo(x, y);
                // A zero-length segment, so a tap without moving still clears one round dot.
                stroke.path.lineTo(x, y);
                strokes.add(stroke);
                // A new stroke makes the undone strokes unreachable for redo.
                undone.clear();
                drawing = true;
                apply(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
                // Ignores a move without its down, such as one from a touch that began before
                // erase mode was on.
                if (drawing) {
                    Stroke last = strokes.get(strokes.size() - 1);
                    last.path.lineTo(x, y);
                    // The whole path so far is drawn again; clearing the same pixels twice changes
                    // nothing, so each draw only adds the new part.
                    apply(last);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                break;
        }
        invalidate();
        return true;
    }

    private boolean move(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Takes over the finger that stays down, so the next one-finger move doesn't jump
                // by the gap between the two fingers.
                int kept = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(kept);
                lastY = event.getY(kept);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float distance = distance(event);
                    // Guards the division; the ratio of spacings is the zoom step, e.g. 200 px to
                    // 250 px scales by 1.25 around the midpoint of the fingers.
                    if (lastDistance > 0 && distance > 0) {
                        float scale = distance / lastDistance;
                        drawMatrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    }
                    lastDistance = distance;
                } else {
                    drawMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                // Any move counts, even with one finger, so later size changes keep the placement.
                transformed = true;
                drawMatrix.invert(inverseMatrix);
                invalidate();
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
