package app.firebase;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.Map;

/**
 * Listener for the connection credentials of a GAPN.
 */
class CredentialListener implements ValueEventListener {

    private static final String TAG = "AcmeConnector";

    // region Fields..............................................................................................
    /**
     * The firebase connector.
     *
     */
    final FirebaseConnector connector;
    /**
     * The GAPN.
     *
     */
    final String gapn;
    /**
     * The application key.
     *
     */
    final String appKey;
    // endregion

    // region Methods..............................................................................................

    /**
     * Instantiates a new credential listener.
     *
     * @param connector    The firebase connector.
     * @param gapn The GAPN.
     * @param appKey       The application key.
     */
    CredentialListener(FirebaseConnector connector, String gapn, String appKey) {
        this.connector = connector;
        this.gapn = gapn;
        this.appKey = appKey;
    }

    /**
     * Expects gapns/gapn to hold a map containing "fbid". A missing node reports onFailure. A
     * cancelled read calls neither onReady nor onFailure, so the connection listener is left
     * waiting.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Log.v(TAG,"joConnectionCredential "+dataSnapshot);
        Map<String,String> connectionList = (Map<String,String>)dataSnapshot.getValue();
        if (connectionList != null) {
            Log.v("initializeConnection",connectionList.toString());

            FirebaseConnector.firebaseId = connectionList.get("fbid");

            // The access check goes through the same config database, under this GAPN and the
            // application key.
            connector.configFirebase.child("access/"+gapn+"/app/"+appKey).addListenerForSingleValueEvent(new AccessListener(this));
        } else {
            // failure
            connector.connectionListener.onFailure();
        }
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
    }

    // endregion
}
