/*
 * Analytics service for the "Reader" page. cancelLoading calls trackCancelOpenBook, which logs the
 * cancel-open-book click.
 */
package com.solviria.app.page.book.loading

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

// 埋点类
class ReaderEventTracker(eventApi: EventApi): BaseAnalyticsService(eventApi) {
    override fun getPageName(): String {
        return "Reader"
    }

    /**
     *    CancelOpenBook | 取消打开书籍
     */
    fun trackCancelOpenBook() {
        logEventName("Reader_Click_CancelOpenBook")
    }
}
