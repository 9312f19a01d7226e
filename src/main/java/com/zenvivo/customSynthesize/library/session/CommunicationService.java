/*
 * Bridges a bound client's binder calls to a SessionManager and relays session events back to that
 * client. The client sets its three AIDL callbacks, then calls initConnect, request and
 * closeSession through SessionBinder; those calls go to the manager, which hands token and result
 * events to a shared PackageDeliverer. onCreate registers adapter listeners on the manager and the
 * deliverer that forward connect, token, audio and error events to whichever client callback is
 * currently set. Events are dropped when no callback is set, and a RemoteException is logged
 * rather than thrown. The manager and deliverer are carried over from the previously created
 * instance through a static field, so a recreated service keeps the same session objects.
 */
package com.zenvivo.customSynthesize.library.session;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenvivo.customSynthesize.library.bean.SpeechSegment;
import com.zenvivo.customSynthesize.library.bean.Utterance;

import aidl.ConnectCallback;
import aidl.ResultCallback;
import aidl.SessionService;
import aidl.TokenCallback;

import synthesis.callback.ResultListener;
import synthesis.callback.TokenListener;

import session.SessionManager;

import session.SessionConnectListener;
import session.SessionListener;

import synthesis.delivery.PackageDeliverer;

import common.DebugLog;
import tts2.TtsFileUtils;

import tts.TtsLog;

public class CommunicationService extends Service {

    /**
     * Holds the most recent instance that ran onCreate; the next onCreate takes its manager and
     * deliverer from here before replacing it.
     */
    private static CommunicationService instance;
    /**
     * Volatile because binder threads write these while session threads read them; each callback
     * method reads the field once into a local before the check and the call.
     */
    private volatile TokenCallback tokenListener;
    private volatile ConnectCallback connectListener;
    private volatile ResultCallback resultListener;

    /**
     * Receives connect, send and disconnect calls from the binder; it may have been created by an
     * earlier instance of this service.
     */
    private SessionManager communicationManager;
    /**
     * Receives the token and result listeners below and is attached to the manager on every
     * onCreate.
     */
    private PackageDeliverer requestHandler;

    public CommunicationService() {
    }


    /**
     * 监听tokenListener
     *
     * @param l TokenListener
     */
    public void registerTokenCallback(TokenListener l) {
        // Requires onCreate to have run first, because requestHandler is null until then and this
        // call would throw NullPointerException.
        requestHandler.setTokenListener(l);
    }

    /**
     * 监听合成结果
     *
     * @param l AudioResultListener
     */
    public void registerSynthesisCallback(ResultListener l) {
        requestHandler.setResultListener(l);
    }

