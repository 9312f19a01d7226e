package com.solviria.app.data.datasource.remote.share

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.share.AddShareBooksRequest
import com.solviria.app.data.model.dto.request.share.CreateShareBooksRequest
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.share.SensitiveBookDto
import com.solviria.app.data.model.dto.response.share.ShareDTO
import com.solviria.app.data.model.dto.response.share.ShareDetailDTO

/**
 * 分享API接口
 *
 * 使用Result类型返回结果与错误
 */
interface ShareApi {

    /**
     * 创建分享
     *
     * @param request 请求体
     * @return 返回包含分享信息的Result
     */
    suspend fun createShare(request: CreateShareBooksRequest): Result<ShareDTO>

    /**
     * 获取分享详情
     *
     * @param shareId 分享ID
     * @return 返回包含分享详情的Result
     */
    suspend fun getShareDetail(shareId: String): Result<ShareDetailDTO>

    /**
     * 添加分享中的书籍
     *
     * @param request 请求体
     * @return 返回书籍列表
     */
    suspend fun addShareBooks(request: AddShareBooksRequest): Result<List<BookDTO>>

    /**
     * 敏感词检测
     *
     * @param books 书籍列表
     * @return 返回敏感检测结果
     */
    suspend fun sensitiveCheck(books: List<SensitiveBookRequest>): Result<List<SensitiveBookDto>>
}
