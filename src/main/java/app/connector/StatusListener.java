/*
 * Callback for a changed key and its boolean value.
 */
package app.connector;

public interface StatusListener {
	public void onStatusChanged(String key, boolean blnStatusValue);
	
}
