package com.garralia.cuteandpaste.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A text over the editor's image, moved, scaled and selected like a sticker. A tap on the selected
 * text asks to edit it (onEdit); the close icon removes it and tells the listener (onDelete).
 */
public class TextArtView extends StickerView {

    public interface TextArtListener {
        void onDelete(View view);

        void onEdit(View view, String text, int colorCode, Typeface textFont);
    }

    private TextArtListener textArtListener;
    private TextStyle.TextLayout layout;
    private String text;
    private int colorCode;
    private Typeface textFont;

    public TextArtView(Context context, FrameSizeHelper frameSizeHelper) {
        super(context, frameSizeHelper);
    }

    /** Inflates the text layout and shows the text; scale multiplies the layout's text size. */
    public void setTextArt(TextStyle.TextLayout layout, String text, int colorCode, Typeface textFont, int scale) {
        this.layout = layout;
        inflate(layout.layoutRes);
        updateTextArt(text, colorCode, textFont, scale);
    }

    public void updateTextArt(String text, int colorCode, Typeface textFont, int scale) {
        this.text = text;
        this.colorCode = colorCode;
        this.textFont = textFont;
        TextView textView = (TextView) content;
        textView.setText(text);
        textView.setTextColor(colorCode);
        textView.setTypeface(textFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, layout.textSize * scale);
    }

    public void setOnTextArtListener(TextArtListener textArtListener) {
        this.textArtListener = textArtListener;
    }

    @Override
    protected void onCloseClicked() {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        if (textArtListener != null)
            textArtListener.onDelete(this);
    }

    @Override
    protected void onTap() {
        if (editMode) {
            if (textArtListener != null)
                textArtListener.onEdit(this, text, colorCode, textFont);
        } else {
            super.onTap();
        }
    }
}
