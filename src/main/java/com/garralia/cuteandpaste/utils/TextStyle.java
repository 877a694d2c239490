package com.garralia.cuteandpaste.utils;

import com.garralia.cuteandpaste.R;

/** The layouts stickers and texts are drawn with, looked up by style name ("" is the plain one). */
public class TextStyle {

    public static class StickerLayout {
        public final String name;
        public final int layoutRes;

        StickerLayout(String name, int layoutRes) {
            this.name = name;
            this.layoutRes = layoutRes;
        }
    }

    public static class TextLayout {
        public final String name;
        public final int layoutRes;
        /** Text size in sp at scale 1. */
        public final float textSize;

        TextLayout(String name, int layoutRes, float textSize) {
            this.name = name;
            this.layoutRes = layoutRes;
            this.textSize = textSize;
        }
    }

    public static StickerLayout stickerLayout(String name) {
        return new StickerLayout(name, R.layout.pbeitem_sticker);
    }

    public static TextLayout textLayout(String name) {
        return new TextLayout(name, R.layout.pbeitem_text_art, 32f);
    }
}
