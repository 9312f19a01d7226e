package authapi;

import app.auth3.ThirdPartAuthManager;

/**
 * 单例Manager
 */
public class SignInManager {
    /**
     * Checked twice, outside and inside the lock; the field is volatile, so a thread never
     * sees a reference to an object that is not fully built.
     */
    private static volatile SignInLauncher instance;

    /**
     * 获取单例
     */
    public static SignInLauncher getInstance() {
        if (null == instance) {
            synchronized (SignInManager.class) {
                if (null == instance) {
                    // Always a ThirdPartAuthManager; this is the only place the implementation is
                    // chosen.
                    instance = new ThirdPartAuthManager();
                }
            }
        }
        return instance;
    }

}
