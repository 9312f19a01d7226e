/*
 * Wraps a UserRepository call as a suspending function taking a CoroutineScope; it ignores the
 * scope and calls getAccountSecurity with true.
 */
package com.solviria.app.data.repository.user

import kotlinx.coroutines.CoroutineScope

private class AccountSecurityRefresh(
    private val repository: UserRepository
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        repository.getAccountSecurity(true)
    }
}
