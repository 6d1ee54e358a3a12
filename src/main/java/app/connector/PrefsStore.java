package app.connector;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravex.vtschool.R;

public class PrefsStore {
	private SharedPreferences spPrefs;
	
	public PrefsStore(Context context) {
		// File name joins a fixed prefix with the app identifier resource.
		spPrefs = context.getSharedPreferences("SolraVex" + context.getString(R.string.AppIdentifier), Context.MODE_PRIVATE);
	}
}
