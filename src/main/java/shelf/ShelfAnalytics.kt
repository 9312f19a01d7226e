package shelf

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

/**
 * Analytics of the library (shelf) tab; a group's page reports through CollectionAnalytics.
 */
class ShelfAnalytics(eventApi: EventApi) : BaseAnalyticsService(eventApi) {
    override fun getPageName(): String = "Library"

    /** The library tab became visible (onResume, no group open). */
    fun trackLibraryShow() {
        logEventName("Library_Show_Page")
    }
}
