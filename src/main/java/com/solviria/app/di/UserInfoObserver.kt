/*
 * Feeds every user info value from the user repository into a new UserInfoCollector.
 */
package com.solviria.app.di

internal suspend fun AppContainer.observeUserInfo() {
    userRepository.userInfoFlow
        .collect(UserInfoCollector(this))
}
