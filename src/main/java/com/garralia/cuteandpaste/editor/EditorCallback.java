package com.garralia.cuteandpaste.editor;

/** Events of the photo editor and of the sticker picker that the editing screen reacts to. */
public interface EditorCallback {
    /** The editor shows an image, or the sticker picker was closed: the toolbars are refreshed. */
    void onEditorReady();

    /** An item of the given kind was added over the image. */
    void onModeChanged(EditorMode editorMode);

    /** A text is to be added over the image. */
    void onTextAdded(String text);
}
