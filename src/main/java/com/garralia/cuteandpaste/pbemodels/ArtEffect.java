package com.garralia.cuteandpaste.pbemodels;

/** An effect the art service offers: its id (used for unlocking) and the value sent in the upload path. */
public class ArtEffect {
    private String id;
    private String artValue;

    public String getId() {
        return id;
    }

    public String getArtValue() {
        return artValue;
    }
}
