package app.firebase;

/**
 * The Login state callback.
 */
public interface LoginStateListener {
    /**
     * On login state.
     *
     * @param vId         The channel id.
     * @param blnLoggedIn The actual login state.
     */
    void onLoginState(String vId, boolean blnLoggedIn);
}
