package com.garralia.cuteandpaste.utils;

import com.garralia.cuteandpaste.pbemodels.AdData;
import com.garralia.cuteandpaste.pbemodels.ArtEffectsData;
import com.garralia.cuteandpaste.pbemodels.GetAppAdData;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The app's server: its ad settings and app ad entries, and the art service's effect list. */
public interface ApiService {
    @GET
    Call<AdData> getAdConfig(@Url String url);

    @FormUrlEncoded
    @POST
    Call<GetAppAdData> getAppAdData(@Url String url, @FieldMap HashMap<String, String> fields);

    @GET
    Call<ArtEffectsData> getArtEffects(@Url String url);
}
