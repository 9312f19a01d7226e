/*
 * Base class for sign-in handlers. It keeps the activity and result listener passed to its
 * constructor. Its helpers wrap each outcome in an AuthListener.AuthResult: code 0 for success and
 * sign-out, and -1 for failure and error.
 */
package app.auth3;

import android.app.Activity;

import com.google.firebase.auth.AuthCredential;

/**
 * 授权登录的基类
 */
public abstract class AuthHandlerBase implements AuthMethodHandler {

    /**
     * Holds the simple name of the concrete subclass, not of this base, because getClass is
     * resolved on the runtime instance.
     */
    protected final String tag = getClass().getSimpleName();

    protected Activity activity;

    protected AuthListener listener; // 授权登录结果的监听器

    public AuthHandlerBase(Activity activity, AuthListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * 回调授权失败的消息
     *
     * @param listener 授权登录进度的监听器
     * @param reason 授权失败的原因
     */
    protected void notifyFailure(AuthListener listener, String reason) {
        // Each helper takes the listener as an argument instead of reading the field. A null
        // argument makes the call do nothing.
        if (null != listener) {
            listener.onAuthResult(new AuthListener.AuthResult(-1, reason));
        }
    }

    /**
     * 回调授权成功的消息
     *
     * @param listener 授权登录进度的监听器
     * @param credential authCredential
     */
    protected void notifySuccess(AuthListener listener, AuthCredential credential) {
        if (null != listener) {
            listener.onAuthResult(new AuthListener.AuthResult(0, null, credential));
        }
    }

    /**
     * 回调授权错误的消息
     *
     * @param listener 授权登录进度的监听器
     * @param reason 错误的原因
     */
    protected void notifyError(AuthListener listener, String reason) {
        if (null != listener) {
            // Builds exactly the same result as notifyFailure, so a receiver cannot tell an error
            // from a failure by its code or its shape.
            listener.onAuthResult(new AuthListener.AuthResult(-1, reason));
        }
    }

    /**
     * 第三方登录注销成功的消息
     *
     * @param listener 授权登录进度的监听器
     */
    protected void notifySignOut(AuthListener listener) {
        if (null != listener) {
            listener.onAuthResult(new AuthListener.AuthResult(0, "sign out success"));
        }
    }

}
