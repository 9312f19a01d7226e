/*
 * Drives a synthesis run through a bound CommunicationService: it binds the service, registers
 * remote callbacks, asks the service to connect to the configured host and port, requests a token
 * once connected, then sends the current VoiceBean's text and routes the results. Every remote
 * callback only posts a Message to mainHandler, so sessionConnected, tokenPending, dispatchIdle
 * and all result handling are touched on the main thread. The message codes follow the run in
 * order: 100 connect success leads to a token request, 201 token success submits the text to a
 * single-thread executor, and 301 and 302 carry audio and error results, while 101 and 202 are the
 * failure branches. startSynthesis stores the bean before binding because the 201 step reads it.
 */
package session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import com.zenvivo.customSynthesize.library.bean.SpeechSegment;
import com.zenvivo.customSynthesize.library.bean.Utterance;
import com.zenvivo.customSynthesize.library.bean.VoiceBean;
import com.zenvivo.customSynthesize.library.session.CommunicationService;

import aidl.ConnectCallback;
import aidl.ResultCallback;
import aidl.SessionService;
import aidl.TokenCallback;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import common.DebugLog;
import common.ToastHelper;

import model.ErrorBean;
import synthesis.SynthesisError;

import speech.synthesis.SynthesizeState;

import synthesis.SynthesisSession;

import tts.TtsLog;

import tts2.SynthesizeHelper;
import tts2.TtsDataManager;
import tts2.TtsFileUtils;

import token.TokenManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 合成的总管理
 * 获取令牌
 * 发起合成
 * 处理合成结果
 */
public class SynthesisManager {

    //发送的线程池
    private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so every case below runs on the main thread no matter which thread
     * posted the message.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // 连接成功，获取令牌
                    TtsLog.debug("session 连接成功，获取令牌");
                    sessionConnected = true;
                    TtsFileUtils.writeSysLog("session 连接成功，获取令牌 ");
                    // A token request is still outstanding, so a second connect success does not
                    // start another one; tokenPending is cleared by the 201 and 202 cases or by
                    // setTokenPending(false).
                    if (tokenPending) {
                        DebugLog.info("startSynthesis", "startSynthesis", "session 连接成功，获取令牌,多次请求,等待请求响应,current thread="
                                + Thread.currentThread().getName());
                        ToastHelper.getInstance().showWarning("session 连接成功，获取令牌,多次请求,等待请求响应");
                        return;
                    }
                    tokenPending = true;
                    DebugLog.info("startSynthesis", "startSynthesis", "session 连接成功，获取令牌,current thread="
                            + Thread.currentThread().getName());
                    ToastHelper.getInstance().show("session 连接成功，获取令牌");
                    // 请求令牌
                    SynthesizeState.initAuth();
                    break;
                case 101:
                    // 连接失败
                    DebugLog.error("startSynthesis", "startSynthesis", "session 连接失败,current thread="
                            + Thread.currentThread().getName());
                    TtsLog.debug("session 连接失败");
                    sessionConnected = false;
                    TtsFileUtils.writeSysLog("session 连接失败 ");
                    break;
                case 201:
                    // 获取令牌成功，发送文本
                    if (currentVoiceBean == null) {
                        DebugLog.error("startSynthesis", "startSynthesis", "令牌获取成功，TextUtils.isEmpty(str) || voiceBean == null");
                        tokenPending = false;
                        return;
                    }
                    tokenPending = false;
                    TokenManager.setTokenResult(true);
                    ToastHelper.getInstance().show("令牌获取成功，开始进行合成");
                    TtsFileUtils.writeSysLog("令牌获取成功，开始进行合成 ");
                    DebugLog.info("startSynthesis", "startSynthesis", "令牌获取成功，开始进行合成,pid=" + Process.myPid() + ",current thread=" + Thread.currentThread().getName());

