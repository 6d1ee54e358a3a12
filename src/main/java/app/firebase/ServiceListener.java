package app.firebase;

/**
 * Callback handed to FirebaseConnector.setCallback; it has no methods.
 */
public interface ServiceListener {
}
