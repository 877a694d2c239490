/*
 * Moves and zooms the view it is set on by rewriting its translation and scale. One finger drags
 * the view. Once a second finger lands, moves only rescale it from the fingers' spread, until the
 * next first-finger touch starts a new gesture.
 */
package com.garralia.cuteandpaste.editor.eraser;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Set on a view, a two-finger pinch scales it and a one-finger drag moves it.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    /**
     * The pinch result is clamped to this range, so the view shows at between half and eight times
     * its size.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 8f;
    private float lastX, lastY;
    private float startDistance, startScale;
    private boolean pinching = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The masked action is used so that ACTION_POINTER_DOWN is recognised whichever pointer
        // index it carries.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinching = false;
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The event comes in the view's own coordinates, which shrink as it grows:
                // times its scale, the distance is the one on screen.
                startDistance = distance(event) * view.getScaleX();
                startScale = view.getScaleX();
                // A zero start distance would divide by zero in ACTION_MOVE, so two fingers on the
                // same spot do not start a pinch.
                pinching = startDistance > 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() > 1) {
                    // This is the ratio of the fingers' on-screen spread now to their spread at
                    // the start. For example, starting 100 view pixels apart at scale 2 gives 200
                    // on screen. If they later read 150 at scale 2, that is 300 on screen, and the
                    // new scale is 2 * 300 / 200 = 3.
                    float scale = startScale * distance(event) * view.getScaleX() / startDistance;
                    scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else if (!pinching) {
                    // Raw screen coordinates are used because the view's own coordinates shift as
                    // it is moved.
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
