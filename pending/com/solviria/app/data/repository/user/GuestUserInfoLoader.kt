package com.solviria.app.data.repository.user

import com.solviria.app.data.model.pref.GuestUserInfoPref
import kotlinx.coroutines.CoroutineScope

private class GuestUserInfoLoader(
    private val repository: UserRepository,
) : suspend (CoroutineScope) -> GuestUserInfoPref {
    /**
     * The scope parameter is ignored; this only reads the stored guest user info from the local
     * data source.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): GuestUserInfoPref {
        return repository.userLocalDataSource.getGuestUserInfo()
    }
}
