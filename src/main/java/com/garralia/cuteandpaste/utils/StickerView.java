/*
 * Builds a sticker from a layout whose fl_border frame holds the content view as its first child,
 * next to the iv_close icon. Dragging works in raw screen coordinates, since the view itself moves
 * under the finger, and the system touch slop tells a tap from a drag; a second finger switches to
 * scaling, clamped between 0.2 and 5 times. Selection and deletion reach the rest of the editor
 * only through the StickerListener set with setOnClipArtListner.
 */
package com.garralia.cuteandpaste.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garralia.cuteandpaste.R;

/**
 * A sticker over the editor's image. Dragging moves it, two fingers scale it, a tap selects it
 * (border and close icon shown) and the close icon deletes it through the listener.
 */
public class StickerView extends FrameLayout {

    public interface StickerListener {
        void onDelete(View view);

        void onSelect(View view);
    }

    public boolean editMode = false;
    /** Whether two fingers may resize it; set by the PhotoEditor that adds it. */
    public boolean scalable = true;
    protected final FrameSizeHelper frameSizeHelper;
    protected View content;
    private FrameLayout border;
    private ImageView close;
    private StickerListener stickerListener;
    private float lastX, lastY, startSpacing, startScale;
    private boolean moved;
    /**
     * Distance in px a finger must travel before a touch counts as a drag rather than a tap.
     */
    private final int touchSlop;

    public StickerView(Context context, FrameSizeHelper frameSizeHelper) {
        super(context);
        this.frameSizeHelper = frameSizeHelper;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Inflates the sticker layout and shows the bitmap, the first size a third of the frame. */
    public void setImage(TextStyle.StickerLayout layout, Bitmap bitmap, String type, String url) {
        inflate(layout.layoutRes);
        // The layout's content must be an ImageView, or the cast fails.
        ImageView imageView = (ImageView) content;
        imageView.setImageBitmap(bitmap);
        int size = frameSizeHelper != null ? frameSizeHelper.getItemSize()
                : Math.round(120 * getResources().getDisplayMetrics().density);
        // Keeps the bitmap's shape: a 300 x 150 bitmap at size 360 gets 360 x 180; a zero-width
        // bitmap is treated as square, and the height is at least 1.
        float ratio = bitmap.getWidth() > 0 ? (float) bitmap.getHeight() / bitmap.getWidth() : 1f;
        imageView.setLayoutParams(new FrameLayout.LayoutParams(size, Math.max(1, Math.round(size * ratio))));
    }

    protected void inflate(int layoutRes) {
        // Replaces any earlier content; the new sticker starts selected, with its border and close
        // icon shown.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
        border = findViewById(R.id.fl_border);
        close = findViewById(R.id.iv_close);
        content = border.getChildAt(0);
        close.setOnClickListener(v -> onCloseClicked());
        editMode = true;
        showBorder();
    }

    public void setOnClipArtListner(StickerListener stickerListener) {
        this.stickerListener = stickerListener;
    }

    public void showBorder() {
        border.setBackgroundResource(R.drawable.pbesquare_border);
        close.setVisibility(View.VISIBLE);
    }

    public void hideBorder() {
        border.setBackgroundResource(0);
        close.setVisibility(View.INVISIBLE);
    }

    protected void onCloseClicked() {
        if (stickerListener != null)
            stickerListener.onDelete(this);
    }

    /** A tap: selects this view, or (for text) edits it when it is selected already. */
    protected void onTap() {
        editMode = true;
        showBorder();
        if (stickerListener != null)
            stickerListener.onSelect(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, since setX and setY move the view under the finger and would
                // shift local ones.
                lastX = event.getRawX();
                lastY = event.getRawY();
                moved = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startSpacing = spacing(event);
                    startScale = getScaleX();
                    // A two-finger gesture never ends as a tap.
                    moved = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    if (scalable && startSpacing > 0) {
                        // Scales relative to the start of the gesture, then clamps: from scale 1,
                        // a spacing of 100 px growing to 250 px gives 2.5, and to 600 px gives 6,
                        // held at 5.
                        float scale = Math.max(0.2f, Math.min(5f, startScale * spacing(event) / startSpacing));
                        setScaleX(scale);
                        setScaleY(scale);
                    }
                } else {
                    float dx = event.getRawX() - lastX, dy = event.getRawY() - lastY;
                    // Movement within the slop on both axes is ignored until the slop is passed;
                    // after that every move drags.
                    if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        moved = true;
                        setX(getX() + dx);
                        setY(getY() + dy);
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only an unmoved touch selects; performClick lets click listeners and
                // accessibility services see the tap.
                if (!moved) {
                    onTap();
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static float spacing(MotionEvent event) {
        // Distance between the first two pointers, in view coordinates.
        float x = event.getX(0) - event.getX(1), y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
