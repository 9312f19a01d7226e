/*
 * Suspends while the login type flow runs and hands each non-null login type to one
 * LoginTypeCollector, so emissions are handled one at a time in order.
 */
package com.solviria.app.di

import kotlinx.coroutines.flow.filterNotNull

/**
 * 在 AppContainer 初始化业务逻辑时收集登录类型流。
 */
class InitBusinessLogicJob(private val container: AppContainer) {
    suspend fun run() {
        container.userRepository.loginTypeFlow.filterNotNull().collect(LoginTypeCollector(container))
    }
}
