/*
 * Holds its own mutable copy of the image and sizes itself to it, leaving zoom to the scale passed
 * to updateScale. Each edit first pushes a snapshot bitmap onto the undo stack. Undo and redo move
 * the current bitmap onto one stack and take the top of the other, and a new edit recycles and
 * clears the redo stack. The pattern overlay is told where to draw the pointer circle.
 */
package com.garralia.cuteandpaste.editor.eraser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.garralia.cuteandpaste.pbeactivities.PBEEraserActivity;

import java.util.ArrayList;

/**
 * Shows the image being cleaned, one bitmap pixel to one view pixel, and edits it by touch.
 * Mode 2 (auto) clears, where the finger is lifted, the connected pixels whose colour lies within
 * the threshold of the touched one. Mode 4 (restore) paints the original pixels back through
 * PBEEraserActivity.patternShader. Mode 0 leaves the image alone. Both tools act at the pointer,
 * which lies the offset above the finger (below it for a negative offset). Radius and offset are
 * in dp on screen; updateScale turns them into image pixels at the current zoom.
 */
public class EraserView extends View {
    public static final int MODE_NONE = 0;
    public static final int MODE_AUTO = 2;
    public static final int MODE_RESTORE = 4;

    public float defaultScale = 1f;
    private Bitmap editBitmap;
    /**
     * Snapshots taken before each edit, oldest first. These bitmaps are owned here and recycled
     * when a stack is cleared.
     */
    private final ArrayList<Bitmap> undoStack = new ArrayList<>();
    private final ArrayList<Bitmap> redoStack = new ArrayList<>();
    private final Paint restorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternOverlayView shaderView;
    private UndoRedoListener undoRedoListener;
    private ActionListener actionListener;
    private boolean touchEnabled = true;
    private int mode = MODE_NONE;
    private int radius = 12;
    private int offset = 0;
    private int threshold = 30;
    /**
     * The zoom applied to this view on screen; dp values are divided by it to get image pixels.
     */
    private float scale = 1f;
    private float lastX, lastY;
    // Where the last auto erase was made, so a new threshold can redo it; -1 when there is none.
    private int lastAutoX = -1, lastAutoY = -1;

    public interface UndoRedoListener {
        void onUndoStateChanged(boolean canUndo, int steps);

        void onRedoStateChanged(boolean canRedo, int steps);
    }

    /**
     * onActionChanged(0) when a touch starts and (1) when it ends; onActionFinished(mode) once
     * the image has been changed.
     */
    public interface ActionListener {
        void onActionFinished(int type);

        void onActionChanged(int type);
    }

    public EraserView(Context context) {
        super(context);
        restorePaint.setStyle(Paint.Style.STROKE);
        restorePaint.setStrokeCap(Paint.Cap.ROUND);
        restorePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // The copy is mutable ARGB_8888 because setPixels and Canvas drawing need a mutable
        // bitmap; the caller's bitmap is not edited.
        editBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        clearSteps(undoStack);
        clearSteps(redoStack);
        lastAutoX = -1;
        // requestLayout is needed because the measured size is the bitmap's size.
        requestLayout();
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (shaderView != null) {
            shaderView.hidePointer();
        }
    }

