package session;

import android.app.Service;

import tts.TtsLog;
import tts2.TtsFileUtils;

/**
 * Follows the connection state of the service's sessions (SessionManager tells it before every
 * new connection and on status changes) and records it in the SDK log.
 */
public class SessionListener {
    private final Service service;
    private volatile int lastState = -1;

    public SessionListener(Service service) {
        this.service = service;
    }

    public void onStateChanged(int requestId, int state) {
        lastState = state;
        TtsLog.debug("session " + requestId + " state=" + state + " service=" + service.getClass().getSimpleName());
        TtsFileUtils.writeSysLog("session " + requestId + " state=" + state);
    }

    public int getLastState() {
        return lastState;
    }
}
