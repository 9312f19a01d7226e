package com.solviria.app.core.handler.download

import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 文件下载器接口
 *
 * 所有下载操作通过 [DownloadParams] 传入任务信息，
 * 通过 [Flow] 发射下载事件。
 */
interface IDownloader {

    /**
     * 开始或排队下载
     *
     * @param downloadParams 下载参数
     * @return 下载事件 Flow
     */
    fun download(downloadParams: DownloadParams): Flow<DownloadEvent>

    /**
     * 按 uniqueId 取消单个下载任务
     *
     * @param uniqueId 下载任务唯一标识
     */
    fun cancelById(uniqueId: String)

    /**
     * 按 tag 取消该分组下所有下载任务
     *
     * @param tag 分组标识
     */
    fun cancelByTag(tag: String)

    /**
     * 优先级类型
     *
     * - [LOW] 低优先级
     * - [HIGH] 高优先级
     */
    enum class DownloadPriority {
        /** 低优先级 */
        LOW,

        /** 高优先级 */
        HIGH,
    }

    /**
     * 下载任务的运行状态
     */
    data class DownloadTask(
        /** 下载参数 */
        val params: DownloadParams,
        /** 事件发射器 */
        val flow: MutableSharedFlow<DownloadEvent>,
        /** 当前优先级 */
        var priority: DownloadPriority,
        /** 任务状态（默认为 WAITING） */
        var state: State = State.WAITING,
        /** 协程 Job */
        var job: Job? = null,
    ) {
        /**
         * 任务状态枚举
         */
        enum class State {
            /** 等待中 */
            WAITING,

            /** 下载中 */
            RUNNING,
        }
    }

    /**
     * 下载参数
     *
     * @property uniqueId 下载任务唯一标识
     * @property fileUrl 文件下载地址
     * @property downloadDir 本地下载目录
     * @property downloadFileName 下载文件名
     * @property useRangeDownload 是否使用分块（Range）下载
     * @property maxRetryCount 最大重试次数
     * @property tag 分组标识（用于批量取消）
     * @property priority 优先级（LOW=低优先级，HIGH=高优先级）
     */
    data class DownloadParams(
        /** 下载唯一标识符 */
        val uniqueId: String,
        /** 文件下载 URL */
        val fileUrl: String,
        /** 文件保存目录 */
        val downloadDir: File,
        /** 下载文件名 */
        val downloadFileName: String,
        /** 分块下载开关 */
        val useRangeDownload: Boolean,
        /** 失败重试次数上限（默认 3 次） */
        val maxRetryCount: Int = 3,
        /** 分组标识（用于批量取消） */
        val tag: String? = null,
        /** 优先级：LOW=低优先级，HIGH=高优先级 */
        val priority: DownloadPriority = DownloadPriority.LOW,
    )

    /**
     * 下载事件类型
     */
    sealed class DownloadEvent {
        /** 空闲 */
        object Idle : DownloadEvent()

        /**
         * 下载进度事件
         *
         * @property downloaded 已下载大小（字节）
         * @property total 总大小（字节）
         * @property speedBytesPerSecond 下载速度（字节/秒）
         */
        data class Progress(
            /** 已下载大小（字节） */
            val downloaded: Long,
            /** 总大小（字节） */
            val total: Long,
            /** 下载速度（字节/秒） */
            val speedBytesPerSecond: Long = 0L,
        ) : DownloadEvent() {
            /**
             * 进度百分比（0~100）
             *
             * 当 total <= 0 时返回 0
             */
            val percent: Int
                get() = if (total > 0) (downloaded * 100f / total).toInt().coerceIn(0, 100) else 0
        }

        /** 下载完成 */
        data class Completed(
            /** 文件本地路径 */
            val filePath: String,
        ) : DownloadEvent()

        /** 下载失败 */
        data class Failed(
            /** 错误信息 */
            val errorMessage: String,
        ) : DownloadEvent()

        /** 下载已取消 */
        object Cancelled : DownloadEvent()
    }
}
