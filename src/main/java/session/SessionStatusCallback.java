package session;

/**
 * Status changes raised by a {@link SynthesisSocketSession}: 1 connecting, 3 connected,
 * 5 connect failed, 6 disconnected.
 */
public interface SessionStatusCallback {
    void onSessionStatusChanged(SynthesisSocketSession session, int status);
}
