/*
 * Routes third-party sign-in by a method key. launchSignInFlow checks the listener, Play Services
 * and the key, builds the handler class by reflection with the activity and a callback, and hands
 * it a headless proxy fragment. When the handler reports a credential, handleAuthResult passes it
 * to a lazily created FirebaseAuthHandler. launchSignIn first signs out of Firebase, then builds
 * the handler with a callback that reports an AuthSignOutResult, and calls onContextAttached. Both
 * paths share handlerClasses and the firebaseHandler field.
 */
package app.auth3;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.ReaderLogger;
import app.signin.GoogleIdentitySignIn;
import app.signin.GoogleLegacySignIn;

import authapi.AuthSignOutResult;
import authapi.SignInLauncher;
import authapi.SignInResult;
import authapi.SignInResultListener;
import authapi.SignInStateListener;

import com.google.firebase.auth.AuthCredential;
import com.solviria.app.auth.internal.AuthProxyFragment;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * 统一对第三方授权登录的管理
 */
public class ThirdPartAuthManager implements SignInLauncher {

    /**
     * Maps each method key to a handler class. Every class here must declare a public (Activity,
     * AuthListener) constructor, or newInstance3 cannot find it.
     */
    private Map<String, Class<? extends AuthHandlerBase>> handlerClasses = new HashMap<>();

    private FirebaseAuthHandler firebaseHandler;

    /**
     * Only "google" and "old_google" are registered. Both launch methods stop on any other key.
     */
    public ThirdPartAuthManager() {
        handlerClasses.put("google", GoogleIdentitySignIn.class);
        handlerClasses.put("old_google", GoogleLegacySignIn.class); // 老的授权登录
    }

    /**
     * 获取代理fragment，没有时创建并添加
     */
    private AuthProxyFragment getAuthProxyFragment(AppCompatActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The fragment is looked up by tag, so repeated sign-ins reuse one proxy instead of adding
        // more.
        Fragment fragment = fragmentManager.findFragmentByTag("AuthProxyFragment");
        if (fragment == null) {
            fragment = AuthProxyFragment.newInstance();
            // commitAllowingStateLoss lets the add go through even after the state has been saved.
            // The commit is only queued, so a second call made before it runs will not yet find
            // the fragment by its tag.
            fragmentManager.beginTransaction().add(fragment, "AuthProxyFragment").commitAllowingStateLoss();
        }
        return (AuthProxyFragment)fragment;
    }

