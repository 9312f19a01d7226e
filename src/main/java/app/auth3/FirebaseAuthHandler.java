/*
 * Exchanges a third-party AuthCredential for a Firebase session and reports the signed-in user to
 * a SignInStateListener. signIn starts signInWithCredential. On completion, handleSignInResult
 * reads the current user, and createUserInfo builds a UserInfo2 from the ID token, name, email,
 * phone and avatar. The listener then receives code 0 with that info, or -1 with a reason. signOut
 * clears the session on the shared FirebaseAuth instance.
 */
package app.auth3;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import app.log.ReaderLogger;

import authapi.SignInResult;
import authapi.SignInStateListener;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

/**
 * 利用Firebase授权的逻辑
 */
public class FirebaseAuthHandler {

    private FirebaseAuth firebaseAuth;

    public FirebaseAuthHandler() {
        // getInstance returns the shared FirebaseAuth of the default Firebase app, so signing out
        // through this handler ends that app-wide session.
        firebaseAuth = FirebaseAuth.getInstance();
    }

    /**
     * 回调失败的消息
     * @param listener 授权结果监听者
     * @param reason 失败原因
     */
    private void notifyFailure(SignInStateListener listener, String reason) {
        if (null != listener) {
            listener.onSignInResult(new SignInResult(-1, reason));
        }
    }

    /**
     * 回调成功的消息
     * @param listener 授权结果监听者
     * @param userInfo 登录用户的基本信息
     */
    private void notifySuccess(SignInStateListener listener, SignInResult.UserInfo2 userInfo) {
        if (null != listener) {
            listener.onSignInResult(new SignInResult(0, null, userInfo));
        }
    }

    /**
     * 创建用户信息
     *
     * @param user 用户
     * @return 用户信息
     */
    private SignInResult.UserInfo2 createUserInfo(FirebaseUser user) {

        // Null means failure here. It is returned for a null user, or when any step below throws.
        SignInResult.UserInfo2 userInfo = null;

        if (user == null) {
            return userInfo;
        }

        try {
            String userAvatar = null;
            String userIDToken = null;

            // This inner catch keeps a bad photo URL from losing the whole user info. In that case
            // the avatar stays null.
            try {
                Uri photoUri = user.getPhotoUrl();
                ReaderLogger.debug("FirebaseAuthHandler","createUserInfo photoUri: " + photoUri);
                userAvatar = photoUri != null ? photoUri.toString() : null;
            } catch (Exception e) {
                ReaderLogger.error("FirebaseAuthHandler", Log.getStackTraceString(e));
            }
            // 令牌授权（从firebase auth 的 API）
            Task<GetTokenResult> getTokenResultTask = user.getIdToken(false);
            // getResult does not wait for the task. If the token task has not completed, or has
            // failed, getResult throws; the outer catch logs the exception and the method returns
            // null.
            GetTokenResult getTokenResult = getTokenResultTask.getResult();
            userIDToken = getTokenResult.getToken();
            userInfo = new SignInResult.UserInfo2(userIDToken, user.getDisplayName(), user.getEmail(), user.getPhoneNumber(), userAvatar);
        } catch (Exception e) {
            ReaderLogger.error("FirebaseAuthHandler", Log.getStackTraceString(e));
        }

        return userInfo;
    }

    /***
     * 处理登录结果
     *
     * @param listener 授权结果监听着
     * @param task 登录任务
     */
    private void handleSignInResult(SignInStateListener listener, Task<AuthResult> task) {
        if (task.isSuccessful()) {
            ReaderLogger.debug("FirebaseAuthHandler", "signInWithCredential:success");
            // The user is read from FirebaseAuth, not from the task's AuthResult.
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

            SignInResult.UserInfo2 userInfo = createUserInfo(firebaseUser);
            // A successful Firebase sign-in is still reported as failure (-1) when createUserInfo
            // returned null, for example because it caught an exception.
            if (null == userInfo) {
                notifyFailure(listener, "signInWithCredential:success but userInfo is null");
                return;
            }
            notifySuccess(listener, userInfo);
        } else {
            // sign in failed
            notifyFailure(listener, Log.getStackTraceString(task.getException()));
        }
    }

    /**
     * 登录
     *
     * @param activity 授权登录的Activity
     * @param authCredential 授权凭证
     * @param listener 授权结果监听者
     */
    public void signIn(Activity activity, AuthCredential authCredential, SignInStateListener listener) {

        ReaderLogger.debug("FirebaseAuthHandler", "signIn");

        // A null credential fails at once with code -1, and Firebase is never called.
        if (null == authCredential) {
            notifyFailure(listener, "signIn failed: authCredential is null");
            return;
        }

        // A listener registered with an activity is removed when that activity stops. If sign-in
        // finishes after that, handleSignInResult never runs and the listener hears nothing.
        firebaseAuth.signInWithCredential(authCredential)
                .addOnCompleteListener(activity, task -> handleSignInResult(listener, task));
    }

    /**
     * 注销
     */
    public void signOut() {
        ReaderLogger.debug("FirebaseAuthHandler", "signOut");
        // Clears only the Firebase session and notifies no listener.
        firebaseAuth.signOut();
    }

}
