/*
 * First step of connection setup. It reads the gapns record for one gapn, copies its host id, web
 * URL and optional app URL and version onto the connector, and saves the client code in app
 * preferences. It then starts the access-timestamp read that AccessListener handles. A missing
 * record reports a connection failure instead.
 */
package app.connector;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.brimero.school.app.TheApp;

import java.util.Map;

class CredentialsListener implements ValueEventListener {
	final String gapn, appName;
	final FirebaseConnector connector;

	CredentialsListener(FirebaseConnector connector, String gapn, String appName) {
		this.connector = connector;
		this.gapn = gapn;
		this.appName = appName;
	}

	@Override
	public void onCancelled(FirebaseError firebaseError) {
	}

	@Override
	public void onDataChange(DataSnapshot dataSnapshot) {
		Log.v("AcmeConnector", "joConnectionCredential " + dataSnapshot);
		Map<String, Object> stringMap = (Map<String, Object>) dataSnapshot.getValue();
		String clientCode;
		if (stringMap != null) {
			Log.v("initializeConnection", stringMap.toString());
			// firebaseId is static, so every connector shares this value; connectToHost and
			// sendFcmToken both build URLs from it.
			FirebaseConnector.firebaseId = (String) stringMap.get("fbid");
			clientCode = (String) stringMap.get("cc");
			connector.webUrl = (String) stringMap.get("web");
			if (stringMap.containsKey("appurl")) {
				connector.appUrl = (String) stringMap.get("appurl");
			}
			if (stringMap.containsKey("appversion")) {
				// Firebase may deliver a stored number as Long or Double, so the value is narrowed
				// through Number rather than cast to one type.
				connector.appVersion = ((Number) stringMap.get("appversion")).intValue();
			}
			TheApp.getAppPrefs().putString("pref_client_code", clientCode);
			Firebase accessRef = connector.firebase.child("access/" + gapn + "/app/" + appName);
			// AccessListener takes gapn back from this listener, so both reads use the same gapn.
			accessRef.addListenerForSingleValueEvent(new AccessListener(this));
		} else {
			connector.connectionListener.onConnectionFailed();
		}
	}
}
