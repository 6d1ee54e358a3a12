/*
 * Connects to a per-gapn Firebase database and serves reads, watches and writes against it.
 * initializeConnection starts a chain through CredentialListener and AccessListener that sets the
 * static firebaseId and accessVersion and then calls connect(). connect() builds or reuses the
 * static rootFirebase, and most other methods do nothing until that root exists. Configuration
 * read from DCnf is saved in PreferenceStore under keys built from the gapn and the child id, and
 * getAlertSchedule reads it back. Arrival reports come from a server request, are cached in app
 * preferences with a day of year, and are grouped by weekday before they reach the RouteListener.
 */
package app.firebase;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.solravex.vtlib.AppContainer;
import com.solravex.vtlib.ResourceKeys;
import com.solravex.vtlib.RouteListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseConnector {

    /**
     * The firebase id.
     */
    /*package*/ static String firebaseId;

    private static final String TAG = "AcmeConnector";
    /**
     * This is static, so every connector shares whichever root connect() chose last, and all
     * watches and writes go to the gapn that connected most recently.
     */
    private static Firebase rootFirebase;
    private final String gapnsUrl ;
    private final PreferenceStore preferences ;
    private LoginStateListener loginStateCallback;
    /**
     * This is static and is reassigned by every constructor call, so the last connector built
     * decides the server address for all report requests.
     */
    private static String serverUrl ;
    /**
     * The pending callback.
     *
     */
    private ServiceListener pendingCallback;
    /**
     * The GAPN.
     */
    String gapn;

    Firebase configFirebase;
    /**
     * Keyed by firebaseId + "_" + gapn, so connecting again to the same database and gapn reuses
     * the same Firebase reference. The cache belongs to each instance, while rootFirebase is
     * shared.
     */
    private HashMap<String, Firebase> rootCache = new HashMap<>();
    /**
     * The whole number read from access/<gapn>/app/<appKey>. connect() reports requireUpdate as
     * true only when it is zero.
     */
    long accessVersion;

    /**
     * The connection listener.
     */
    ConnectionListener connectionListener;

    /**
     * Instantiates a new firebase connector.
     *  @param context The context.
     *
     */
    public FirebaseConnector(Context context){
        Firebase.setAndroidContext(context);
        preferences = new PreferenceStore(context) ;
        // This is an empty string when no gapn is saved. The access step later replaces it with
        // the gapn passed to initializeConnection.
        gapn = AppContainer.getPrefs().getString("pref_gapn","");
        gapnsUrl =  context.getString(ResourceKeys.gapnsUrl);
        serverUrl = context.getString(ResourceKeys.serverUrl);
    }
    /**
     * The Data listener.
     *
     */
    private ChildEventListener dataListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Log.v("mUpdateEventListener","onChildAdded dataSnapshot "+dataSnapshot+",s "+s);
            String key = dataSnapshot.getKey();
            onDataUpdated(key,dataSnapshot.getValue());
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            String key = dataSnapshot.getKey();
            onDataUpdated(key,dataSnapshot.getValue());
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    private void onDataUpdated(String key, Object value) {

    }

    /**
     * The Login state listener.
     *
     */
    private ChildEventListener loginStateListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            String vId = dataSnapshot.getKey();
            Boolean blnLoginState = dataSnapshot.getValue(Boolean.class);
            Log.v(TAG, "mFirebaseVehiclesLoginStateListener onChildChanged " + vId + " blnLoginState " + blnLoginState);
            if (loginStateCallback != null) {
                loginStateCallback.onLoginState(vId, blnLoginState);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Removing the callback before adding it keeps one registration per callback at DLoc/vId.
     * Repeated calls with the same listener therefore do not deliver each event twice.
     */
    public void watchLocation(String vId, ValueEventListener callback) {
        // locations
        if (rootFirebase != null) {
            rootFirebase.child("DLoc").child(vId).removeEventListener(callback);
            rootFirebase.child("DLoc").child(vId).addValueEventListener(callback);
        }
    }

    /**
     * This only removes. A null callback, a null vId or no root yet makes it a no-op.
     */
    public void unwatchLocation(String vId, ValueEventListener callback) {
        // locations
        if (callback != null) {
            if (vId != null && rootFirebase != null) {
                rootFirebase.child("DLoc").child(vId).removeEventListener(callback);
            }
        }
    }

    /**
     * Works like watchLocation but on the DAex branch, with the same remove-then-add step to avoid
     * a double registration.
     */
    public void watchAex(String vId, ValueEventListener callback){
        if (rootFirebase != null) {
            rootFirebase.child("DAex").child(vId).removeEventListener(callback);
            rootFirebase.child("DAex").child(vId).addValueEventListener(callback);
        }
    }

    public void unwatchAex(String vId, ValueEventListener callback){
        if (callback != null) {
            if (vId != null && rootFirebase != null) {
                rootFirebase.child("DAex").child(vId).removeEventListener(callback);
            }
        }
    }

    /**
     * The shared child listener is detached only while a callback is set. Clearing the field also
     * stops a pending one-shot read in listenLoginStates from forwarding anything, since that read
     * checks the field before each call.
     */
    public void stopLoginListening() {
        if (loginStateCallback != null) {
            rootFirebase.child("DLin").removeEventListener(loginStateListener);
            loginStateCallback = null;
        }
    }

    public void listenLoginStates(LoginStateListener callback) {
        if (rootFirebase != null) {
            loginStateCallback = callback;
            // loging state
            rootFirebase.child("DLin").addChildEventListener(loginStateListener);

            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each key of the node map is an id, and each value is its login flag. A
                    // missing DLin node gives null, and nothing is forwarded.
                    HashMap<String,Boolean> vdataList = dataSnapshot.getValue(HashMap.class);
                    if(vdataList != null){
                        Set<String> vIds = vdataList.keySet();
                        for(String vId : vIds){
                            Boolean blnLoginState = vdataList.get(vId);
                            if (loginStateCallback != null) {
                                loginStateCallback.onLoginState(vId, blnLoginState);
                            }
                        }
                    }
                    rootFirebase.child("DLin").removeEventListener(this);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            };

            rootFirebase.child("DLin").addListenerForSingleValueEvent(listener);

        }
    }

    /**
     * Nothing is called back when there is no root or when the read is cancelled. An empty
     * Data/Vehicles node passes null to the callback.
     */
    public void fetchVehicles(final VehiclesCallback callback) {
        if (rootFirebase != null) {
            // load vehicles
            rootFirebase.child("Data/Vehicles").addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.v(TAG,dataSnapshot.toString());
                    callback.onVehicles((HashMap<String,Object>)dataSnapshot.getValue());
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }
    }

    public void fetchAdminPreference(ValueEventListener callback){
        rootFirebase.child("Data/Admin/Preference/").addListenerForSingleValueEvent(callback);
    }

    public void fetchLocations(final LocationCallback callback) {
        String url = "https://" + firebaseId + ".firebaseio.com/" + gapn + "/DLoc.json";

        AppContainer.getCacheStore().addToRequestQueue(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject joLocations) {
                callback.onLocations(joLocations);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // The message is always empty, so callers can only tell that the request failed,
                // not why.
                callback.onError("");

            }
        }));
    }


    public String getAlertSchedule(String vId){
        // Reads the value that fetchConfiguration saved from the 'asc' entry under
        // "pref_alert_schedule" + gapn + vId. An empty string means nothing has been saved for
        // that pair.
        return preferences.loadPreference("pref_alert_schedule"+gapn+vId,"") ;
    }

    public void fetchConfiguration(){
        if(rootFirebase == null){
            return ;
        }
        // Each child of DCnf is an id with its own config map. Only the 'asc' and 'rut' entries
        // are stored, each under a prefix + gapn + id key.
        rootFirebase.child("DCnf").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String,Map<String,Object>> cnfs = (Map<String,Map<String,Object>>)dataSnapshot.getValue();
                if(cnfs == null) {
                    return;
                }
                Set<Map.Entry<String, Map<String, Object>>> cnfEntries = cnfs.entrySet();
                for (Map.Entry<String, Map<String, Object>> entry : cnfEntries) {
                    String chId = entry.getKey();
                    Map<String, Object> objCnf = entry.getValue();
                    // Wrapping the map in a JSONObject lets has() and getJSONObject() check types.
                    // An 'asc' or 'rut' value that is not an object throws and is skipped by its
                    // catch, and the other entries are still processed.
                    JSONObject joCnf = new JSONObject(objCnf);
                    if(joCnf.has("asc")){
                        JSONObject joAsc = null;
                        try {
                            joAsc = joCnf.getJSONObject("asc");
                            preferences.savePreference("pref_alert_schedule" + gapn + chId, joAsc.toString());
                            Log.v(TAG,"joAsc "+joAsc.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if(joCnf.has("rut")){
                        JSONObject joRut = null;
                        try {
                            joRut = joCnf.getJSONObject("rut");
                            if (joRut.has("droute")) {
                                try {
                                    // The timestamps are saved as decimal strings of the long. A
                                    // non-numeric 'droute' is skipped on its own and does not
                                    // prevent 'proute' from being saved.
                                    long timeStamp = joRut.getLong("droute");
                                    preferences.savePreference("pref_droute_timestamp" + gapn + chId, "" + timeStamp);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (joRut.has("proute")) {
                                try {
                                    long timeStamp = joRut.getLong("proute");
                                    preferences.savePreference("pref_proute_timestamp" + gapn + chId, "" + timeStamp);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void fetchRoutes(final String vId, final int direction, final RoutesCallback callback) {
        if (vId == null) {
            return;
        }
        if (rootFirebase
                != null) {
            String routeDirection;
            // Direction 0 reads the 'p' branch. Every other value, including negative numbers,
            // reads 'd'.
            if (direction == 0) {
                routeDirection = "p";
            } else {
                routeDirection = "d";
            }

            rootFirebase.child("Data/Routes/").child(vId).child(routeDirection).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node gives null and reports an error. The cast expects the node to
                    // come back as a list.
                    ArrayList<Object> routeData = (ArrayList<Object>) dataSnapshot.getValue();
                    if (routeData == null) {
                        callback.onError("No routes avaiable");
                        return;
                    }
                    callback.onRoutesLoaded(vId,direction,routeData);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }
    }
    public void checkScheduleActive(String vId, int direction, final ScheduleCallback callback) {
        rootFirebase.child("DCnf").child(vId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String,Object> cnf = (Map<String,Object>)dataSnapshot.getValue();
                // Without a config, direction 0 covers 0:00 for 720 minutes, and any other
                // direction covers 12:00 for 720 minutes. That is the morning half or the
                // afternoon half of the day.
                int leadtime = 0;
                int scheduleStartTime = 0;
                // duration of the schedule in minutes
                int scheduleDuration = 720;
                if(direction != 0){
                    scheduleStartTime = 12;
                }

                if(cnf != null){
                    Map<String,Object> aSchedule = (Map) cnf.get("asc");
                    if(aSchedule != null){
                        try {
                            // Direction 0 uses the 'proute' schedule and others use 'droute'. When
                            // the chosen one is missing, the empty JSONObject leaves every default
                            // in place.
                            Map<String,Object> rSchedule = (direction == 0)?
                                    (Map) aSchedule.get("proute")
                                    :(Map)aSchedule.get("droute");
                            JSONObject joSchedule = rSchedule == null ? new JSONObject() : new JSONObject(rSchedule);
                            // 'm' is added as lead minutes, 'h' replaces the start hour, and 'd'
                            // replaces the duration in minutes.
                            if(joSchedule.has("m")){
                                leadtime = joSchedule.getInt("m");
                            }
                            if(joSchedule.has("h")){
                                scheduleStartTime = joSchedule.getInt("h");
                            }

                            if (joSchedule.has("d")) {
                                scheduleDuration  = joSchedule.getInt("d");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                Calendar calender = Calendar.getInstance();
                int hour = calender.get(Calendar.HOUR_OF_DAY);
                int minute = calender.get(Calendar.MINUTE);
                // Minutes since local midnight, so 14:30 gives 870.
                long currentTime = hour * 60 + minute;

                long scheduleTime = scheduleStartTime*60 + leadtime ;
                // With h=13, m=30 and d=120, scheduleTime is 810 and the result is true only for
                // 811 to 929. Both ends are excluded, and a window that runs past 1440 does not
                // continue into the next morning.
                if(currentTime > scheduleTime && currentTime < scheduleTime+scheduleDuration){
                    callback.onResult(true);
                }else{
                    callback.onResult(false);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A cancelled read counts as outside the schedule, so the callback is always
                // answered.
                callback.onResult(false);
            }
        });
    }
    public void setCallback(ServiceListener callback) {
        pendingCallback = callback;
    }

    public boolean reportUserLocation(String uId, String vId, double lat, double lng) {
        // Returns false without writing when uId is null or no root exists. True only means the
        // write was issued, because setValue completes asynchronously.
        if (uId != null) {
            if (rootFirebase != null) {
                Map<String, Object> locationMap = new HashMap<>();
                locationMap.put("a", lat);
                locationMap.put("o", lng);
                locationMap.put("t", Calendar.getInstance().getTimeInMillis());
                // push() creates a new child with a unique key on every call, so reports build up
                // under Data/ULoc/uId/vId and none are overwritten. 'a' holds the latitude, 'o'
                // the longitude and 't' the device clock in milliseconds.
                rootFirebase.child("Data/ULoc/").child(uId).child(vId).push().setValue(locationMap);
                return true;
            }
        }
        return false;
    }


    /**
     * Looks up the connection credentials of the given GAPN and connects to its firebase.
     *
     * @param gapn   The GAPN.
     * @param appKey Application key
     */
    public void initializeConnection(final String gapn, final String appKey, ConnectionListener connectionListener) {
        // The chain runs as: gapns/gapn gives "fbid", then access/gapn/app/appKey must hold a
        // whole number, then connect(). The listener is stored first because each stage reports
        // its result to it.
        configFirebase = new Firebase(gapnsUrl);
        this.connectionListener = connectionListener;
        configFirebase.child("gapns/" + gapn).addListenerForSingleValueEvent(new CredentialListener(this, gapn, appKey));
    }


    /*package*/ final void connect() {
        // load root firebase
        rootFirebase = rootCache.get(firebaseId + "_" + gapn);
        // A new root is created and cached on the first connect for a key. For a cached root,
        // goOnline() is called instead, which resumes connections for every Firebase reference in
        // the client, not just this one.
        if (rootFirebase == null) {
            rootFirebase = new Firebase("https://" + firebaseId + ".firebaseio.com/" + gapn + "/");
            rootCache.put(firebaseId + "_" + gapn, rootFirebase);
        } else {
            Firebase.goOnline();
        }
        // An accessVersion of 0 is reported as requireUpdate true, and any other number as false.
        connectionListener.onReady(accessVersion==0);
    }

    /**
     * Type 2 stores the time as an exit ('ext'), and every other type stores it as an entry
     * ('ent'). A later call with the same kind overwrites the earlier time.
     */
    private static void putTimestamp(JSONObject joStop, long time, long type) {
        try {
            if (type == 2) {
                joStop.put("ext", time);
            } else {
                joStop.put("ent", time);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops without a 'ti' millisecond time are dropped. The rest go into buckets by local day of
     * week, so stops from two different Mondays both land in day 2.
     */
    private void groupStopsByDay(JSONObject obj, String vId, String key,RouteListener callback) {
        try {
            JSONArray jaStops = obj.getJSONArray("stops");

            // creating dyas array with list of stops
            HashMap<Integer, ArrayList<JSONObject>> daysStops = new HashMap<>();
            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < jaStops.length(); i++) {
                JSONObject joStop = jaStops.getJSONObject(i);
                if (joStop.has("ti")) {
                    calendar.setTimeInMillis(joStop.getLong("ti"));
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    ArrayList<JSONObject> daysStop = null;
                    if (daysStops.containsKey(day)) {
                        daysStop = daysStops.get(day);
                        daysStop.add(joStop);
                    } else {
                        daysStop = new ArrayList<>();
                        daysStop.add(joStop);
                    }
                    // The put is needed for a newly created list. For an existing list it writes
                    // back the same reference.
                    daysStops.put(day, daysStop);
                }

            }

            HashMap<Integer, JSONObject> daysResult = new HashMap<>();

            for (Map.Entry<Integer, ArrayList<JSONObject>> entry : daysStops.entrySet()) {
                Integer day = entry.getKey();
                ArrayList<JSONObject> dayStops = entry.getValue();

                // sort
                // sorting according time ...
                Collections.sort(dayStops, new Comparator<JSONObject>() {

                    // Long.signum keeps the result between -1 and 1, so a millisecond difference
                    // larger than an int cannot overflow. A stop whose 'ti' cannot be read
                    // compares as equal.
                    public int compareByTime(JSONObject lhs, JSONObject rhs) {
                        long diff = 0;
                        try {
                            diff = lhs.getLong("ti") - rhs.getLong("ti");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return Long.signum(diff);
                    }

                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        return compareByTime(lhs,rhs);
                    }
                });

                JSONObject joGrouping = new JSONObject();
                // Stops are visited in ascending time, so for each 'si' the latest entry and the
                // latest exit of that weekday win. For example, entries at 8:00 and 9:00 leave
                // 'ent' at 9:00.
                for (int i = 0; i < dayStops.size(); i++) {
                    JSONObject joStop = dayStops.get(i);
                    try {
                        String si = joStop.getString("si");
                        long ti = joStop.getLong("ti");
                        int tt = joStop.getInt("tt");

                        if (joGrouping.has(si)) {
                            try {
                                JSONObject joGroup = joGrouping.getJSONObject(si);
                                putTimestamp(joGroup, ti, tt);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                JSONObject joGroup = new JSONObject();
                                putTimestamp(joGroup, ti, tt);
                                joGrouping.put(si, joGroup);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {

                    }
                }
                daysResult.put(day, joGrouping);
            }
            //daysResult=Key -> 1-Sunday, 2-Monday, 3-Tuesday, 4-Wednesday, 5-Thursday, 6-Friday, 7-Saturday
            callback.onRouteLoaded(vId, key, daysResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    public void loadArrivalReport(String vId, String key, RouteListener callback) {
        String arrPref = AppContainer.getPrefs().getString("pref_arival_dept_report" + vId + key, "");
        // The cached report is reused only when its saved day of year equals today's. Otherwise,
        // or if the cached JSON cannot be parsed, a fresh report is requested. Because only the
        // day of year is compared, a report saved on the same date in an earlier year also counts
        // as current.
        if (arrPref.length() > 0) {
            try {

                JSONObject joPref = new JSONObject(arrPref);
                int day = joPref.getInt("fdoy");
                int currenttDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                if (day == currenttDay) {
                    groupStopsByDay(joPref.getJSONObject("report"),vId,key,callback);
                } else {
                    requestReport(vId, key,callback);
                }
            } catch (JSONException e) {
                requestReport(vId, key,callback);
                e.printStackTrace();
            }
        } else { // should request report again
            requestReport(vId, key,callback);
        }
    }

    private void requestReport(String vId, String key,RouteListener callback) {

        //request to server for new report
        String route = serverUrl + "vees/?id=" + vId + "&type=" + key + "&gapn=" + gapn;
        Response.Listener<JSONObject> listener =new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject joServer) {

                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                // The raw reply is stored with today's day of year under the same key that
                // loadArrivalReport reads, so later calls on the same day skip the request.
                JSONObject joPrefr = new JSONObject();
                try {
                    joPrefr.put("fdoy", day);
                    joPrefr.put("report", joServer);
                    AppContainer.getPrefs().putString("pref_arival_dept_report" + vId + key, joPrefr.toString()); // saving into preference

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Grouping runs even when building the cache entry failed, so the caller still
                // gets the report.
                groupStopsByDay(joServer,vId,key,callback);
            }
        };
        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onError(volleyError.getMessage());
            }
        };
        JsonObjectRequest routeReportReq = new JsonObjectRequest(route, null,
                listener,errorListener);
        AppContainer.getCacheStore().addToRequestQueue(routeReportReq);
    }

}
