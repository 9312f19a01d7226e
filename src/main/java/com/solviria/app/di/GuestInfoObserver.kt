/*
 * Feeds every guest info value from the user repository into GuestInfoCollector, suspending while
 * it collects.
 */
package com.solviria.app.di

internal suspend fun AppContainer.observeGuestInfo() {
    userRepository.guestUserInfoFlow
        .collect(GuestInfoCollector)
}
