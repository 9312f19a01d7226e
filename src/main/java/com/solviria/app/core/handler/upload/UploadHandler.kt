package com.solviria.app.core.handler.upload

import com.solviria.app.core.model.Result
import app.upload.model.UploadCommitResponse
import app.upload.model.UploadInitResponse

/**
 * 上传处理器接口
 *
 * 定义统一的分片上传流程
 *
 * ## 使用流程
 *
 * ```
 * 1. initUpload()  → 获取上传任务信息
 * 2. uploadChunks() → 上传所有分片
 * 3. completeUpload() → 完成上传
 * ```
 */
interface UploadHandler {

    /**
     * 初始化分片上传任务
     *
     * @param params 文件上传参数（文件信息 + 分片信息）
     * @return 成功返回 [UploadInitResponse]；失败返回错误信息
     */
    suspend fun initUpload(params: UploadFileParams): Result<UploadInitResponse>

    /**
     * 上传所有分片
     *
     * @param params 文件上传参数
     * @param initResponse 初始化上传的响应
     * @param onProgress 进度回调：(已上传分片数, 总分片数, 当前分片进度百分比, 累计已上传字节数)
     * @return 成功表示所有分片上传完成；失败返回错误信息
     */
    suspend fun uploadChunks(
        params: UploadFileParams,
        initResponse: UploadInitResponse,
        onProgress: (uploadedParts: Int, totalParts: Int, currentPartPercent: Int, uploadedBytes: Long) -> Unit,
    ): Result<Any>

    /**
     * 完成分片上传
     *
     * @param params 文件上传参数
     * @param initResponse 初始化上传响应
     * @return 成功返回 [UploadCommitResponse]；失败返回错误信息
     */
    suspend fun completeUpload(
        params: UploadFileParams,
        initResponse: UploadInitResponse,
    ): Result<UploadCommitResponse>
}
