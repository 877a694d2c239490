package com.garralia.cuteandpaste.pbemodels;

import com.google.gson.annotations.SerializedName;

/** One app ad entry: the app's name and its ad code. */
public class GetAdDatum {
    @SerializedName("app")
    private String app;
    @SerializedName("ad_code")
    private String adCode;

    public String getApp() {
        return app;
    }

    public String getAdCode() {
        return adCode;
    }
}