    public void setShaderView(PatternOverlayView view) {
        shaderView = view;
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void updateScale(float scale) {
        // Zero or negative scales are ignored, which keeps the divisions in onTouchEvent finite.
        if (scale > 0) {
            this.scale = scale;
        }
    }

    /**
     * Redoes the last auto erase, if it is the latest step, with the current threshold.
     */
    public void applyThreshold() {
        // This acts only when the top undo snapshot is the state just before the last auto erase.
        // An undo, a redo, a restore stroke or a new image resets lastAutoX. A non-empty redo
        // stack means the current image is not the latest step.
        if (lastAutoX < 0 || undoStack.isEmpty() || !redoStack.isEmpty()) {
            return;
        }
        Bitmap before = undoStack.get(undoStack.size() - 1);
        int[] pixels = new int[before.getWidth() * before.getHeight()];
        before.getPixels(pixels, 0, before.getWidth(), 0, 0, before.getWidth(), before.getHeight());
        // The pre-erase pixels are copied into the current bitmap rather than replacing it. The
        // undo stack stays as it was, so one undo still returns to the image before the erase.
        editBitmap.setPixels(pixels, 0, before.getWidth(), 0, 0, before.getWidth(), before.getHeight());
        // If nothing matches at the new threshold, the image stays at its pre-erase state.
        floodErase(lastAutoX, lastAutoY);
        invalidate();
    }

    /**
     * A copy of the image as it is now.
     */
    public Bitmap getFinalBitmap() {
        return editBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Ends touch editing before the image is saved.
     */
    public void finishEditing() {
        touchEnabled = false;
        if (shaderView != null) {
            shaderView.hidePointer();
        }
    }

    public void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        // The current bitmap is kept, not recycled, so redo can bring it back.
        redoStack.add(editBitmap);
        editBitmap = undoStack.remove(undoStack.size() - 1);
        lastAutoX = -1;
        invalidate();
        notifyUndoRedo();
    }

    public void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        undoStack.add(editBitmap);
        editBitmap = redoStack.remove(redoStack.size() - 1);
        lastAutoX = -1;
        invalidate();
        notifyUndoRedo();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (editBitmap == null) {
            setMeasuredDimension(0, 0);
        } else {
            setMeasuredDimension(editBitmap.getWidth(), editBitmap.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (editBitmap != null) {
            canvas.drawBitmap(editBitmap, 0, 0, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when editing is off or no tool is chosen leaves the gesture to the
        // parent and other views.
        if (!touchEnabled || editBitmap == null
                || (mode != MODE_AUTO && mode != MODE_RESTORE)) {
            return false;
        }
        float density = getResources().getDisplayMetrics().density;
        float x = event.getX();
        // The offset is in dp. For example, offset 40 at density 2 and scale 0.5 puts the pointer
        // 160 image pixels above the finger.
        float y = event.getY() - offset * density / scale;
        // This is the radius in image pixels, at least 1. For example, radius 12 at density 2 and
        // zoom 4 gives 6.
        float brush = Math.max(1f, radius * density / scale);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (actionListener != null) {
                    actionListener.onActionChanged(0);
                }
                if (mode == MODE_RESTORE) {
                    // The snapshot is pushed at the start of a stroke, so the whole stroke undoes
                    // in one step.
                    pushStep(editBitmap.copy(Bitmap.Config.ARGB_8888, true));
                    restorePaint.setShader(PBEEraserActivity.patternShader);
                    // A round stroke twice the radius wide makes each point a disc of the brush
                    // radius.
                    restorePaint.setStrokeWidth(2 * brush);
                    new Canvas(editBitmap).drawPoint(x, y, restorePaint);
                    lastAutoX = -1;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_RESTORE) {
                    // Each move joins the previous pointer position to the new one, so fast
                    // strokes leave no gaps.
                    new Canvas(editBitmap).drawLine(lastX, lastY, x, y, restorePaint);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancel also triggers the auto erase, at the last reported position.
            case MotionEvent.ACTION_CANCEL:
                if (mode == MODE_AUTO) {
                    // The copy is taken before the fill and kept only if something was cleared.
                    // Otherwise it is recycled and no undo step is added.
                    Bitmap before = editBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if (floodErase((int) x, (int) y)) {
                        pushStep(before);
                        lastAutoX = (int) x;
                        lastAutoY = (int) y;
                        invalidate();
                    } else {
                        before.recycle();
                    }
                }
                if (shaderView != null) {
                    shaderView.hidePointer();
                }
                if (actionListener != null) {
                    actionListener.onActionChanged(1);
                    // onActionFinished is sent on every lift or cancel in either mode, whether or
                    // not any pixel changed.
                    actionListener.onActionFinished(mode);
                }
                // Up returns here, so lastX, lastY and the pointer are not updated on release.
                return true;
        }
        lastX = x;
        lastY = y;
        // brush * scale turns the radius back into screen pixels for the overlay. That is radius
        // times density, unless the floor of 1 applied.
        showPointer(event, brush * scale);
        return true;
    }

    private void showPointer(MotionEvent event, float screenRadius) {
        if (shaderView == null) {
            return;
        }
        int[] location = new int[2];
        shaderView.getLocationOnScreen(location);
        // Raw screen coordinates minus the overlay's screen position give coordinates local to the
        // overlay, independent of this view's zoom.
        float fingerX = event.getRawX() - location[0];
        float fingerY = event.getRawY() - location[1];
        // On screen the offset is offset * density pixels, matching the offset * density / scale
        // image pixels used in onTouchEvent.
        float pointerY = fingerY - offset * getResources().getDisplayMetrics().density;
        shaderView.showPointer(fingerX, fingerY, fingerX, pointerY, screenRadius,
                mode == MODE_AUTO ? Color.RED : Color.GREEN);
    }

    /**
     * Clears the pixels connected to (x, y) whose red, green and blue each lie within the
     * threshold of that pixel's. Returns false when nothing was cleared.
     */
    private boolean floodErase(int x, int y) {
        int width = editBitmap.getWidth();
        int height = editBitmap.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return false;
        }
        int[] pixels = new int[width * height];
        editBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int target = pixels[y * width + x];
        // A touch on an already transparent pixel clears nothing and returns false, so no undo
        // step is made.
        if (Color.alpha(target) == 0) {
            return false;
        }
        // A cleared pixel no longer matches, so each pixel is put on the stack at most once.
        int[] stack = new int[width * height];
        int top = 0;
        pixels[y * width + x] = Color.TRANSPARENT;
        stack[top++] = y * width + x;
        while (top > 0) {
            int i = stack[--top];
            int px = i % width;
            int py = i / width;
            // Only the four direct neighbours are checked. The px and py tests keep i - 1 and i +
            // 1 from wrapping onto the next row.
            if (px > 0) top = clearIfClose(pixels, stack, top, i - 1, target);
            if (px < width - 1) top = clearIfClose(pixels, stack, top, i + 1, target);
            if (py > 0) top = clearIfClose(pixels, stack, top, i - width, target);
            if (py < height - 1) top = clearIfClose(pixels, stack, top, i + width, target);
        }
        editBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    private int clearIfClose(int[] pixels, int[] stack, int top, int i, int target) {
        int color = pixels[i];
        // Each pixel is compared with the touched colour, not with its neighbour's, so the fill
        // cannot drift. With threshold 30 and target (200, 100, 50), the pixel (225, 80, 60) is
        // cleared and (235, 100, 50) is not. Alpha counts only in that transparent pixels stop the
        // fill.
        if (Color.alpha(color) != 0
                && Math.abs(Color.red(color) - Color.red(target)) <= threshold
                && Math.abs(Color.green(color) - Color.green(target)) <= threshold
                && Math.abs(Color.blue(color) - Color.blue(target)) <= threshold) {
            pixels[i] = Color.TRANSPARENT;
            stack[top++] = i;
        }
        return top;
    }

    private void pushStep(Bitmap before) {
        undoStack.add(before);
        // A new edit starts a new branch, so the redo snapshots are recycled.
        clearSteps(redoStack);
        notifyUndoRedo();
    }

    private void clearSteps(ArrayList<Bitmap> steps) {
        for (Bitmap bitmap : steps) {
            bitmap.recycle();
        }
        steps.clear();
    }

    private void notifyUndoRedo() {
        if (undoRedoListener != null) {
            undoRedoListener.onUndoStateChanged(!undoStack.isEmpty(), undoStack.size());
            undoRedoListener.onRedoStateChanged(!redoStack.isEmpty(), redoStack.size());
        }
    }
}
