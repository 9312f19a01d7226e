/*
 * Sends analytics events for the Account page through the base service. Most methods log a fixed
 * event name with no parameters. showAccountPage adds a status parameter derived from the email
 * binding state.
 */
package events

import analytics.BaseAnalyticsService
import com.solviria.app.data.model.enums.EmailBindState
import analyticsapi.EventApi

class AccountEvents(
    eventApi: EventApi
) : BaseAnalyticsService(eventApi) {
    override fun getPageName(): String = "Account"
    fun clickChangePassword() {
        logEventName("Account_Click_ChangePassword")
    }

    fun clickDeleteAccount() {
        logEventName("Account_Click_DeleteAccount")
    }

    fun clickDeleteConfirm() {
        logEventName("Account_Click_DeleteConfirm")
    }

    fun clickLinkEmail() {
        logEventName("Account_Click_LinkEmail")
    }

    fun clickLogout() {
        logEventName("Account_Click_Logout")
    }

    fun clickSetPassword() {
        logEventName("Account_Click_SetPassword")
    }

    fun showDeleteAlert() {
        logEventName("Account_Show_DeleteAlert")
    }

    fun showEmailAdded() {
        logEventName("Account_Show_EmailAdded")
    }

    fun showAccountPage(emailBindState: EmailBindState) {
        logEvent(
            "Account_Show_Page", mapOf(
                "status" to when (emailBindState) {
                    // The when is exhaustive over EmailBindState, so a new enum value won't
                    // compile until it is mapped; UNKNOWN reports an empty status.
                    EmailBindState.UNKNOWN -> ""
                    EmailBindState.NOT_BIND -> "noEmail"
                    EmailBindState.BOUND_NEED_PASSWORD -> "noPassword"
                    EmailBindState.BOUND -> "allSet"
                }
            )
        )
    }

    fun showPasswordChanged() {
        logEventName("Account_Show_PasswordChanged")
    }

    fun showPasswordSet() {
        logEventName("Account_Show_PasswordSet")
    }
}
