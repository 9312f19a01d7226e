package com.solviria.app.data.repository.user

import com.solviria.app.data.model.pref.UserInfoPref
import kotlinx.coroutines.CoroutineScope

private class UserInfoLoader(
    private val repository: UserRepository,
) : suspend (CoroutineScope) -> UserInfoPref {
    /**
     * The scope is accepted only to match the function type; the read goes straight to local
     * storage.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): UserInfoPref {
        return repository.userLocalDataSource.getUserInfo()
    }
}
