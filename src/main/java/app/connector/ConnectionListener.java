package app.connector;

/**
 * The connector reports isMobile as true exactly when its access timestamp is 0.
 */
public interface ConnectionListener {
	public void onConnectionChanged(boolean isMobile);

	public void onConnectionFailed();

}
