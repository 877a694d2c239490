package com.garralia.cuteandpaste.pbemodels;

/**
 * One toolbar button: its label, a spare text (the screens pass "") and its icon.
 */
public class ButtonModel {
    private String name;
    private String text;
    private int icon;

    public ButtonModel(String name, String text, int icon) {
        this.name = name;
        this.text = text;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
