/*
 * Reports category-page analytics events through the inherited logEvent and logEventName helpers,
 * passing the book or page name as the only parameter when there is one.
 */
package category

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

/**
 * 分类页埋点服务
 *
 * 事件命名规范：{模块名}_{动作}_{目标}
 */
class CategoryAnalytics(eventApi: EventApi) : BaseAnalyticsService(eventApi) {

    override fun getPageName(): String = "Category"

    /**
     * 上报书籍点击埋点
     * @param name 书籍名称
     */
    fun trackBookClick(name: String) {
        logEvent(
            "Category_Click_Book",
            mapOf(
                "name" to name
            )
        )
    }

    /**
     * 上报分类页面展示埋点
     */
    fun trackPageView(name: String? = null) {
        // A null name sends the show event with no parameter map at all, rather than a map holding
        // a null value.
        if (name != null) {
            logEvent(
                "Category_Show_Page",
                mapOf(
                    "name" to name
                )
            )
        } else {
            logEventName("Category_Show_Page")
        }
    }

    companion object {
        private const val pageName = "Category"
    }
}
