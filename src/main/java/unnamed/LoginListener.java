package unnamed;

/**
 * Told when the phone number the client signs in with is set or cleared
 * (ClientCore.setMsisdn).
 */
public interface LoginListener {
    void onLoginChanged(boolean loggedIn);
}
