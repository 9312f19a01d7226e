/*
 * Sends progress only while the producer is active and only when it differs from the last snapshot
 * recorded. Each new snapshot goes to the channel and is then mirrored into the handler's global
 * state.
 */
package com.solviria.app.data.repository.book.handler.importing

import app.log.ReaderLogger
import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope

/**
 * 图书导入进度发射器。
 * 将进度数据发送到协程通道，同时更新全局状态。
 */
class ImportProgressEmitter(
    private val producerScope: ProducerScope<ImportProcessData>,
    private val lastData: Ref.ObjectRef<ImportProcessData?>,
    private val handler: BookImportHandler
) {

    suspend operator fun invoke(data: ImportProcessData) {
        if (!producerScope.isActive) return
        val snapshot = data.copy()
        if (lastData.element == snapshot) return
        // The snapshot is recorded before sending, so one whose send throws still counts as the
        // latest and is not sent again.
        lastData.element = snapshot
        try {
            producerScope.send(snapshot)
        } catch (e: Exception) {
            ReaderLogger.warn("ImportBookHandler", "Failed to send progress: ${e.message}")
        }
        // This runs even when the send above failed.
        handler.updateGlobalSafely(snapshot)
    }
}