    /**
     * 监听连接变化
     *
     * @param l ProgressScope
     */
    public void registerConnectCallback(SessionConnectListener l) {
        // Uses 0 as the first argument, the same value initConnect passes as the first argument of
        // connect.
        communicationManager.putSessionListener(0, l);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new SessionBinder, but all of them write this service's fields, so
        // callbacks set through one binder replace those set through another.
        return new SessionBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.info("CommunicationService", "CommunicationService", "onCreate"
                + ",pid=" + android.os.Process.myPid()
                + "current thread=" + Thread.currentThread().getName());
        TtsLog.debug("onCreate");
        // 复用上一个服务实例的连接管理
        if (instance != null) {
            communicationManager = instance.communicationManager;
            requestHandler = instance.requestHandler;
            TtsLog.error("onCreate communicationService != null");
        }
        instance = this;
        TtsLog.error("communicationManager == null -> " + (communicationManager == null));
        // Only an instance with no inherited manager builds one and attaches a SessionListener; a
        // reused manager keeps the SessionListener that was built with the earlier service object.
        if (communicationManager == null) {
            communicationManager = new SessionManager();
            SessionListener listener = new SessionListener(this);
            communicationManager.addListener(listener);
        }

        // An inherited deliverer is kept, and the listeners registered below are set on it again,
        // this time reading this instance's callback fields.
        if (requestHandler == null) {
            requestHandler = new PackageDeliverer();
        }
        // Runs on every onCreate, including when both objects were inherited, so the manager is
        // always paired with the current deliverer.
        communicationManager.setDeliverer(requestHandler);


        // The adapters read the volatile callback fields when each event fires, so a client may
        // set or change its callbacks at any time; an event that arrives while its field is null
        // is dropped.
        registerConnectCallback(new SessionConnectListener() {

            @Override
            public void onConnectSuccess() {
                ConnectCallback callback = connectListener;
                if (callback != null) {
                    try {
                        TtsLog.debug("communicationService onConnectSuccess");
                        DebugLog.info("CommunicationService", "CommunicationService", "onConnectSuccess"
                                + "current thread=" + Thread.currentThread().getName());
                        callback.onConnectSuccess();
                    } catch (RemoteException e) {
                        TtsLog.error("communicationService onConnectSuccess RemoteException e=" + e.toString());
                        DebugLog.error("CommunicationService", "CommunicationService", "onConnectSuccess RemoteException e=" + e.toString()
                                + "current thread=" + Thread.currentThread().getName());
                        e.printStackTrace();
                    }
                } else {
                    // Only this event logs a missing client callback; the other adapters drop
                    // their events without logging.
                    TtsLog.error("mConnectListener == null");
                }
            }

            @Override
            public void onConnectFail() {
                ConnectCallback callback = connectListener;
                if (callback != null) {
                    try {
                        DebugLog.info("CommunicationService", "CommunicationService", "onConnectFail"
                                + "current thread=" + Thread.currentThread().getName());

                        callback.onConnectFail();
                    } catch (RemoteException e) {
                        DebugLog.error("CommunicationService", "CommunicationService", "onConnectFail RemoteException e=" + e.toString()
                                + "current thread=" + Thread.currentThread().getName());
                        e.printStackTrace();
                    }
                }
            }

        });

        // The int token is passed through unchanged to the client's TokenCallback for both success
        // and failure.
        registerTokenCallback(new TokenListener() {
            @Override
            public void onTokenSuccess(int token) {
                TokenCallback callback = tokenListener;
                if (callback != null) {
                    try {
                        DebugLog.info("CommunicationService", "CommunicationService", "onTokenSuccess"
                                + ",pid=" + android.os.Process.myPid()
                                + "current thread=" + Thread.currentThread().getName());
                        callback.onTokenSuccess(token);
                    } catch (RemoteException e) {
                        DebugLog.error("CommunicationService", "CommunicationService", "onTokenSuccess RemoteException e=" + e.toString()
                                + "current thread=" + Thread.currentThread().getName());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onTokenFail(int token) {
                TokenCallback callback = tokenListener;
                if (callback != null) {
                    try {
                        DebugLog.info("CommunicationService", "CommunicationService", "onTokenFail"
                                + "current thread=" + Thread.currentThread().getName());
                        callback.onTokenFail(token);
                    } catch (RemoteException e) {
                        DebugLog.error("CommunicationService", "CommunicationService", "onTokenFail RemoteException e=" + e.toString()
                                + "current thread=" + Thread.currentThread().getName());
                        e.printStackTrace();
                    }
                }
            }
        });

        // Audio chunks and errors are forwarded with their segment and utterance objects as
        // received, one client call per event.
        registerSynthesisCallback(new ResultListener() {
            @Override
            public void onAudioData(byte[] data, SpeechSegment segment, Utterance utterance) {
                ResultCallback callback = resultListener;
                if (callback != null) {
                    try {
                        DebugLog.info("CommunicationService", "CommunicationService", "onResult"
                                + "current thread=" + Thread.currentThread().getName());
                        callback.onAudioData(data, segment, utterance);
                    } catch (RemoteException e) {
                        DebugLog.error("CommunicationService", "CommunicationService", "onResult RemoteException e=" + e.toString()
                                + "current thread=" + Thread.currentThread().getName());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message, Utterance utterance) {
                ResultCallback callback = resultListener;
                if (callback != null) {
                    try {
                        DebugLog.info("CommunicationService", "CommunicationService", "onError"
                                + "current thread=" + Thread.currentThread().getName());
                        callback.onError(errorCode, message, utterance);
                    } catch (RemoteException e) {
                        DebugLog.error("CommunicationService", "CommunicationService", "onError RemoteException e=" + e.toString()
                                + "current thread=" + Thread.currentThread().getName());
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects the manager, but the static instance still refers to this service, so the
        // next onCreate reuses this manager and deliverer.
        if (communicationManager != null) {
            communicationManager.disconnect();
        }
        // Clearing the callbacks means any event that arrives after destruction is dropped instead
        // of being sent to a client that has already unbound.
        connectListener = null;
        tokenListener = null;
        resultListener = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; apps that
        // target Android 8.0 (O) or later return START_NOT_STICKY instead, so the service is not
        // restarted. The check uses the app's target SDK, not the device version.
        int result = Service.START_STICKY;
        DebugLog.info("CommunicationService", "CommunicationService", "onStartCommand"
                + "current thread=" + Thread.currentThread().getName());
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
            result = Service.START_NOT_STICKY;
            TtsLog.debug("onStartCommand START_NOT_STICKY");
        }
        return result;
    }

    /**
     * Its methods run on binder threads and only set fields or forward calls to
     * communicationManager, so they assume onCreate has already run.
     */
    public class SessionBinder extends SessionService.Stub {

        @Override
        public void closeSession() {
            DebugLog.info("CommunicationService", "CommunicationService", "closeSession,"
                    + "current thread=" + Thread.currentThread().getName());
            TtsFileUtils.writeSysLog("关闭连接 发送请求");
            // Disconnects the shared manager but leaves the client callbacks set, unlike
            // onDestroy.
            communicationManager.disconnect();
        }

        @Override
        public void setConnectCallback(ConnectCallback callback) {
            // Replaces any previous connect callback; passing null stops connect events from
            // reaching the client.
            connectListener = callback;
        }

        @Override
        public void request(byte[] key, byte[] value) {
            DebugLog.info("CommunicationService", "CommunicationService", "request,"
                    + "current thread=" + Thread.currentThread().getName());
            TtsFileUtils.writeSysLog("service 发送请求");
            TtsLog.debug("service 发送请求");
            // Forwards the key and value bytes unchanged, with 0 as the last argument.
            communicationManager.sendBuffer(key, value, 0);
        }

        @Override
        public void setTokenCallback(TokenCallback callback) {
            tokenListener = callback;
        }

        @Override
        public void initConnect(String ip, int port) {
            TtsLog.debug("service initConnect synthesize");
            DebugLog.info("CommunicationService", "CommunicationService", "initConnect,"
                    + "current thread=" + Thread.currentThread().getName());
            TtsFileUtils.writeSysLog("initConnect synthesize");
            // Returns nothing to the caller; connect success or failure reaches connectListener
            // only through the adapter registered under 0 in onCreate.
            communicationManager.connect(0, ip, port);
        }

        @Override
        public void setResultCallback(ResultCallback callback) {
            resultListener = callback;
        }

    }
}
