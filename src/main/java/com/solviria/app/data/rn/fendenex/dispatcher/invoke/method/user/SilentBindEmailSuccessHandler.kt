package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import com.solviria.app.data.repository.user.IUserRepository

/**
 * A bind-email handler that skips refreshing user info after the bind.
 */
class SilentBindEmailSuccessHandler(
    userRepository: IUserRepository
) : BindEmailSuccessHandler(userRepository) {

    override fun refreshUserInfo() {
        // Intentionally empty: no user info refresh after a silent bind.
    }
}
