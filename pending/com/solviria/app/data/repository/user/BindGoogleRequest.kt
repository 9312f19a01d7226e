package com.solviria.app.data.repository.user

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.user.AccountSecurityDTO

/**
 * Wraps a single bindGoogle call with the given token so it can run later as a deferred request.
 */
private class BindGoogleRequest(
    private val repository: UserRepository,
    private val token: String
) : suspend () -> Result<AccountSecurityDTO> {
    override suspend fun invoke(): Result<AccountSecurityDTO> =
        repository.userApiDataSource.bindGoogle(token)
}
