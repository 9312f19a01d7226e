/*
 * Declares the suspend calls to a remote book-source service, each wrapping its payload in the
 * app's Result type. The calls cover example prompt groups, book source info and submission, cover
 * lookup by title, online sources by unified id, and keyword search by page and size. The
 * interface holds no state and needs no call order.
 */
package com.solviria.app.data.datasource.remote.search

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.SubmitBookSourceRequest
import com.solviria.app.data.model.dto.response.BookSourceInfoDTO
import com.solviria.app.data.model.dto.response.WebBookOnlineSourceDetailDTO
import com.solviria.app.data.model.dto.response.WebBookSearchPageDTO
import com.solviria.app.data.model.dto.response.ai.ExamplePromptGroupDTO

/**
 * submitBookSource returns Result<Any>, so callers get no typed payload and can only branch on
 * which Result case comes back.
 */
interface WebBookSourceApi {

    /**
     * 获取示例 Prompt 分组。
     */
    suspend fun getExamplePromptGroups(): Result<List<ExamplePromptGroupDTO>>

    /**
     * 获取书源信息。
     */
    suspend fun getBookSourceInfo(): Result<BookSourceInfoDTO>

    /**
     * 提交书源。
     */
    suspend fun submitBookSource(request: SubmitBookSourceRequest): Result<Any>

    /**
     * 获取图书封面。
     *
     * @param title 书名
     */
    suspend fun getBookCover(title: String): Result<String>

    /**
     * 获取网络书籍的在线阅读源。
     */
    suspend fun getWebBookOnlineSources(bookUnifiedId: String): Result<WebBookOnlineSourceDetailDTO>

    /**
     * 搜索网络书籍。
     *
     * @param keyword 搜索关键词
     * @param page 页码
     * @param size 每页大小
     */
    suspend fun searchWebBooks(
        keyword: String,
        page: Int,
        size: Int
    ): Result<WebBookSearchPageDTO>
}
