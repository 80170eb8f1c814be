/*
 * Stores string and int settings in one private preferences file, shared by every instance. Saves
 * use apply, which updates the in-memory values at once and writes to disk in the background, so a
 * get right after a save sees the new value.
 */
package net.zenretia.communication.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写应用的SharedPreferences。
 */
public class SharedPreferenceHelper {

    private static final String PREFERENCE_NAME = "iot_config";

    private SharedPreferences preferences;

    public SharedPreferenceHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
