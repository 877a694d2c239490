package com.garralia.cuteandpaste.pbemodels;

import com.google.gson.annotations.SerializedName;

/** The ad settings: how often ads recycle, the reward ad switch, the terms link and the art service. */
public class Ads {
    @SerializedName("id")
    private String id;
    @SerializedName("recycle_ad")
    private String recycleAd;
    @SerializedName("reward_ad")
    private String rewardAd;
    @SerializedName("privacy_and_terms")
    private String privacyAndTerms;
    @SerializedName("art_url")
    private String artUrl;

    public String getId() {
        return id;
    }

    public String getRecycleAd() {
        return recycleAd;
    }

    public String getRewardAd() {
        return rewardAd;
    }

    public String getPrivacyAndTerms() {
        return privacyAndTerms;
    }

    public String getArtUrl() {
        return artUrl;
    }
}
