/*
 * Gson fills these fields from the server's JSON keys response_code and ads. A key missing from
 * the JSON leaves its field null.
 */
package com.garralia.cuteandpaste.pbemodels;

import com.google.gson.annotations.SerializedName;

/** The ad-settings answer of the app's server. */
public class AdData {
    @SerializedName("response_code")
    private String responseCode;
    @SerializedName("ads")
    private Ads ads;

    public String getResponseCode() {
        return responseCode;
    }

    public Ads getAds() {
        return ads;
    }
}
