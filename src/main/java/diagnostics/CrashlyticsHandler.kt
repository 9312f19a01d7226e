/*
 * Sets up Firebase Crashlytics reporting and attaches app-specific context to later reports.
 * initialize() enables the CrashHandler helper, turns collection on, and records the device's heap
 * limits as custom keys. updateUserId and updateUsername tag reports with the current user. All
 * methods reach Crashlytics through FirebaseCrashlytics.getInstance(), so they share one
 * process-wide instance.
 */
package diagnostics

import android.content.Context
import app.log.ReaderLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.solviria.app.core.utils.CrashHandler

/**
 * Crashlytics 管理器
 * 负责管理 Firebase Crashlytics 相关功能
 */
class CrashlyticsHandler(
    private val appContext: Context,
) {
    /**
     * The helper is created lazily, on its first use in initialize().
     */
    private val helper by lazy { CrashHandler(appContext) }
    
    companion object
    
    /**
     * 初始化 Crashlytics Handler 配置
     */
    fun initialize() {
        ReaderLogger.debug("CrashlyticsHandler", "initialize: isDebug=false")
        
        // 设置自定义异常处理器
        helper.enableCrashHandler(false)
        
        // 启用崩溃收集
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        recordHeapMemoryClass()
    }

    private fun recordHeapMemoryClass() {
        // as? yields null instead of throwing when the service is missing or of another type, and
        // then no memory keys are recorded.
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        if (activityManager == null) {
            ReaderLogger.warn("CrashlyticsHandler", "recordHeapMemoryClass: ActivityManager unavailable")
            return
        }
        // Both values are in megabytes. largeMemoryClass is the limit that applies when the app
        // requests a large heap.
        val memoryClassMb = activityManager.memoryClass
        val largeMemoryClassMb = activityManager.largeMemoryClass
        ReaderLogger.debug(
            "CrashlyticsHandler",
            "recordHeapMemoryClass: memoryClassMb=$memoryClassMb largeMemoryClassMb=$largeMemoryClassMb",
        )
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("memory_class_mb", memoryClassMb)
            setCustomKey("large_memory_class_mb", largeMemoryClassMb)
        }
    }

    /**
     * 更新用户ID信息
     * @param userId 用户ID
     */
    fun updateUserId(userId: String) {
        ReaderLogger.debug("CrashlyticsHandler", "updateUserId: userId=$userId")
        FirebaseCrashlytics.getInstance().apply {
            setUserId(userId)
        }
        
    }
    
    /**
     * 更新用户信息
     * @param username 用户名
     */
    fun updateUsername(username: String) {
        ReaderLogger.debug("CrashlyticsHandler", "updateUsername: username=$username")
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("username", username)
        }
        
    }
}
