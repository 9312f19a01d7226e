/*
 * Builds a multi-role config from the value that the server config repository has already cached,
 * using defaults for a missing config or a missing field.
 */
package com.solviria.app.di

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig
import com.solviria.app.reader.data.multirole.repository.MultiRoleConfigFetcher

/**
 * 从 ServerConfigRepository 读取多角色配置的 MultiRoleConfigFetcher 实现。
 *
 * 此处直接读取 Repository 缓存的配置值，不发起网络请求。
 */
internal class MultiRoleConfigProvider(
    private val container: AppContainer
) : MultiRoleConfigFetcher {
    override suspend fun fetchConfig(): Result<MultiRoleConfig> {
        // Reads the flow's current value, so the result reflects whatever was cached at the time
        // of the call.
        val cached = container.serverConfigRepository.multiRoleConfigFlow.value
        // Always returns success; with nothing cached, the config is disabled, has no languages
        // and has a custom plan limit of 9.
        return Result.Success(
            MultiRoleConfig(
                enabled = cached?.enabled ?: false,
                supportedLanguages = cached?.supportedLanguages ?: emptyList(),
                customPlanLimit = cached?.customPlanLimit ?: 9
            )
        )
    }
}
