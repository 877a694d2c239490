/*
 * The constructor builds the layout, fills the colour and font rows and shows the dialog, so
 * showAdd and showEdit return with the dialog already on screen. The listener is attached after
 * that return. This works because Done reads onTextDoneListener, the colour and the font only when
 * it is pressed. Tapping a swatch or a font sample updates both the stored value and the preview
 * in the text box.
 */
package com.garralia.cuteandpaste.editor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garralia.cuteandpaste.R;

/**
 * The dialog in which the user types a text and picks its colour and font. Done hands them to the
 * listener; an empty text adds nothing.
 */
public class TextEditDialog {

    public interface OnTextDoneListener {
        void onDone(String text, int colorCode, Typeface textFont);
    }

    static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};
    static final Typeface[] FONTS = {Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF,
            Typeface.MONOSPACE, Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC)};

    private final EditText editText;
    private int colorCode;
    private Typeface textFont;
    private OnTextDoneListener onTextDoneListener;

    private TextEditDialog(Activity activity, String text, int colorCode, Typeface textFont) {
        View view = activity.getLayoutInflater().inflate(R.layout.pbedialog_text_edit, null);
        editText = view.findViewById(R.id.et_text);
        editText.setText(text);
        // This puts the cursor after the given text. The text must not be null, since its length
        // is read.
        editText.setSelection(text.length());
        // editText is assigned above because setColor and setFont style it. These calls also set
        // the values Done uses if no swatch is tapped.
        setColor(colorCode);
        setFont(textFont);

        LinearLayout colors = view.findViewById(R.id.ll_colors);
        for (int color : COLORS) {
            View swatch = new View(activity);
            swatch.setBackgroundColor(color);
            // Each lambda captures its own loop value, so a swatch always sets the colour it is
            // painted with.
            swatch.setOnClickListener(v -> setColor(color));
            colors.addView(swatch, swatchParams(activity));
        }
        LinearLayout fonts = view.findViewById(R.id.ll_fonts);
        for (Typeface font : FONTS) {
            TextView sample = new TextView(activity);
            sample.setText(R.string.font_sample);
            sample.setTextSize(20);
            sample.setTextColor(Color.BLACK);
            sample.setTypeface(font);
            sample.setOnClickListener(v -> setFont(font));
            fonts.addView(sample, swatchParams(activity));
        }

        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(R.string.text_done, (dialog, which) -> {
                    // Surrounding spaces are trimmed, so a text of only spaces counts as empty.
                    String typed = editText.getText().toString().trim();
                    if (!typed.isEmpty() && onTextDoneListener != null)
                        onTextDoneListener.onDone(typed, this.colorCode, this.textFont);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * A new text starts empty, in white and the default font.
     */
    public static TextEditDialog showAdd(Activity activity) {
        return new TextEditDialog(activity, "", Color.WHITE, Typeface.DEFAULT);
    }

    public static TextEditDialog showEdit(Activity activity, String text, int colorCode, Typeface textFont) {
        return new TextEditDialog(activity, text, colorCode, textFont);
    }

    public void setOnTextDoneListener(OnTextDoneListener onTextDoneListener) {
        this.onTextDoneListener = onTextDoneListener;
    }

    /** The text being typed shows in the chosen colour and font. */
    private void setColor(int colorCode) {
        this.colorCode = colorCode;
        editText.setTextColor(colorCode);
    }

    private void setFont(Typeface textFont) {
        this.textFont = textFont;
        editText.setTypeface(textFont);
    }

    private static LinearLayout.LayoutParams swatchParams(Activity activity) {
        // This is 36 dp in pixels. At density 2 it gives 72 px per side with 12 px margins all
        // round.
        int size = Math.round(36 * activity.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(size / 6, size / 6, size / 6, size / 6);
        return params;
    }
}
