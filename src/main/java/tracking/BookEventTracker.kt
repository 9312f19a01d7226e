/*
 * Reports book-page analytics events through the base analytics service and overrides the page
 * name as "Book". Most methods send a fixed event name with the store name under store_name and
 * the file extension under format. trackMoreEditions sends only the event name, and
 * trackPageLoaded sends only the store name.
 */
package tracking

import analytics.BaseAnalyticsService
import com.solviria.app.data.model.domain.book.BookFileType
import analyticsapi.EventApi
import kotlin.math.round

class BookEventTracker(eventApi: EventApi) : BaseAnalyticsService(eventApi) {

    override fun getPageName(): String = "Book"

    fun trackCloseAlert(bookFileType: BookFileType, storeName: String) {
        logEvent("Book_Click_CloseAlert", mapOf("store_name" to storeName, "format" to bookFileType.extension))
    }

    fun trackDownloadConfirm(bookFileType: BookFileType, storeName: String) {
        logEvent("Book_Click_DownloadConfirm", mapOf("store_name" to storeName, "format" to bookFileType.extension))
    }

    fun trackLeaveConfirm(bookFileType: BookFileType, storeName: String) {
        logEvent("Book_Click_LeaveConfirm", mapOf("store_name" to storeName, "format" to bookFileType.extension))
    }

    fun trackMoreEditions() {
        logEventName("Book_Click_MoreEditions")
    }

    /**
     * Takes the extension string directly rather than a BookFileType, but sends it under the same
     * format key.
     */
    fun trackAddToShelf(extension: String, storeName: String) {
        logEvent("Book_Result_AddToShelf", mapOf("store_name" to storeName, "format" to extension))
    }
    fun trackPageLoadDuration(storeName: String, duration: Long) {
        // kotlin.math.round rounds half to even, so 1500 ms becomes 1.5 and then 2.0, and 2500 ms
        // becomes 2.5 and also 2.0. The store name goes under result_type here, not store_name.
        val key = "book_page_load_duration"
        // duration is given in milliseconds and reported in seconds
        logEvent("Book_Result_BookpageLoad", mapOf("result_type" to storeName, key to round(duration / 1000.0)))
    }

    fun trackDownloadStart(bookFileType: BookFileType, storeName: String) {
        logEvent("Book_Result_DownloadStart", mapOf("store_name" to storeName, "format" to bookFileType.extension))
    }

    fun trackPageLoaded(storeName: String) {
        logEvent("Book_Result_PageLoaded", mapOf("store_name" to storeName))
    }

    fun trackProcessComplete(bookFileType: BookFileType, storeName: String) {
        logEvent("Book_Result_ProcessComplete", mapOf("store_name" to storeName, "format" to bookFileType.extension))
    }

    fun trackCancelDownloadAlert(bookFileType: BookFileType, storeName: String) {
        logEvent("Book_Show_CancelDownloadAlert", mapOf("store_name" to storeName, "format" to bookFileType.extension))
    }

    /**
     * Uses the same parameters as the other alert events, so the format field holds the extension
     * of the unsupported file type.
     */
    fun trackUnsupportedAlert(bookFileType: BookFileType, storeName: String) {
        logEvent("Book_Show_UnsupportedAlert", mapOf("store_name" to storeName, "format" to bookFileType.extension))
    }
}
