package session;

/** Connection state of one request id's session (the service hands it on to aidl.ConnectCallback). */
public interface SessionConnectListener {
    void onConnectSuccess();

    void onConnectFail();
}