    /**
     * 根据类名来实例化
     *
     * @param clazz 实例化的对象类
     * @param paramClass 构造函数的参数类
     * @param args 构造函数的参数
     * @return 实例化的对象，失败时为null
     */
    public static <T> T newInstance3(Class<T> clazz, Class[] paramClass, Object[] args) {
        // Any reflection failure is printed and turned into a null return. Examples are a missing
        // public constructor, an abstract class, or an exception thrown by the constructor.
        T obj = null;

        try {
            // getConstructor matches the declared parameter types exactly. The handler must
            // therefore declare (Activity, AuthListener), not a subtype such as AppCompatActivity.
            Constructor<T> constructor = clazz.getConstructor(paramClass);
            obj = constructor.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    private FirebaseAuthHandler getFirebaseHandler() {
        // Created on the first successful third-party result. Until then, launchSignIn has no
        // Firebase session to sign out.
        if (firebaseHandler == null) {
            firebaseHandler = new FirebaseAuthHandler();
        }
        return firebaseHandler;
    }

    /**
     * 检测GooglePlayService是否可用
     */
    private boolean isGoogleServicesAvailable(Context context) {

        int available = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context);

        // 0 is ConnectionResult.SUCCESS. Any other status, such as Play Services missing or
        // outdated, counts as unavailable.
        return available == 0;

    }

    /**
     * 处理第三方授权登录的结果
     *
     * @param listener 授权登录进度的监听器
     * @param activity 授权登录的Activity
     * @param result 第三方登录的结果
     */
    private void handleAuthResult(SignInStateListener listener, AppCompatActivity activity, AuthListener.AuthResult result) {

        int code = result.getCode();
        AuthCredential credential = result.getCredential();

        // The listener is never null here, because launchSignInFlow returns early when it is. On
        // code 0 the listener first gets onStart, and the Firebase outcome arrives later through
        // the same listener. Any other code is forwarded unchanged, with the handler's message,
        // and Firebase is not called.
        if (code == 0) {
            listener.onStart();
            getFirebaseHandler().signIn(activity, credential, listener);
        } else {
            listener.onSignInResult(new SignInResult(code, result.getMessage()));
        }
    }

    /**
     * 处理第三方注销的结果
     *
     * @param listener 授权注销进度的监听器
     * @param result 第三方登录的结果
     */
    private static void handleSignOutResult(SignInResultListener listener, AuthListener.AuthResult result) {

        int code = result.getCode();
        String msg = result.getMessage();

        ReaderLogger.debug("ThirdPartAuth", "signOut diffMethodAuthCompleteListener resultCode=" + code + ",resultMsg=" + msg);

        // The listener can be null here, because launchSignIn never checks it.
        if (null != listener) {
            listener.onSignInResult(new AuthSignOutResult(code, msg));
        }
    }

    @Override
    public void launchSignIn(AppCompatActivity activity, String authMethod, SignInResultListener listener) {

        ReaderLogger.debug("ThirdPartAuth", "signOut authMethod=" + authMethod);

        // A null activity or an empty method key returns without calling the listener.
        if (null == activity) {
            ReaderLogger.error("ThirdPartAuth", "signOut activity is null");
            return;
        }

        if (TextUtils.isEmpty(authMethod)) {
            ReaderLogger.error("ThirdPartAuth", "signOut authMethod is null");
            return;
        }

        // 先注销firebase账号
        if (null != firebaseHandler){
            firebaseHandler.signOut();
        }

        Class<? extends AuthHandlerBase> authHandlerClass = handlerClasses.get(authMethod);

        if (null == authHandlerClass) {
            ReaderLogger.error("ThirdPartAuth", "signOut authHandlerClass not supported authMethod=" + authMethod);
            return;
        }

        // Every result this handler reports, sign-in ones included, reaches the listener wrapped
        // as an AuthSignOutResult.
        AuthListener diffMethodAuthCompleteListener = result -> handleSignOutResult(listener, result);
        Class[] paramClass = new Class[]{Activity.class, AuthListener.class};
        Object[] params = new Object[]{activity, diffMethodAuthCompleteListener};

        // 执行了handler的构造函数
        AuthMethodHandler methodHandler = newInstance3(authHandlerClass, paramClass, params);
        // This path calls only onContextAttached; it creates no proxy fragment and attaches none.
        methodHandler.onContextAttached(activity);
    }

    @Override
    public void launchSignInFlow(AppCompatActivity activity, String authMethod, SignInStateListener listener) {
        ReaderLogger.debug("ThirdPartAuth", "signIn activity=" + activity + ",authMethod=" + authMethod);

        if (null == listener) {
            ReaderLogger.error("ThirdPartAuth", "signIn listener is null");
            return;
        }

        // Play Services is checked before the key, so on a device without it even an empty key is
        // reported as unavailable.
        if (!isGoogleServicesAvailable(activity)) {
            ReaderLogger.error("ThirdPartAuth", "signIn: google services is unavailable");
            listener.onSignInResult(new SignInResult(-1, "google services is unavailable"));
            return;
        }

        if (TextUtils.isEmpty(authMethod)) {
            ReaderLogger.error("ThirdPartAuth", "signIn authMethod is null");
            listener.onSignInResult(new SignInResult(-1, "signIn authMethod is null"));
            return;
        }

        Class<? extends AuthHandlerBase> authHandlerClass = handlerClasses.get(authMethod);
        // An unregistered key returns without notifying the listener, unlike the two checks above,
        // which report -1.
        if (null == authHandlerClass) {
            ReaderLogger.error("ThirdPartAuth", "signIn authHandlerClass not supported authMethod=" + authMethod);
            return;
        }

        // The fragment is obtained before the handler is built, so it can be registered as the
        // result target and then passed to onFragmentAttached.
        AuthProxyFragment fragment = getAuthProxyFragment(activity);

        AuthListener diffMethodAuthCompleteListener = result -> handleAuthResult(listener, activity, result);
        Class[] paramClass = new Class[]{Activity.class, AuthListener.class};
        Object[] params = new Object[]{activity, diffMethodAuthCompleteListener};

        AuthMethodHandler methodHandler = newInstance3(authHandlerClass, paramClass, params);

        fragment.setResultListener(methodHandler);

        methodHandler.onFragmentAttached(fragment);
    }

}
