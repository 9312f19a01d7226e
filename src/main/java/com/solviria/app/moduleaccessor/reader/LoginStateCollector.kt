/*
 * Runs the accessor's pending open callback whenever an emitted login type counts as logged in by
 * LoginType.isLoggedIn; a null emission returns early, and a null callback does nothing.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.enums.LoginType
import app.log.ReaderLogger
import kotlinx.coroutines.flow.FlowCollector

/**
 * 登录状态收集：登录成功后执行导航回调
 */
internal class LoginStateCollector(private val accessor: ReaderModuleAccessor) : FlowCollector<LoginType?> {
    override suspend fun emit(value: LoginType?) {onLoginTypeChanged(value ?: return)}

    suspend fun onLoginTypeChanged(loginType: LoginType) {
        if (LoginType.isLoggedIn(loginType)) {
            ReaderLogger.debug("ReaderModuleAccessor", "loginInfoFlow: user logged in")
            accessor.pendingOpenCallback?.invoke()
        }
    }
}
