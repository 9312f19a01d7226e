/*
 * Adapts a LoginType collector so that it accepts LoginInfo values, forwarding only each value's
 * loginType; LoginTypeFlow uses it as its mapping step.
 */
package com.solviria.app.data.repository.user

import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.enums.LoginType
import kotlinx.coroutines.flow.FlowCollector

class LoginTypeCollector(
    private val downstream: FlowCollector<LoginType>,
) : FlowCollector<LoginInfo> {
    override suspend fun emit(value: LoginInfo) {
        downstream.emit(value.loginType)
    }
}
