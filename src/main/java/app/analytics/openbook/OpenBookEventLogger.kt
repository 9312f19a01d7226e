/*
 * Logs analytics events for the page named "OpenBook" through the BaseAnalyticsService methods,
 * each event optionally carrying the book name as a "name" parameter.
 */
package app.analytics.openbook

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

class OpenBookEventLogger(eventApi: EventApi) : BaseAnalyticsService(eventApi) {
    override fun getPageName(): String {
        return "OpenBook"
    }
    
    /**
     * 点击添加
     */
    fun clickAdd(name: String) {
        logEvent("OpenBook_Click_Add", mapOf("name" to name))
    }
    
    /**
     * 点击阅读
     */
    fun clickRead(name: String) {
        logEvent("OpenBook_Click_Read", mapOf("name" to name))
    }
    
    /**
     * 显示页
     */
    fun showPage(name: String? = null) {
        // When no name is given, the same event name is logged with no parameter map, so page
        // views with and without a name share one event.
        if (name != null) {
            logEvent("OpenBook_Show_Page", mapOf("name" to name))
        } else {
            logEventName("OpenBook_Show_Page")
        }
    }

}
