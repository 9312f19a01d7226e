package analytics.rn

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

/**
 * RN 页面的事件埋点处理类
 *
 */
internal class RnAnalyticsEventTracker(
    analyticsEventApi: EventApi,
): BaseAnalyticsService(analyticsEventApi) {
    /**
     * Page name sent with every event from this tracker; RN screens share the one value.
     */
    override fun getPageName(): String = "RN"

    /** Sends an event the RN side named, with its properties and the page name. */
    fun trackEvent(eventName: String, properties: Map<String, Any?>) = logEvent(eventName, properties)
}
