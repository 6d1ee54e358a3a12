/*
 * Finishes the connection chain. It reads the access node that the credential step requested. A
 * whole-number value is stored with the gapn on the connector, and then connect() runs. Any other
 * value reports failure.
 */
package app.firebase;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

/**
 * The type Access listener.
 *
 */
class AccessListener implements ValueEventListener {

    /**
     * The Credential listener.
     *
     */
    final CredentialListener credentialListener;

    /**
     * Instantiates a new Access listener.
     *
     * @param credentialListener the credential listener
     */
    AccessListener(CredentialListener credentialListener) {
        this.credentialListener = credentialListener;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Object accessValue = dataSnapshot.getValue();
        // A missing node or any value that is not a Long, such as text or a decimal, stops the
        // chain with onFailure.
        if (accessValue == null || !(accessValue instanceof Long)) {
            credentialListener.connector.connectionListener.onFailure();
        } else {
            credentialListener.connector.accessVersion = (long) accessValue;
            // The gapn is copied before connect(), because connect() builds the root URL and its
            // cache key from the connector's own gapn.
            credentialListener.connector.gapn = credentialListener.gapn;
            credentialListener.connector.connect();
        }
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
    }

}
