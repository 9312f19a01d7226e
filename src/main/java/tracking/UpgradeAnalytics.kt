package tracking

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

/**
 * Reports the app upgrade dialog's events (AppUpgradeDialogTask), tagged with the page name
 * "Upgrade"; AnalyticsManager.getTypedService creates it with its EventApi.
 */
class UpgradeAnalytics(
    eventApi: EventApi
) : BaseAnalyticsService(eventApi) {

    override fun getPageName(): String = "Upgrade"

    fun trackUpgradeShow(newVersion: String) {
        logEvent("Upgrade_Dialog_Show", mapOf("new_version" to newVersion))
    }

    fun trackUpgradeConfirm(newVersion: String) {
        logEvent("Upgrade_Dialog_Confirm", mapOf("new_version" to newVersion))
    }
}
