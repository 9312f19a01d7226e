/*
 * Keeps at most one SynthesisSocketSession at a time and registers itself as both its callback and
 * its listener, so that session's status codes, audio data and errors all come back here. connect
 * reports state 6 to every registered SessionListener, closes any previous session, then builds
 * and connects a new one. A status of 3 is reported as success to the SessionConnectListener
 * stored under the session's request id, while 5 and 6 close the session and report failure to it.
 * Audio data and errors go to the PackageDeliverer given to setDeliverer, and sendBuffer writes to
 * whichever session is current.
 */
package session;

import android.util.SparseArray;

import com.zenvivo.customSynthesize.library.bean.Utterance;

import common.DebugLog;

import model.ErrorBean;

import synthesis.delivery.AudioResultListener;
import synthesis.delivery.PackageDeliverer;

import tts.TtsLog;

import tts2.TtsFileUtils;


import java.util.ArrayList;
import java.util.List;

/**
 * 连接管理，被动触发连接状态改变回调
 */
public class SessionManager implements AudioResultListener, SessionStatusCallback {
    //会话监听器
    private final SparseArray<SessionConnectListener> sessionListeners = new SparseArray();
    /**
     * The current session; null before the first connect and after every disposeSession, in which
     * case sendBuffer logs and drops its data.
     */
    private SynthesisSocketSession session;
    private PackageDeliverer deliverer;
    /**
     * Created lazily by addListener, so notifyListeners does nothing until a listener has been
     * added.
     */
    private List<SessionListener> listeners;

    public SessionManager() {
        session = null;
    }

    /**
     * 通知各个监听器连接状态改变
     */
    private void notifyListeners(int i, int state) {
        if (listeners != null) {
            synchronized (listeners) {
                for (SessionListener sessionListener : listeners) {
                    sessionListener.onStateChanged(i, state);
                }
            }
        }
    }

    // 放进去各个音频的监听器
    public void putSessionListener(int requestId, SessionConnectListener sessionConnectListener) {
        sessionListeners.put(requestId, sessionConnectListener);
    }

    /**
     * The old session is closed first, so at most one session is open. The field stays null until
     * the new session has connected, so a sendBuffer call in that window is dropped.
     */
    private void connectSession(int requestId, String str, int i) {

        disposeSession(session);

        // 为了新建的session与旧有的session区别
        SynthesisSocketSession session2 = new SynthesisSocketSession(requestId, str, i);
        // 写回callback到session
        session2.setCallback(this);
        session2.setListener(this);
        // 连接session
        session2.connect();

        // 将新的session维护起来
        session = session2;

        TtsLog.debug("CommunicationManager connect finish");
    }

    /**
     * 断开session
     */
    private void disposeSession(SynthesisSocketSession activeSession) {
        // 重置令牌请求状态
        SynthesisManager.getInstance().setTokenPending(false);
        // close runs only for a non-null session, but the token flag and the session field are
        // reset either way.
        if (activeSession != null) {
            activeSession.close();
        }
        session = null;
    }

    /**
     * 连接状态改变时，session发起的回调
     */
    private void handleSessionStatus(SynthesisSocketSession session, int i) {
        TtsFileUtils.writeSysLog("handleSessionStatusChange -->" + i);
        TtsLog.warn("handleSessionStatusChange -->" + i);
        int requestId = session.getRequestId();
        DebugLog.info("CommunicationManager", "CommunicationManager", "handleSessionStatusChange status=" + i);
        // Status 3 takes the success path below. Both 5 and 6 fall through to the failure path,
        // and any other value is only logged; for example 4 returns here and 5 closes the session
        // and reports failure.
        if (i != 3) {
            if (i != 5) {
                if (i != 6) {
                    return;
                }
            }
            disposeSession(session);
            SessionConnectListener sessionConnectListener = sessionListeners.get(requestId);
            if (sessionConnectListener != null) {
                sessionConnectListener.onConnectFail();
                return;
            }
            return;
        }

        // The listener is looked up by the session's own request id, so it must have been stored
        // with putSessionListener under that id before the status arrives.
        SessionConnectListener sessionConnectListener2 = sessionListeners.get(requestId);
        if (sessionConnectListener2 != null) {
            sessionConnectListener2.onConnectSuccess();
        } else {
            TtsLog.error("sessionConnectListenerMap == null");
        }
    }

    @Override
    public void onError(int code, String msg, Utterance utterance) {
        DebugLog.error("CommunicationManager", "CommunicationManager", "onError code=" + code + ",msg=" + msg);
        ErrorBean errorBean = new ErrorBean();
        errorBean.setCode(code);
        errorBean.setMessage(msg);

        if (deliverer != null) {
            // Errors are always dispatched with 0 as the first argument, and are dropped when no
            // deliverer is set.
            deliverer.dispatchException(0, errorBean, utterance);
        }
    }

    @Override
    public void onSessionStatusChanged(SynthesisSocketSession session, int i) {
        // 连接状态改变时，session发起的回调
        handleSessionStatus(session, i);
    }

    // 数据接收到
    @Override
    public void onAudioData(byte[] rawAudioData, byte[] AudioSegment, int i2, int i3, int i4, Utterance utterance) {
        if (deliverer != null) {
            deliverer.onDataReceived(rawAudioData, AudioSegment, i2, i3, i4, utterance);
        } else {
            DebugLog.error("dataReceived", "dataReceived", "packageDeliverer == null");
        }
    }

    public void disconnect() {
        disposeSession(session);
    }

    public void setDeliverer(PackageDeliverer packageDeliverer) {
        deliverer = packageDeliverer;
    }

    public void addListener(SessionListener sessionListener) {

        if (listeners == null) {
            listeners = new ArrayList();
        }

        // Adding the same listener twice keeps a single entry, so it is notified once per state
        // change.
        if (!listeners.contains(sessionListener)) {
            listeners.add(sessionListener);
        }
    }

    public void sendBuffer(byte[] buff, byte[] bArr2, int i) {
        if (session != null) {
            TtsLog.debug("sendBuff session != null");
            // Passes both arrays to the current session; the third argument is not forwarded.
            session.send(buff, bArr2);
        } else {
            TtsLog.error("sendBuff session == null");
        }
    }

    /**
     * 开始连接
     */
    public synchronized void connect(int requestId, String host, int port) {

        // The method is synchronized, so two connect calls cannot interleave their close and
        // create steps.
        notifyListeners(requestId, 6);

        // 连接
        connectSession(requestId, host, port);
    }
}
