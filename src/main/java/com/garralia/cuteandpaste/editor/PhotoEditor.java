package com.garralia.cuteandpaste.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralia.cuteandpaste.utils.StickerView;
import com.garralia.cuteandpaste.utils.TextArtView;
import com.garralia.cuteandpaste.utils.TextStyle;

import java.util.ArrayList;

/** Adds views over an EditorView's image and removes them again. Made by PhotoEditorBuilder. */
public class PhotoEditor {

    /** The stickers and texts the editing screen has added and not deleted. */
    public ArrayList<View> addedItems = new ArrayList<>();

    private final Context context;
    private final EditorView parentView;
    private final boolean scalable;
    private EditorCallback editorCallback;

    private PhotoEditor(PhotoEditorBuilder builder) {
        context = builder.context;
        parentView = builder.parentView;
        scalable = builder.scalable;
    }

    public void setEditorCallback(EditorCallback editorCallback) {
        this.editorCallback = editorCallback;
        if (editorCallback != null)
            editorCallback.onEditorReady();
    }

    /** Places the view over the centre of the image. */
    public void addView(View view, EditorMode mode) {
        if (view instanceof StickerView)
            ((StickerView) view).scalable = scalable;
        parentView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        if (editorCallback != null)
            editorCallback.onModeChanged(mode);
    }

    /** Adds the text in white, in the default font. */
    public void addText(String text) {
        TextArtView textArtView = new TextArtView(context, null);
        textArtView.setTextArt(TextStyle.textLayout(""), text, Color.WHITE, Typeface.DEFAULT, 1);
        addView(textArtView, EditorMode.TEXT);
    }

    /** Removes every added view; the image stays. */
    public void clearAll() {
        for (View view : getAddedViews())
            parentView.removeView(view);
        addedItems.clear();
    }

    /** The views over the image, bottom to top. */
    public ArrayList<View> getAddedViews() {
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < parentView.getChildCount(); i++) {
            if (parentView.getChildAt(i) != parentView.getSource())
                views.add(parentView.getChildAt(i));
        }
        return views;
    }

    public static class PhotoEditorBuilder {
        private final Context context;
        private final EditorView parentView;
        private boolean scalable;

        public PhotoEditorBuilder(Context context, EditorView parentView) {
            this.context = context;
            this.parentView = parentView;
        }

        /** Whether added stickers and texts can be resized with two fingers. */
        public PhotoEditorBuilder setScalable(boolean scalable) {
            this.scalable = scalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
