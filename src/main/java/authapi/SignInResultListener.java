package authapi;

/**
 * 登录结果回调
 */
public interface SignInResultListener {

    /**
     * 登录结果回调
     * @param result 登录结果
     */
    void onSignInResult(AuthSignOutResult result);
}
