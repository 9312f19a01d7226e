/*
 * Reports user actions on the collection screen as named analytics events through the inherited
 * logEventName and logEvent helpers, with the page name "Collection". Plain clicks send only an
 * event name, and the other calls first build a small map of counts and names.
 */
package app.track.collection

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

class CollectionAnalytics(eventApi: EventApi) : BaseAnalyticsService(eventApi) {
    override fun getPageName(): String = "Collection"

    fun trackClickBatchShare() {
        logEventName("Collection_Click_BatchShare")
    }

    /**
     * result and booksName are sent unchanged under the keys "result" and "name".
     */
    fun trackBatchShareResult(result: String, booksName: String) {
        val map = mapOf(
            "result" to result,
            "name" to booksName
        )
        logEvent("Collection_Result_BatchShare", map)
    }

    fun trackClickDelete(deleteCount: Int) {
        val map = mapOf(
            "book_count" to deleteCount
        )
        logEvent("Collection_Click_Delete", map)
    }

    /**
     * One event carries the number of books moved and both collection names.
     */
    fun trackMoveLogic(bookCount: Int, originName: String, newName: String) {
        val map = mapOf(
            "book_count" to bookCount,
            "original_collection_name" to originName,
            "new_collection_name" to newName
        )
        logEvent("Collection_Logic_Move", map)
    }

    fun trackClickMoveNewCollection() {
        logEventName("Collection_Click_MoveNewCollection")
    }

    fun trackClickMove() {
        logEventName("Collection_Click_Move")
    }

    fun trackClickRename() {
        logEventName("Collection_Click_Rename")
    }

    /**
     * oldName and newName go out under the keys original_book_name and new_book_name.
     */
    fun trackSaveRename(oldName: String, newName: String) {
        val map = mapOf(
            "original_book_name" to oldName,
            "new_book_name" to newName
        )
        logEvent("Collection_Click_SaveRename", map)
    }

    fun trackClickSelect() {
        logEventName("Collection_Click_Select")
    }

    fun trackLongPressBook() {
        logEventName("Collection_LongPress_Book")
    }

    fun trackShowPage() {
        logEventName("Collection_Show_Page")
    }
}
