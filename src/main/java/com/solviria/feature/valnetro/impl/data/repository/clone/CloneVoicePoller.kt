/*
 * Polls the remote data source for the whole list of cloned voices through BasePoller. Polling
 * counts as complete once no voice's status maps to a state that needs polling, and an empty list
 * counts as complete because all() holds when there are no elements.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import android.content.Context
import com.solviria.app.core.model.getOrThrow
import com.solviria.app.core.polling.BasePoller
import com.solviria.app.core.polling.PollingConfig
import com.solviria.app.core.polling.PollingResult
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.CloneVoiceRemoteDataSource
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO

/**
 * 克隆音色轮询器
 *
 * 轮询逻辑：所有音色都处理完成时停止
 */
class CloneVoicePoller(
    context: Context,
    config: PollingConfig,
    private val valneTroApiSource: CloneVoiceRemoteDataSource
) : BasePoller<List<CloneVoiceDTO>>(context, config) {

    override suspend fun fetchData(): PollingResult<List<CloneVoiceDTO>> {
        return try {
            val data = valneTroApiSource.getCloneVoices().getOrThrow()
            PollingResult.Success(data)
        } catch (e: Exception) {
            // Any exception, including one raised by getOrThrow, is reported as retryable rather
            // than fatal, with fallback text when it has no message.
            PollingResult.RetryableError(e.message ?: "Unknown error")
        }
    }

    /**
     * 停止条件：所有音色都处理完成
     */
    override fun isComplete(data: List<CloneVoiceDTO>): Boolean =
        data.all { !VoiceState.fromValue(it.status).needPolling() }
}
