/*
 * Backs SettingsStore with the shared preferences named Config.BUNDLE_ID, the same file the tests
 * write to directly.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.nathnetwork.orplayer.util.Config;

import settings.Settings;
import settings.SettingsStore;

/**
 * The app's settings, kept in the Config.BUNDLE_ID shared preferences.
 */
public class LocalStore implements SettingsStore {

    private final SharedPreferences prefs;

    public LocalStore(Context context) {
        prefs = context.getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE);
        // Registers itself, so Settings.get() returns null until a LocalStore has been
        // constructed; SearchTask's reads depend on this.
        Settings.set(this);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        // apply saves to disk in the background, while reads see the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