                    // 发送初始文本
                    try {
                        SynthesizeState.sendStarted = true;

                        TtsLog.debug("submit send task");
                        // The bean is captured here, so the send task uses the bean current at
                        // this moment even if setCurrentVoiceBean replaces it before the task
                        // runs.
                        final VoiceBean voiceBean = currentVoiceBean;
                        // The single-thread executor keeps sendText off the main thread and runs
                        // sends one at a time in submission order; an InterruptedException inside
                        // the task is only logged.
                        sendExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SynthesizeHelper.sendText(voiceBean);
                                } catch (InterruptedException e) {
                                    DebugLog.error("startSynthesis", "startSynthesis", "令牌1获取成功，开始进行合成 发生异常 Exception occurred" + e
                                            .getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    } catch (Exception e) {
                        DebugLog.error("startSynthesis", "startSynthesis", "令牌获取成功，开始进行合成 发生异常 Exception occurred" + e.getMessage());
                        TtsFileUtils.writeSysLog("令牌获取成功，开始进行合成 发生异常 Exception occurred" + e.getMessage());
                        e.printStackTrace();
                        return;
                    }
                case 202:
                    // 令牌获取失败
                    int i = (int) msg.obj;
                    tokenPending = false;
                    TokenManager.setTokenResult(false);
                    ToastHelper.getInstance().show("令牌获取失败，权限校验未通过");
                    TtsFileUtils.writeSysLog("令牌获取失败，权限校验未通过 status=" + i);
                    DebugLog.error("startSynthesis", "startSynthesis", "令牌获取失败，权限校验未通过,status=" + i);
                    // Only -2101 is passed on to SynthesisSession as an error; for example a
                    // status of -2101 reaches notifyError, while any other failure status stops
                    // after logging.
                    if (-2101 != i) {
                        return;
                    }
                    TtsLog.info("权限调用为通过 93");
                    SynthesisSession.getInstance().notifyError(i, "权限校验未通过");
                    break;
                case 301:
                    // 收到合成结果
                    Bundle bundle = (Bundle) msg.obj;
                    // dispatchIdle is false only while a result is handled; the finally block
                    // restores it even though the try returns early or a handler throws.
                    SynthesisManager.dispatchIdle = false;
                    try {

                        // The config picks which of the two handlers runs; both read the same
                        // three Bundle entries packed in onAudioData.
                        if (ChunkConfig.getInstance().isDirectResultMode()) {
                            TtsDataManager.getInstance().handleSynthesisResult(bundle.getByteArray("dataPackage"),
                                    bundle.getParcelable("rawResult"), bundle.getParcelable("utterance"));
                        } else {
                            TtsDataManager.getInstance().handleSynthesisResultWithTimestamp(bundle.getByteArray("dataPackage"),
                                    bundle.getParcelable("rawResult"), bundle.getParcelable("utterance"));
                        }
                        return;
                    } finally {
                        SynthesisManager.dispatchIdle = true;
                    }
                case 302:
                    // 收到异常结果
                    SynthesisError synthesisError = (SynthesisError) msg.obj;
                    TtsDataManager.getInstance().dealException(synthesisError);
                    break;
            }
        }
    };
