/*
 * Subclasses BindEmailSuccessHandler with the given repository, leaving the toast hook empty and
 * having the refresh hook report the password-set event through the typed AccountEvents analytics
 * service.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import analytics.AnalyticsManager
import com.solviria.app.data.repository.user.IUserRepository
import events.AccountEvents

/**
 * Binds email success event.
 */
class BindEmailSuccessMethod(
    userRepository: IUserRepository
) : BindEmailSuccessHandler(userRepository) {

    override fun showBindSuccessToast() {
    }

    override fun refreshUserInfo() {
        AnalyticsManager.getTypedService(AccountEvents::class.java).showPasswordSet()
    }
}
