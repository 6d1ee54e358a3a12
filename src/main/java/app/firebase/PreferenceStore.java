/*
 * Wraps one private SharedPreferences file, named "Acme" plus a resource string, for saving and
 * loading string values by key.
 */
package app.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravex.vtlib.ResourceKeys;

public class PreferenceStore {

    private SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        prefs =context.getSharedPreferences("Acme"+context.getString(ResourceKeys.prefsName), Context.MODE_PRIVATE);
    }


    public void savePreference(String key,String value){
        editor=prefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so each save blocks the calling thread until the value is
        // stored.
        editor.commit();
    }

    public String loadPreference(String  key,String def){
        return prefs.getString(key, def);
    }
}
