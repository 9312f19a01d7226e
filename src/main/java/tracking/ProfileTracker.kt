package tracking

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

/**
 * Analytics events of the Profile page (ProfileViewModel): page shown, share entry, avatar taps.
 */
class ProfileTracker(
    eventApi: EventApi
) : BaseAnalyticsService(eventApi) {
    override fun getPageName(): String = "Profile"

    /** The page became visible again (onResume). */
    fun trackResume() {
        logEventName("Profile_Show_Page")
    }

    fun trackShareClick() {
        logEventName("Profile_Click_Share")
    }

    /** Avatar tap of a logged-in user: opens the settings page. */
    fun trackAvatarSettingsClick() {
        logEventName("Profile_Click_AvatarSettings")
    }

    /** Avatar tap of a guest: opens the login page. */
    fun trackAvatarLoginClick() {
        logEventName("Profile_Click_AvatarLogin")
    }
}