//     服务链接监听--->初始化监听---->注册各个回调---->发送初始文本
//    Connected state with the service; holds the remote service interface
    //    服务总管理，通过令牌等处理
    private SessionService synthesizeBinder;
    /**
     * Kept with boundContext so the previous binding can be unbound from the same context before a
     * rebind.
     */
    private ServiceConnection serviceConnection;
    private Context boundContext;

    private boolean started = false;
    //    是否ready
    private boolean ready = true;
    //    服务连接后置为true，获取令牌后设为false
    public boolean tokenPending = false;
    // 会话是否已经连接
    public boolean sessionConnected = false;

    private VoiceBean currentVoiceBean;

    //    分发状态，true：表示空闲;false:表示正在分发合成结果
    public static boolean dispatchIdle = true;
    private static SynthesisManager instance;

    /**
     * Lazily creates one shared instance, so all callers share the same handler, executor and
     * binder.
     */
    public static SynthesisManager getInstance() {
        if (instance == null) {
            synchronized (SynthesisManager.class) {
                if (instance == null) {
                    instance = new SynthesisManager();
                }
            }
        }
        return instance;
    }

    private void registerCallbacks() {
        // Callbacks are registered only on a live binder; a dead one leaves them unset and the
        // RemoteException path only logs.
        if (synthesizeBinder != null && synthesizeBinder.asBinder() != null && synthesizeBinder.asBinder().isBinderAlive()) {
            try {
//                连接回调以及令牌获取回调
                synthesizeBinder.setConnectCallback(new ConnectCallback.Stub() {
                    @Override
                    public void onConnectSuccess() {
                        DebugLog.info("startSynthesis", "startSynthesis", "onConnectSuccess,pid=" + Process
                                .myPid() + ",current thread=" + Thread.currentThread().getName());
                        TtsLog.debug("onConnectSuccess");
                        // The stub can be called on a binder thread, so each callback only packs
                        // its arguments into a Message for mainHandler.
                        mainHandler.sendEmptyMessage(100);
                    }

                    @Override
                    public void onConnectFail() {
                        mainHandler.sendEmptyMessage(101);
                    }
                });
                synthesizeBinder.setTokenCallback(new TokenCallback.Stub() {
                    @Override
                    public void onTokenSuccess(int status) {
                        DebugLog.info("startSynthesis", "startSynthesis", "onTokenSuccess,pid=" +
                                Process.myPid() + ",current thread=" + Thread.currentThread().getName());
                        mainHandler.sendEmptyMessage(201);
                    }

                    @Override
                    public void onTokenFail(int status) {
                        // Message.obtain takes a message from the pool; the status goes in obj for
                        // case 202 to unbox.
                        Message message = Message.obtain();
                        message.what = 202;
                        message.obj = status;
                        mainHandler.sendMessage(message);
                    }
                });
                // 合成结果回调
                synthesizeBinder.setResultCallback(new ResultCallback.Stub() {
                    @Override
                    public void onError(int code, String msg, Utterance utterance) {
                        DebugLog.error("startSynthesis", "startSynthesis", "synthesizeListener onError code="
                                + code + ",msg=" + msg + ",current thread=" + Thread.currentThread().getName());
                        ErrorBean errorBean = new ErrorBean();
                        errorBean.setCode(code);
                        errorBean.setMessage(msg);
                        TtsFileUtils.writeSysLog("处理异常结果 " + code + " " + msg);
                        Message message = Message.obtain();
                        message.what = 302;
                        message.obj = new SynthesisError(errorBean, utterance);
                        mainHandler.sendMessage(message);
                    }

                    @Override
                    public void onAudioData(byte[] dataPackage, SpeechSegment rawResult, Utterance utterance) {
                        Message message = Message.obtain();
                        message.what = 301;
                        Bundle bundle = new Bundle();
                        // These keys must match the ones read in case 301.
                        bundle.putByteArray("dataPackage", dataPackage);
                        bundle.putParcelable("rawResult", rawResult);
                        bundle.putParcelable("utterance", utterance);
                        message.obj = bundle;
                        mainHandler.sendMessage(message);
                    }
                });
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }
    }

    /**
     * 服务链接，发起初始文本
     * 并且初始化各个回调
     */
    private void bindService(Context context) {
        // Rebinds when there is no binder or the remote side has died; a live binder skips
        // straight to sendInitialRequest.
        if (synthesizeBinder == null || synthesizeBinder.asBinder() == null || !synthesizeBinder.asBinder().isBinderAlive()) {
            // 服务没有被连接或者断开连接
            TtsLog.debug("mSynthesizeBinder == null || !mSynthesizeBinder.isBinderAlive() ");
            TtsLog.debug("start service");
            DebugLog.info("startSynthesis", "startSynthesis", "启动服务 mSynthesizeBinder == null || !mSynthesizeBinder.isBinderAlive()");
            try {
                // 服务连接---回调初始化---发送初始文本
//                遥控器总管理，通信服务监听
                if (serviceConnection != null) {
                    try {
                        boundContext.unbindService(serviceConnection);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    serviceConnection = null;
                }
                // The application context is stored and reused for the later unbind, so binding
                // and unbinding use the same context.
                boundContext = context.getApplicationContext();
                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        TtsLog.debug("onServiceConnected ");
                        DebugLog.info("startSynthesis", "startSynthesis", "onServiceConnected,current thread=" + Thread.currentThread().getName());
                        // 拿到服务的遥控器
                        synthesizeBinder = SessionService.Stub.asInterface(service);

                        // 初始化回调
                        registerCallbacks();
                        // 发送初始文本
                        sendInitialRequest();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        TtsLog.debug("onServiceDisconnected ");
                        DebugLog.error("startSynthesis", "startSynthesis", "onServiceDisconnected,current thread=" + Thread.currentThread().getName());
                    }
                };
                // BIND_AUTO_CREATE starts the service if needed; bindService returns at once and
                // onServiceConnected runs later.
                boundContext.bindService(new Intent(boundContext, CommunicationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            } catch (Exception e) {
                DebugLog.error("startSynthesis", "startSynthesis", "启动服务异常1error=" + e.toString());
                e.printStackTrace();
                return;
            }
        }
//        如果远程服务仍然存活
        TtsLog.debug("service started");
        DebugLog.info("startSynthesis", "startSynthesis", "setListener");
        // 发送初始文本
        sendInitialRequest();
    }

    /**
     * Reads host and port from ChunkConfig on every call, so a config change applies to the next
     * connect; without a live binder it only logs.
     */
    public void sendInitialRequest() {
        try {
            if (synthesizeBinder != null && synthesizeBinder.asBinder() != null && synthesizeBinder
                    .asBinder().isBinderAlive()) {
                DebugLog.info("startSynthesis", "startSynthesis", "requestOnce,current thread=" + Thread
                        .currentThread().getName());
                TtsLog.debug("requestOnce service bound");
                String m = ChunkConfig.getInstance().getHost();
                int r = ChunkConfig.getInstance().getPort();
                synthesizeBinder.initConnect(m, r);
                return;
            }
            DebugLog.error("startSynthesis", "startSynthesis", "requestOnce mSynthesizeBinder == null || ! mSynthesizeBinder.isBinderAlive()");
            TtsLog.debug("requestOnce mSynthesizeBinder == null || ! mSynthesizeBinder.isBinderAlive() ");
        } catch (RemoteException e) {
            DebugLog.error("startSynthesis", "startSynthesis", "requestOnce RemoteException e=" + e.toString());
            TtsLog.debug("requestOnce RemoteException e=" + e);
            e.printStackTrace();
        }
    }

    /**
     * 关闭会话
     */
    public void closeSession() {

        // Cleared first, so the flag is false even when the binder is dead or the remote close
        // fails.
        sessionConnected = false;

        if (synthesizeBinder != null && synthesizeBinder.asBinder() != null && synthesizeBinder.asBinder().isBinderAlive()) {
            // 服务连接中
            DebugLog.info("RequestManager", "RequestManager", "closeSession ,current thread=" + Thread.currentThread().getName());
            try {
                // 关闭会话
                synthesizeBinder.closeSession();
            } catch (RemoteException e) {
                DebugLog.error("startSynthesis", "startSynthesis", " closeSession RemoteException e=" + e.toString());
                e.printStackTrace();
            }
        } else {
            DebugLog.error("RequestManager", "RequestManager", "closeSession mSynthesizeBinder == null or ! mSynthesizeBinder.isBinderAlive()");
        }
    }

    /**
     * 开始合成整个流程的重置启动
     */
    public void startSynthesis(Context context, VoiceBean voiceBean) {
        DebugLog.info("startSynthesis", "startSynthesis", "开始合成voiceBean=" + voiceBean + ",pid=" + Process.myPid());

//        保存要合成的内容
        setCurrentVoiceBean(voiceBean);
//        启动了初始发送字符串
        bindService(context);
    }

    public void setCurrentVoiceBean(VoiceBean voiceBean) {
        if (voiceBean == null) {
            DebugLog.error("startSynthesis", "startSynthesis", "setCurrVoiceBean currVoiceBean == null");
            return;
        }
        // A null bean or one that matches the current bean leaves the stored bean unchanged.
        if (voiceBean.matches(currentVoiceBean)) {
            TtsLog.debug("setCurrVoiceBean currVoiceBean == mCurrVoiceBean");
            DebugLog.error("startSynthesis", "startSynthesis", "setCurrVoiceBean currVoiceBean == mCurrVoiceBean");
            return;
        }
        currentVoiceBean = voiceBean;
    }

    public void setTokenPending(boolean tokenPending) {
        this.tokenPending = tokenPending;
    }

    /**
     * Forwards header and body to the service; with no live binder the request is logged and
     * dropped, not queued.
     */
    public void sendRequest(byte[] header, byte[] body) {
        if (synthesizeBinder != null && synthesizeBinder.asBinder() != null && synthesizeBinder.asBinder().isBinderAlive()) {
            try {
                synthesizeBinder.request(header, body);
                return;
            } catch (RemoteException e) {
                DebugLog.error("startSynthesis", "startSynthesis", " request RemoteException e=" + e.toString());
                e.printStackTrace();
                return;
            }
        }
        DebugLog.error("RequestManager", "RequestManager", "request " + "mSynthesizeBinder == null or ! mSynthesizeBinder.isBinderAlive()");

    }

    // 单独的初始化
    public void initialize(Context context) {
        // Binds without touching the stored bean; if the binder is already alive this still sends
        // a fresh connect request.
        bindService(context);
    }


}
