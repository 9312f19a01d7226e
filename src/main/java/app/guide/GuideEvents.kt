/*
 * Reports splash privacy-dialog and guide-page actions to analytics. Each method passes a fixed
 * event name to the inherited logEventName, and getPageName supplies the page name "Guide".
 */
package app.guide

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

/**
 * 引导页面相关事件
 */
class GuideEvents(eventApi: EventApi) : BaseAnalyticsService(eventApi) {
    
    override fun getPageName(): String = "Guide"
    
    // --- 隐私权限弹窗 ---

    /**
     * 用户同意隐私与权限弹窗
     */
    fun onSplashAgreePrivacyClick() {
        logEventName("Splash_Click_AgreePrivacy")
    }

    /**
     * 用户拒绝隐私与权限弹窗
     */
    fun onSplashRejectPrivacyClick() {
        logEventName("Splash_Click_RejectPrivacy")
    }
    
    // --- 引导页面 ---

    /**
     * 用户点击开始使用
     */
    fun onGuideStartClick() {
        logEventName("Guide_Click_Start")
    }

    /**
     * 引导页面展示
     */
    fun onGuidePageShow() {
        logEventName("Guide_Show_Page")
    }
}
