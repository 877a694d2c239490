package com.garralia.cuteandpaste;

import com.garralia.cuteandpaste.utils.AppUtils;
import com.garralia.stubs.RemoteConfig;
import com.orm.SugarContext;

/** The app's Application class: opens the Sugar database and loads the remote config. */
public class Application extends android.app.Application {
    public static RemoteConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        config = new RemoteConfig(getResources().openRawResource(R.raw.remote_config));
        // The art service lists its effects under its own address.
        AppUtils.artEffectsUrl = config.getString("art_url") + "effects";
    }
}
