package com.garralia.cuteandpaste.editor.eraser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Transparent view laid over the editing area. EraserView draws its brush and pointer here, in
 * this view's own (unscaled) coordinates, so they keep their size whatever the zoom.
 */
public class PatternOverlayView extends View {
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fingerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pointerShown = false;
    private float fingerX, fingerY, pointerX, pointerY, radius;

    public PatternOverlayView(Context context) {
        super(context);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(3);
        fingerPaint.setColor(Color.WHITE);
        fingerPaint.setStrokeWidth(3);
    }

    /**
     * Shows the brush of the given radius at the pointer, and a line to the finger.
     */
    public void showPointer(float fingerX, float fingerY, float pointerX, float pointerY,
                            float radius, int color) {
        this.fingerX = fingerX;
        this.fingerY = fingerY;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        this.radius = radius;
        brushPaint.setColor(color);
        pointerShown = true;
        invalidate();
    }

    public void hidePointer() {
        pointerShown = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!pointerShown) {
            return;
        }
        canvas.drawLine(fingerX, fingerY, pointerX, pointerY, fingerPaint);
        canvas.drawCircle(fingerX, fingerY, 6, fingerPaint);
        canvas.drawCircle(pointerX, pointerY, radius, brushPaint);
    }
}
