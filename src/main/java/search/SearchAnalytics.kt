/*
 * Records search-screen analytics through BaseAnalyticsService, each method sending one fixed
 * event name. Some events carry no payload (logEventName), and others add a small parameter map
 * (logEvent) whose values are sometimes converted before sending.
 */
package search

import analytics.BaseAnalyticsService
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import analyticsapi.EventApi
import kotlin.math.round

class SearchAnalytics(eventApi: EventApi) : BaseAnalyticsService(eventApi) {
    override fun getPageName() = "Search"

    fun showPage(){
        logEventName("Search_Show_Page")
    }

    fun showStoreSettings(){
        logEventName("Search_Show_StoreSettings")
    }

    fun clickStoreSettings(){
        logEventName("Search_Click_StoreSettings")
    }

    fun submitStoreSettings(bookSourceCount : Int, captureCountEachSource : Int){
        logEvent("Search_Click_SubmitStoreSettings",
            mapOf(
                "store_count" to bookSourceCount,
                "books_per_store" to captureCountEachSource
            )
        )
    }

    fun clickSearch(searchKeyword : String){
        logEvent("Search_Click_Search", mapOf("search_keyword" to searchKeyword))
    }

    fun clickDeleteHistory(){
        logEventName("Search_Click_DeleteHistory")
    }

    fun clickHistoryWord(){
        logEventName("Search_Click_HistoryWord")
    }

    fun clickStopSearch(){
        logEventName("Search_Click_StopSearch")
    }

    /**
     * The response time is sent unchanged, with no scaling or rounding.
     */
    fun reportFirstStoreLoaded(responseTime : Long){
        logEvent("Search_Result_FirstStoreLoaded", mapOf("response_time" to responseTime))
    }

    fun clickExpandSearch(){
        logEventName("Search_Click_ExpandSearch")
    }

    fun clickBook(index : Int){
        // The index is zero-based, but the reported order is one-based: index 0 is logged as
        // book_order 1.
        logEvent("Search_Click_Book", mapOf("book_order" to index + 1))
    }

    fun reportBookLoad(duration : Long){
        // Divides by 1000.0 and rounds to the nearest whole Double, with ties going to the even
        // value: 2600 gives 3.0 and 2500 gives 2.0.
        logEvent("Search_Result_BookLoad", mapOf("book_load_duration" to round(duration / 1000.0)))
    }

    fun reportSearchType(searchMode: SearchMode){
        // TRADITIONAL and ADVANCE both report "precise", and UNKNOWN reports an empty string. This
        // when is an exhaustive expression, so a new SearchMode constant needs a branch here.
        logEvent("Search_Result_ReportSearchType", mapOf("search_type" to when(searchMode){
            SearchMode.UNKNOWN -> ""
            SearchMode.TRADITIONAL , SearchMode.ADVANCE -> "precise"
            SearchMode.AI -> "ai_search"
        }))
    }
}
