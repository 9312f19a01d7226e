/*
 * Sends analytics events for the NewHome screen through the logging methods inherited from
 * BaseAnalyticsService. Each method fires one fixed event name, and the two item clicks also
 * attach a name parameter.
 */
package app.analytics3

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

class NewHomeAnalytics(eventApi: EventApi) :
    BaseAnalyticsService(eventApi) {

    override fun getPageName(): String = "NewHome"

    /**
     * 导入书-从pc导入
     */
    fun trackImportFromPcClick() {
        logEventName("NewHome_Click_ImportFromPC")
    }

    /**
     * 导入书-从文件导入
     */
    fun trackImportFromFileClick() {
        logEventName("NewHome_Click_ImportFromFile")
    }

    fun trackFindBooksClick() {
        logEventName("NewHome_Click_FindBooks")
    }

    /**
     * 猜你喜欢-书籍
     */
    fun trackRecommendedClick(bookName: String) {
        // The book name goes under the key "name", the same key the category click uses, so only
        // the event name tells the two apart.
        logEvent("NewHome_Click_Recomended", mapOf("name" to bookName))
    }

    /**
     * 分类
     */
    fun trackCategoryClick(cateName: String) {
        logEvent("NewHome_Click_Category", mapOf("name" to cateName))
    }

    fun trackPageShow() {
        logEventName("NewHome_Show_Page")
    }
}
