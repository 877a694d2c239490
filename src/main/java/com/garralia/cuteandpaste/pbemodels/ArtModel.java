package com.garralia.cuteandpaste.pbemodels;

/** One form field of an art upload: the field name and its text value. */
public class ArtModel {
    private final String key;
    private final String value;

    public ArtModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
