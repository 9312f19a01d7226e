/*
 * Chunk upload states, each tied to an integer code (0 to 2); fromStatus turns a code back into
 * its state by scanning the entries in declared order.
 */
package com.solviria.app.core.handler.upload.model

/**
 * 分片上传状态枚举
 */
enum class ChunkUploadStatus(val status: Int) {
    INITIALIZED(0),
    UPLOADING(1),
    COMPLETED(2);

    companion object {
        // 未匹配到的状态值回退为 INITIALIZED
        fun fromStatus(status: Int) = entries.find { it.status == status } ?: INITIALIZED
    }
}
