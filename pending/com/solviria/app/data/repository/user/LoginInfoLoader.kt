package com.solviria.app.data.repository.user

import com.solviria.app.data.model.pref.LoginInfoPref
import kotlinx.coroutines.CoroutineScope

private class LoginInfoLoader(
    private val repository: UserRepository,
) : suspend (CoroutineScope) -> LoginInfoPref {
    /**
     * The scope parameter is unused; the result is whatever the local source currently stores as
     * login info.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): LoginInfoPref {
        return repository.userLocalDataSource.getLoginInfo()
    }
}
