/*
 * Stand-in for the remote config service the app reads its settings from (a Google service that
 * cannot be had here). Its values come from the settings file shipped with the app,
 * res/raw/remote_config.properties; a key that is not there reads as "", as with the real service.
 */
package com.garralia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RemoteConfig extends Properties {

    public RemoteConfig(InputStream settings) {
        try (InputStream in = settings) {
            load(in);
        } catch (IOException ignored) {
        }
    }

    /** The value stored under key, or "" when there is none. */
    public String getString(String key) {
        return getProperty(key, "");
    }
}
