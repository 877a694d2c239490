package com.garralia.cuteandpaste.editor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The editing surface: its first child is the source ImageView, and the views the PhotoEditor adds
 * (stickers, text) sit over it. It takes the aspect ratio of the shown image, so a capture of this
 * view holds the image and its overlays without empty margins.
 */
public class EditorView extends FrameLayout {

    private final ImageView source;

    public EditorView(Context context) {
        this(context, null);
    }

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClipChildren(true);
    }

    public ImageView getSource() {
        return source;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable image = source.getDrawable();
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (image != null && image.getIntrinsicWidth() > 0 && image.getIntrinsicHeight() > 0
                && maxWidth > 0 && maxHeight > 0) {
            float scale = Math.min((float) maxWidth / image.getIntrinsicWidth(),
                    (float) maxHeight / image.getIntrinsicHeight());
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Math.max(1, Math.round(image.getIntrinsicWidth() * scale)), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Math.max(1, Math.round(image.getIntrinsicHeight() * scale)), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
