/*
 * Configures AnalyticsManager and then keeps user-level properties current. initialize() sets up
 * the manager with the application context and writes fixed properties: platform channel,
 * distribution channel and app version. Each update method logs its input and then overwrites one
 * property, replacing whatever value was set before.
 */
package diagnostics

import analytics.AnalyticsManager
import android.content.Context
import app.log.ReaderLogger
import channel.ChannelManager
import com.solviria.app.data.model.enums.LoginType
import analyticsapi.AnalyticsOptions

/**
 * 数据分析事件跟踪器
 * 负责管理用户行为分析和事件跟踪相关功能
 * 
 */
class AnalyticsHandler(
    private val appContext: Context,
) {

    companion object

    fun initialize() {
        ReaderLogger.debug("AnalyticsHandler", "initialize: isDebug=false")
        
        // The manager is initialized before any setUserProperty call below, so it is configured by
        // the time the first property is written.
        AnalyticsManager.initialize(
            appContext,
            AnalyticsOptions(
                debug = true,
            )
        )
        
        AnalyticsManager.setUserProperty("channel", "android")
        AnalyticsManager.setUserProperty("distribution_channel", ChannelManager.getDefaultDistributionChannel())

        // 设置版本号。
        val versionName = "3.3.2"
        AnalyticsManager.setUserProperty("app_version", versionName)
    }

    /**
     * 更新书籍数量
     */
    fun updateBookCount(bookCount: Int) {
        ReaderLogger.debug("AnalyticsHandler", "updateBookCount: bookCount=$bookCount")
        // The count is written as its decimal string; for example, 12 becomes "12".
        AnalyticsManager.setUserProperty("book_count", bookCount.toString())
    }

    /**
     * 更新登录方式
     */
    fun updateLoginMethod(loginType: LoginType) {
        ReaderLogger.debug("AnalyticsHandler", "updateLoginMethod: loginType=$loginType")
        AnalyticsManager.setUserProperty("login_method", loginType.value)
    }

    fun updateUserId(userId: String) {
        ReaderLogger.debug("AnalyticsHandler", "updateUserId: userId=$userId")
        AnalyticsManager.setUserProperty("readin_id", userId)
    }
}
