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
}
