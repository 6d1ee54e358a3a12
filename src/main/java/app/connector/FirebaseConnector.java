/*
 * Wraps the Firebase connection for one gapn and exposes single-value reads plus an FCM token
 * upload. initializeConnection must run first: it opens the root database and starts the
 * CredentialsListener and then AccessListener chain. That chain fills webUrl, appUrl, appVersion,
 * the static firebaseId, timestamp and gapn, and then calls connectToHost. connectToHost creates
 * or reuses a per-host reference and reports readiness. The read methods go through that reference
 * and so depend on the chain having finished.
 */
package app.connector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.solravex.vtschool.R;
import com.brimero.school.app.AppPreferences;
import com.brimero.school.app.TheApp;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseConnector {
	String webUrl, appUrl, gapn;
	int appVersion;
	/**
	 * Starts empty so that the constructor's append leaves exactly the network country code.
	 */
	private String countryCode = "";
	private Firebase gapnFirebase;
	private static String rootUrl;
	private int versionCode;
	/**
	 * Keyed "host_gapn", so connecting again to the same host and gapn reuses one reference
	 * instead of creating another.
	 */
	HashMap<String, Firebase> firebasesByHost = new HashMap<String, Firebase>();
	static String firebaseId;
	Firebase firebase;
	ConnectionListener connectionListener;
	private StatusListener statusListener;
	/**
	 * Set by AccessListener; a value of 0 makes connectToHost report requireUpdate as true.
	 */
	long timestamp;
	private final PrefsStore prefs;

	public FirebaseConnector(Context context, String appName) {
		// rootUrl is static, so each new connector overwrites the value used by every instance.
		rootUrl = context.getString(R.string.MoversTrackerRootUrl);
		Firebase.setAndroidContext(context);
		prefs = new PrefsStore(context);
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		countryCode += telephonyManager.getNetworkCountryIso();
		try {
			// If the lookup fails, versionCode stays 0, and sendFcmToken then sends 0 as "v".
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	final void connectToHost(String host) {
		gapnFirebase = firebasesByHost.get(host + "_" + gapn);
		if (gapnFirebase == null) {
			gapnFirebase = new Firebase("https://" + host + ".firebaseio.com/" + gapn + "/");
			firebasesByHost.put(host + "_" + gapn, gapnFirebase);
		} else {
			// On a cache hit, the existing reference is reused and Firebase.goOnline() resumes the
			// connection; the listener is notified in both branches.
			Firebase.goOnline();
		}
		// A timestamp of 0 gives requireUpdate true; any other timestamp gives false.
		connectionListener.onConnectionChanged((timestamp == 0));
	}

	public void initializeConnection(String gapn, String appName, ConnectionListener connectionListener) {
		// A fresh root reference is built on every call and replaces the one the credential chain
		// reads from.
		firebase = new Firebase(rootUrl);
		this.connectionListener = connectionListener;
		Firebase gapnRef = firebase.child("gapns/" + gapn);
		gapnRef.addListenerForSingleValueEvent(new CredentialsListener(this, gapn, appName));

	}
	public void getParentData(String parentID, ValueEventListener Listener) {
		Firebase parentsFirebase = new Firebase("https://your-firebase-db.firebaseio.com/AllParents");
		parentsFirebase.child(parentID).addListenerForSingleValueEvent(Listener);
	}
	public void getAlerts(String query,ValueEventListener Listener){
		// Before connectToHost has run, this does nothing and the listener is never called.
		if(gapnFirebase!= null) {
			gapnFirebase.child("/Data/Alerts/").child(query).addListenerForSingleValueEvent(Listener);
		}
	}
	public void fetchVehicleStops(String vehicleId, ValueEventListener Listener){
		// A single read of the vehicle's route: its pickup "p" and drop "d" stop lists.
		gapnFirebase.child("/Data/Routes/").child(vehicleId).addListenerForSingleValueEvent(Listener);
	}
	public void getParentByPhone(String parentPhone, ValueEventListener dataChangeListener) {
		// gapn is re-read from preferences and overwrites the field, which sendFcmToken later uses
		// in its URL and preference key.
		gapn = TheApp.getAppPrefs().getString("pref_gapn", "");
		if(parentPhone == null || parentPhone.isEmpty() || gapn == null || gapn.isEmpty() || gapnFirebase == null)
			return;
		// only the last 10 digits of the phone number are used as key
		parentPhone = parentPhone.length()> 10 ? parentPhone.substring(parentPhone.length() - 10 ) : parentPhone;
		gapnFirebase.child("/Data/Parents/").child(parentPhone).addListenerForSingleValueEvent(dataChangeListener);
	}
	public String getWebUrl(){
		return webUrl;
	}
	public void sendFcmToken(final String fcmToken){
		AppPreferences appPrefs = TheApp.getAppPrefs();
		String userEmail = appPrefs.getString("pref_user_email", "");
		String userName = appPrefs.getString("pref_user_name", "");
		String userMobile = appPrefs.getString("pref_user_mobile", "");
		String language = Locale.getDefault().toString();
		// An empty language or country becomes "-", so the payload never carries an empty string
		// for "l" or "c".
		language = language.isEmpty() ? language + "-": language;
		countryCode = countryCode.isEmpty() ? countryCode + "-": countryCode;
		// Nothing is sent without a stored mobile number, because that number is the key under
		// FCMTokens.
		if(null != userMobile && !userMobile.isEmpty()) {
			JSONObject joGCMTokenPost = new JSONObject();
			JSONObject joGCMToken = new JSONObject();
			try {
				joGCMToken.put("t", Calendar.getInstance().getTimeInMillis());
				joGCMToken.put("o", fcmToken);
				joGCMToken.put("l", language);
				joGCMToken.put("c", countryCode);
				joGCMToken.put("v", versionCode);
				if(!userEmail.isEmpty())
					joGCMToken.put("e", userEmail);
				if(!userName.isEmpty())
					joGCMToken.put("n", userName);
				// The token object is nested under the mobile key, so the PATCH rewrites only that
				// user's child and leaves the other entries alone.
				joGCMTokenPost.put(userMobile,joGCMToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The REST ".json" form of the same gapn path on the host from firebaseId.
			final String postUrl = "https://" + firebaseId + ".firebaseio.com/" + gapn + "/Data/FCMTokens.json";
			Log.v("AcmeConnector", "Submitting FCM_TOKEN to server" + postUrl);
			Log.v("AcmeConnector", "Submitting joGCMTokenPost");
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH ,postUrl,joGCMTokenPost, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// The token is saved under a key that joins gapn and mobile, and only after
					// the server accepts the post.
					TheApp.getAppPrefs().putString("pref_fcm_token" + gapn + userMobile, fcmToken);
					Log.v("AcmeConnector", "Token post successful");
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.v("AcmeConnector", "Token post failed  " + error.toString());
				}
			});
			TheApp.getGapnApi().addToRequestQueue(jsonObjectRequest);
		}
	}

	/**
	 * Forwards each changed child's key and Boolean value to statusListener when one is set; add,
	 * move, remove and cancel events are ignored.
	 */
	ChildEventListener loginStateListener = new ChildEventListener() {

		@Override
		public void onChildAdded(DataSnapshot dataSnapshot, String strPreviousChild) {
		}

		@Override
		public void onCancelled(FirebaseError firebaseError) {

		}

		@Override
		public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
			String strChildRoute = dataSnapshot.getKey();
			Boolean blnLoginState = dataSnapshot.getValue(Boolean.class); 
			Log.v("AcmeConnector", "mFirebaseVehiclesLoginStateListener onChildChanged " + strChildRoute	+ " blnLoginState " + blnLoginState);
			if (statusListener != null) {
				statusListener.onStatusChanged(strChildRoute, blnLoginState);
			}
		}

		@Override
		public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
		}

		@Override
		public void onChildRemoved(DataSnapshot dataSnapshot) {
		}
	};
	
	
}
