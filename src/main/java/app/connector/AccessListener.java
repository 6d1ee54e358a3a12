/*
 * Handles the one-time read of an app's access timestamp that CredentialsListener starts. A
 * missing value reports a connection failure. Otherwise the timestamp and gapn are copied onto the
 * connector, and the connector then connects to the host named by the shared firebaseId.
 */
package app.connector;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

class AccessListener implements ValueEventListener {
  final CredentialsListener credentials;

  AccessListener(CredentialsListener credentials) {
    this.credentials = credentials;
  }

  @Override
  public void onCancelled(FirebaseError firebaseError) {
  }

  @Override
  public void onDataChange(DataSnapshot dataSnapshot) {
    Long timestamp = (Long) dataSnapshot.getValue();
    if (timestamp == null) {
      credentials.connector.connectionListener.onConnectionFailed();
    } else {
      // connectToHost reads both timestamp and gapn, so both are assigned before it is called.
      credentials.connector.timestamp = timestamp;
      credentials.connector.gapn = credentials.gapn;
      credentials.connector.connectToHost(FirebaseConnector.firebaseId);
    }
  }
}
