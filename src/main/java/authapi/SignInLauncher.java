package authapi;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 登录能力
 */
public interface SignInLauncher {

    /**
     * 拉起登录能力
     * @param activity 当前activity
     * @param vendorName 第三方类型
     * @param callback 拉起后登录结果监听
     */
    void launchSignIn(AppCompatActivity activity, String vendorName, SignInResultListener callback);

    /**
     * 拉起登录能力
     * @param activity 当前activity
     * @param vendorName 第三方类型
     * @param callback 拉起后登录结果监听
     */
    void launchSignInFlow(AppCompatActivity activity, String vendorName, SignInStateListener callback);
}
