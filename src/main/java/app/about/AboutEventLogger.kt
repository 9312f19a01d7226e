/*
 * Reports About-page analytics through the base service; getPageName supplies the page name and
 * logUpdateClick sends the offered version.
 */
package app.about

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

class AboutEventLogger(
    eventApi: EventApi
) : BaseAnalyticsService(eventApi) {

    override fun getPageName(): String = "About"

    fun logUpdateClick(newVersion: String) {
        logEvent("About_Click_Update", mapOf("new_version" to newVersion))
    }


}
