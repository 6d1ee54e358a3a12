package app.firebase;

/**
 * The interface Connection response.
 *
 */
public interface ConnectionListener {
    /**
     * Ready.
     */
    void onReady(boolean requireUpdate);

    /**
     * Failure.
     */
    void onFailure();
}
