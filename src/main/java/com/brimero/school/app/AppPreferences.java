/*
 * Keeps one private SharedPreferences file and lets callers read and write string values and
 * subscribe to changes through one object; TheApp creates the shared instance once at startup.
 */
package com.brimero.school.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravex.vtschool.R;

public class AppPreferences {
    SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    // Preferences file named after the app identifier resource
    public AppPreferences(Context context) {
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.AppIdentifier), Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) { return prefs.getString(key, defaultValue);}
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) { prefs.registerOnSharedPreferenceChangeListener(listener); }
    /**
     * Each write gets a fresh editor and commits synchronously, so the value is stored before the
     * call returns; the editor field only holds the most recent editor.
     */
    public void putString(String key, String value) { editor = prefs.edit(); editor.putString(key, value); editor.commit(); }
    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) { prefs.unregisterOnSharedPreferenceChangeListener(listener); }
}
