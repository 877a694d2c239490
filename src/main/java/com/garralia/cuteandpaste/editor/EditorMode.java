package com.garralia.cuteandpaste.editor;

/** The kind of item last added over the editor's image. */
public enum EditorMode {
    IMAGE,
    TEXT
}
