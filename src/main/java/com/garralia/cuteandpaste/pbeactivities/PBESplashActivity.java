/*
 * Shows a splash screen while an interstitial ad loads and, when the device is online, fetches two
 * sets of ad settings from `AppUtils.serverUrl` and stores them locally with SugarRecord. Five
 * seconds after creation, `showAdThenOpenMain()` either shows the loaded ad and waits for it to
 * close, or opens `PBEMActivity` at once. `onPause()` cancels that timer and sets `timeoutHandler`
 * to null. `onResume()` reads that null as "the timer was cancelled" and moves on immediately. The
 * two network callbacks run on their own and only write to storage and `AppConstants`, so
 * navigation never waits for them.
 */
package com.garralia.cuteandpaste.pbeactivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.garralia.cuteandpaste.pbemodels.AdData;
import com.garralia.cuteandpaste.pbemodels.Ads;
import com.garralia.cuteandpaste.pbemodels.GetAdDatum;
import com.garralia.cuteandpaste.pbemodels.GetAppAdData;
import com.garralia.cuteandpaste.utils.AppUtils;

import com.orm.SugarRecord;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import pbedbmodel.AppAdData;
import pbedbmodel.SavedAdData;

public class PBESplashActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    private AppUtils appHelper;
    private Handler timeoutHandler;
    /**
     * One Runnable instance is kept so that `removeCallbacks()` in `onPause()` removes exactly the
     * task that `onCreate()` posted; a fresh lambda there would not match.
     */
    private Runnable hideSplashTask = () -> showAdThenOpenMain();
    /**
     * Both branches open PBEMActivity and finish the splash. When the first condition holds, this
     * happens inside onAdClosed() of the listener passed to setAdListener(), not right away.
     */
    private void showAdThenOpenMain() {
        // An ad still loading, or one that failed to load, counts as not ready, so the user is
        // never held past the timer.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (isFinishing()) return; // the resume path has already opened the main screen
                    // Starts a new load on the same `InterstitialAd` object before the splash
                    // leaves.
                    loadAdRequest();
                    startActivity(new Intent(PBESplashActivity.this, PBEMActivity.class));
                    finish(); // closing splash
                }
            });
        } else {
            // Ad not ready → just finish and go
            startActivity(new Intent(PBESplashActivity.this, PBEMActivity.class));
            finish();
        }
    }

    /**
     * Each call issues a new request built by `AppUtils.buildAdRequest()`; it is used both at
     * creation and after the ad closes.
     */
    private void loadAdRequest() {
        interstitialAd.loadAd(AppUtils.buildAdRequest());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbeactivity_splash);
        appHelper = new AppUtils(this);
        timeoutHandler = new Handler(Looper.getMainLooper());

        // The ad starts loading before the network fetches and the timer, so it has the full five
        // seconds to become ready.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        loadAdRequest();

        // When offline, neither fetch runs, but the timer is still posted, so navigation does not
        // depend on connectivity.
        if (appHelper.isOnline()) {
            fetchAdConfig();
            fetchAppAdData();
        }
        // Auto-show after 5 seconds, but cleared in onPause
        timeoutHandler.postDelayed(hideSplashTask, 5000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(hideSplashTask); // prevent double launch
            // Clearing the field is the signal `onResume()` checks.
            timeoutHandler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate the handler is still set, so nothing happens here and
        // the posted timer decides. A finishing splash was already sent on by the ad-closed callback.
        if (timeoutHandler == null && !isFinishing()) {
            // Returning from background → show ad or open main immediately
            showAdThenOpenMain();
        }
    }
    /**
     * When `serverUrl` is not valid, this replaces it with `fetchServerUrl()` and shows a toast.
     * Because `onCreate()` calls `fetchAppAdData()` right after this, that call checks the
     * refreshed URL.
     */
    public void fetchAdConfig()
    {
        if (AppUtils.isValidUrl(AppUtils.serverUrl)) {
            Call<AdData> call = appHelper.apiService.getAdConfig(AppUtils.serverUrl);
            call.enqueue(new Callback<AdData>() {
                @Override
                public void onFailure(@NonNull Call<AdData> call, @NonNull Throwable t) {
                    t.printStackTrace();
                }

                @Override
                public void onResponse(@NonNull Call<AdData> call, @NonNull Response<AdData> response) {
                    if (response.isSuccessful()) {
                        try {
                            // The response code must equal "1" (case is ignored). A null code
                            // throws inside the try, and the outer catch drops the whole response.
                            if (response.body() != null && response.body().getResponseCode().equalsIgnoreCase("1")) {
                                Ads ad = response.body().getAds();
                                if (ad != null) {
                                    // Every stored `SavedAdData` row is deleted before the new
                                    // values are written. A row whose delete throws is skipped and
                                    // the loop goes on.
                                    List<SavedAdData> savedAdData = SugarRecord.listAll(SavedAdData.class);
                                    if (savedAdData != null && savedAdData.size() > 0) {
                                        for (int i = 0; i < savedAdData.size(); i++) {
                                            try {
                                                savedAdData.get(i).delete();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    try {
                                        // An unparsable recycle value leaves `recycleAdCount` at
                                        // its previous value.
                                        AppConstants.recycleAdCount = Integer.parseInt(ad.getRecycleAd());
                                    } catch (NumberFormatException ignore) {
                                    }

                                    SavedAdData sad;
                                    // If `getSavedAdData()` reports a stored record, row id 1 is
                                    // loaded and updated in place. If that row cannot be found,
                                    // the method returns and nothing is saved.
                                    if (appHelper.getSavedAdData() != null) {
                                        sad = SugarRecord.findById(SavedAdData.class, 1);
                                        if (sad == null) return;
                                        sad.id = "1";
                                        sad.recycle_ad = ad.getRecycleAd();
                                        sad.reward_ad = ad.getRewardAd();
                                        sad.terms_and_condition = ad.getPrivacyAndTerms();
                                        sad.artUrl = ad.getArtUrl();
                                    } else {
                                        sad = new SavedAdData(ad.getId(), ad.getRecycleAd(), ad.getRewardAd(),
                                                ad.getPrivacyAndTerms(), ad.getArtUrl());
                                    }
                                    sad.save();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
        else{
            AppUtils.serverUrl = appHelper.fetchServerUrl();
            appHelper.showToast(getString(R.string.invalid_request));
        }
    }


    /**
     * Posts the app name as a form field and stores the first returned entry as an `AppAdData`
     * row, updating row 1 when one is reported.
     */
    public void fetchAppAdData()
    {
        if (AppUtils.isValidUrl(AppUtils.serverUrl)) {
            // The app name is sent as a form field under AppConstants.APP_NAME_KEY.
            HashMap<String, String> formElements = new HashMap<String, String>();
            formElements.put(AppConstants.APP_NAME_KEY, getString(R.string.app_name));
            Call<GetAppAdData> call = appHelper.apiService.getAppAdData(AppUtils.serverUrl, formElements);
            call.enqueue(new Callback<GetAppAdData>() {
                @Override
                public void onFailure(@NonNull Call<GetAppAdData> call, @NonNull Throwable t) {
                }

                @Override
                public void onResponse(@NonNull Call<GetAppAdData> call, @NonNull Response<GetAppAdData> response) {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            // An empty list makes `get(0)` throw, and a non-numeric ad code makes
                            // `parseInt` throw. Both are caught below and nothing is saved.
                            GetAdDatum ad = response.body().getGetAdData().get(0);
                            if (ad != null) {
                                AppAdData sad;
                                if (appHelper.getSavedAppAdData() != null) {
                                    sad = SugarRecord.findById(AppAdData.class, 1);
                                    if (sad == null) return;
                                    sad.appName = ad.getApp();
                                    sad.code = Integer.parseInt(ad.getAdCode());
                                } else {
                                    sad = new AppAdData(ad.getApp(), Integer.parseInt(ad.getAdCode()));
                                }
                                sad.save();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
