package app.auth3;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * 真正处理授权登录的接口
 */
public interface AuthMethodHandler {

    /**
     * 绑定处理授权登录的代理fragment
     *
     * @param fragment 处理授权登录的代理fragment
     */
    void onFragmentAttached(Fragment fragment);

    /**
     * @param context 授权登录的Activity
     */
    void onContextAttached(Context context);

    /**
     * Activity返回结果的回调
     *
     * @param requestCode 请求码
     * @param resultCode 响应码
     * @param data 返回的数据
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

}
