/*
 * Maps a LoginInfo flow to a LoginType flow: each collect call subscribes to the source again and
 * passes its items through a new LoginTypeCollector.
 */
package com.solviria.app.data.repository.user

import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.enums.LoginType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoginTypeFlow(
    private val source: Flow<LoginInfo>,
) : Flow<LoginType> {
    override suspend fun collect(collector: FlowCollector<LoginType>) {
        // Nothing here catches errors, so the source's completion and exceptions reach the caller
        // unchanged.
        source.collect(LoginTypeCollector(collector))
    }
}
