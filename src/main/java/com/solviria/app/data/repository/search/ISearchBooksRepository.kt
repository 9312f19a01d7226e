/*
 * Declares the contract for book search across three modes, each identified by a SearchKey:
 * keyword-based traditional search, multi-keyword advanced search and AI search. Traditional,
 * advanced and AI searches report progress through an onStream callback of SearchStream events,
 * and each key's accumulated results can also be read as a StateFlow. The same interface holds
 * search history, split into normal and AI lists behind StateFlows that suspend
 * loadSearchRecordLists fills. It also covers paged web-book lookups, per-source online details,
 * covers, AI example prompt groups and book-source information with load, refresh and submit
 * operations, plus onRelease for teardown.
 */
package com.solviria.app.data.repository.search

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.model.domain.search.SearchRecord
import com.solviria.app.data.model.domain.search.WebBookOnlineSourceDetail
import com.solviria.app.data.model.domain.search.WebBookSearchPage
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.domain.search.ai.ExamplePromptGroup
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import kotlinx.coroutines.flow.StateFlow

/**
 * Traditional, advanced and AI searches each have a cancel call that takes the same key type, and
 * advanced search also has cancelAllAdvanceSearch. batchAdvanceSearch takes no onStream callback,
 * and the only per-key result accessor declared here is getSearchBookResultFlow. That accessor
 * returns a nullable flow, and getSearchBookInfoByS3Id and getAmazonSearchUrl are nullable too, so
 * callers must handle null. Network-style lookups and submitBookSource return Result, so failures
 * arrive as values rather than through the return type. The refresh flag of loadBookSourceInfo
 * selects between a forced remote fetch and a cache check, while loadAiSearchExamplePrompts
 * defaults to checking the server.
 */
interface ISearchBooksRepository {

    /**
     * 传统模式搜索（根据书名搜索）
     */
    fun traditionalSearch(
        searchKey: SearchKey.TraditionalSearchKey,
        onStream: (SearchStream<KeywordSearchEvent>) -> Unit,
    )

    /**
     * 取消传统模式搜索
     */
    fun cancelTraditionalSearch(searchKey: SearchKey.TraditionalSearchKey)

    /**
     * 高级模式搜索（多关键字匹配，在回调中处理结果）
     */
    fun advanceSearch(
        searchKey: SearchKey.AdvanceSearchKey,
        onStream: (SearchStream<KeywordSearchEvent>) -> Unit,
    )

    /**
     * 批量高级模式搜索
     */
    fun batchAdvanceSearch(list: List<SearchKey.AdvanceSearchKey>)

    /**
     * 取消高级模式搜索
     */
    fun cancelAdvanceSearch(searchKey: SearchKey.AdvanceSearchKey)

    /**
     * 取消全部高级模式搜索
     */
    fun cancelAllAdvanceSearch()

    /**
     * 取消 AI 搜索
     */
    fun cancelAiSearch(searchKey: SearchKey.AISearchKey)

    /**
     * 根据 S3 ID 获取书籍信息
     */
    fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo?

    /**
     * 获取指定搜索 Key 的搜索结果 Flow
     *
     * @param searchKey 搜索 Key
     * @return 搜索结果状态流
     */
    fun getSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult?>?

    /**
     * 获取搜索记录列表 Flow
     */
    val searchRecordListFlow: StateFlow<List<SearchRecord>>

    /**
     * 获取 AI 搜索记录列表 Flow
     */
    val aiSearchRecordListFlow: StateFlow<List<SearchRecord>>

    /**
     * 加载搜索记录列表
     *
     * 分两个列表：
     * - 普通搜索记录
     * - AI 搜索记录
     */
    suspend fun loadSearchRecordLists()

    /**
     * 添加或更新搜索记录
     *
     * @param text 搜索关键词
     * @param searchMode 搜索模式
     */
    fun addOrUpdateSearchRecordList(text: String, searchMode: SearchMode)

    /**
     * 删除指定的搜索记录
     *
     * @param text 要删除的搜索关键词
     * @param searchMode 搜索模式
     */
    fun deleteSearchRecord(text: String, searchMode: SearchMode)

    /**
     * 获取每个源捕获的结果数量
     */
    fun getCaptureCountEachSource(): Int

    /**
     * 获取书城来源总 ID 集合
     */
    fun getTotalSourceIdSet(): Set<String>

    /**
     * 网文库：关键字搜索（分页）
     */
    suspend fun searchWebBooks(keyword: String, page: Int, size: Int): Result<WebBookSearchPage>

    /**
     * 拉取书籍在各书源中的在线数据
     */
    suspend fun getWebBookOnlineSources(bookUnifiedId: String): Result<WebBookOnlineSourceDetail>

    /**
     * 通过给定的书名，获取书籍封面
     */
    suspend fun getBookCover(title: String): Result<String>

    /**
     * 获取Amazon搜索Url
     */
    fun getAmazonSearchUrl(keyword: String): String?

    /**
     * 获取 AI 搜索流
     */
    fun aiSearch(
        searchKey: SearchKey.AISearchKey,
        onStream: (SearchStream<AiSearchEvent>) -> Unit,
    )

    /**
     * 加载 AI 搜索示例提示词
     *
     * @param checkAndRefreshFromServer 为 true 时，检查并从远端获取最新示例提示词；为 false 时，直接从本地拉取。默认为 true。
     */
    fun loadAiSearchExamplePrompts(checkAndRefreshFromServer: Boolean = true)

    /**
     * 获取所有示例提示词组 Flow
     */
    val examplePromptGroupListFlow: StateFlow<List<ExamplePromptGroup>>

    /**
     * 传入示例提示词组的数量和每组示例提示词的数量，随机获取示例提示词列表（每组内随机）
     * 随机的时候可以传入上一次随机拿到的结果作为排除的参考
     */
    fun getRandomExamplePrompts(
        groupCount: Int,
        promptsPerGroup: Int,
        lastResult: List<ExamplePrompt>? = null
    ): List<ExamplePrompt>

    /**
     * 获取书源信息状态 Flow
     */
    val bookSourceInfoFlow: StateFlow<Result<BookSourceInfo>>

    /**
     * 静默获取最新书源信息
     */
    suspend fun refreshBookSourceInfo()

    /**
     * 加载书源信息
     *
     * @param refresh 是否强制从远端刷新（true=忽略缓存，强制刷新；false=检查缓存）
     */
    suspend fun loadBookSourceInfo(refresh: Boolean)

    /**
     * 上传缺失书源
     * @param bookSourceInfo 书源信息
     */
    suspend fun submitBookSource(bookSourceInfo: BookSourceInfo): Result<Any>

    /**
     * 释放仓库资源
     */
    fun onRelease()
}
