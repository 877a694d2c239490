package com.garralia.cuteandpaste.listeners;

import com.garralia.cuteandpaste.editor.EditorMode;

/** Receives the editor mode a tool selection switches to. */
public interface ToolSelectListener {
    void onModeSelected(EditorMode mode);

    void onModeItemChanged(EditorMode editorMode, int id);
}
