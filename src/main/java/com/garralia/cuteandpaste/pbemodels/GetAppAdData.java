package com.garralia.cuteandpaste.pbemodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The app ad entries the app's server holds for one app name. */
public class GetAppAdData {
    @SerializedName("get_ad_data")
    private List<GetAdDatum> getAdData;

    public List<GetAdDatum> getGetAdData() {
        return getAdData;
    }
}
