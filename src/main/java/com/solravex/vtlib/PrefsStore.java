/*
 * Thin wrapper over one private SharedPreferences file named by a string resource; reads take a
 * default for missing keys.
 */
package com.solravex.vtlib;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private SharedPreferences preferences;

    PrefsStore(Context context) {

        preferences = context.getSharedPreferences(context.getString(ResourceKeys.prefsName), Context.MODE_PRIVATE);
    }


    public void putString(String key, String value) {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(key, value);

        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();

    }

    boolean getBoolean(String key, boolean defValue) {

        return preferences.getBoolean(key, defValue);

    }

    public String getString(String key, String defValue) {

        return preferences.getString(key, defValue);

    }


    void putBoolean(String key, boolean value) {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(key, value);

        editor.commit();

    }
}
