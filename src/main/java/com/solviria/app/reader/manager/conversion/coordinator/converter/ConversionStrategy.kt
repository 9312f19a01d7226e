package com.solviria.app.reader.manager.conversion.coordinator.converter

import android.net.Uri
import app.model.ConversionState
import book.transfer.ConversionStage
import com.solviria.app.reader.data.network.api.EpubConversionStatus
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import kotlinx.coroutines.flow.Flow

/**
 * 转换策略接口
 */
interface ConversionStrategy {
    /**
     * 获取上传消息类型
     */
    val uploadMessage: ConversionUploadMessage

    /**
     * 开始转换
     * @param uri 本地文件 Uri
     */
    suspend fun startConversion(uri: Uri)

    /**
     * 恢复进度
     * @param uri 本地文件 Uri
     * @param remoteStatus 远程 EPUB 转换状态（通常用于判断是否在转换中）
     * @return 恢复后的进度（如果需要恢复）
     */
    suspend fun restoreInitialProgress(uri: Uri, remoteStatus: EpubConversionStatus): Int?

    /**
     * 创建进度
     */
    fun createProgress(progress: Int): ConversionStage

    /**
     * 创建完成进度
     */
    fun createFullProgress(): ConversionStage?

    /**
     * Emits conversion states for the book until a terminal state is reached; initialProgress
     * seeds the simulated percentage shown before the server reports completion.
     */
    fun observeStatus(
        bookId: String,
        initialProgress: Int
    ): Flow<ConversionState>
}
