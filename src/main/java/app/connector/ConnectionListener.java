package app.connector;

/**
 * The connector reports requireUpdate as true exactly when its access timestamp is 0.
 */
public interface ConnectionListener {
	public void onConnectionChanged(boolean requireUpdate);

	public void onConnectionFailed();

}
