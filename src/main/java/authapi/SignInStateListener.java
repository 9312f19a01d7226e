package authapi;

/**
 * 跳转到登录页前返回的回调
 */
public interface SignInStateListener {

    /**
     * 拉起登录前的回调
     */
    void onStart();


    /**
     * 从登录页返回后的登录结果回调
     * @param result 登录结果
     */
    void onSignInResult(SignInResult result);
}
