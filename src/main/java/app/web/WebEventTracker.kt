/*
 * Logs Web page analytics events through BaseAnalyticsService and reports the page name "Web".
 */
package app.web

import analytics.BaseAnalyticsService
import analyticsapi.EventApi
import com.solviria.app.core.extensions.toMap
import org.json.JSONObject

class WebEventTracker(eventApi: EventApi) : BaseAnalyticsService(eventApi) {
    override fun getPageName() = "Web"

    /**
     * Web 页面的埋点
     * @param eventName 埋点事件名
     * @param properties 一些自定义参数
     */
    fun trackEvent(eventName: String, properties: JSONObject?) {
        // A null JSONObject is passed on as a null map.
        logEvent(eventName, properties?.toMap())
    }
}
