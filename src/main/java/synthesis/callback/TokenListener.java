package synthesis.callback;

/** Outcome of the session's token request (the service hands it on to aidl.TokenCallback). */
public interface TokenListener {
    void onTokenSuccess(int token);

    void onTokenFail(int token);
}
