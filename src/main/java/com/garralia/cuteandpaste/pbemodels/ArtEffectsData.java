package com.garralia.cuteandpaste.pbemodels;

import java.util.List;

/** The art service's effect list; responseCode "1" means success. */
public class ArtEffectsData {
    private String responseCode;
    private List<ArtEffect> artEffects;

    public String getResponseCode() {
        return responseCode;
    }

    public List<ArtEffect> getArtEffects() {
        return artEffects;
    }
}
