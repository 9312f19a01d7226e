/*
 * Coordinates book search for the layers above it by building one handler each for search history,
 * book sources, AI example prompts, and traditional, advanced and AI searches, then routing each
 * call to the right handler. The history, book-source and prompt StateFlows are the handlers' own
 * flows, exposed without wrapping. Keyword searches read the current book-source snapshot when
 * they start, to get the enabled source ids and the per-source capture count, so a search started
 * before book-source info has loaded successfully gets an empty id set and a count of 0. AI
 * searches only get webUrl. Keyword results arrive through the onStream callback and through
 * per-key result flows; AI results come only through onStream.
 */
package com.solviria.app.data.repository.search

import android.content.Context
import android.net.Uri
import app.log.ReaderLogger
import app.network2.LoggingApiClient
import app.preference.PreferenceProvider
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.app.data.datasource.remote.search.WebBookSourceApi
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
import com.solviria.app.data.model.mapper.toWebBookOnlineSourceDetail
import com.solviria.app.data.model.mapper.toWebBookSearchPage
import com.solviria.app.data.repository.search.handler.booksource.BookSourceHandler
import com.solviria.app.data.repository.search.handler.booksource.IBookSourceHandler
import com.solviria.app.data.repository.search.handler.prompt.AiSearchPromptHandler
import com.solviria.app.data.repository.search.handler.prompt.IAiSearchPromptHandler
import com.solviria.app.data.repository.search.handler.record.ISearchRecordHandler
import com.solviria.app.data.repository.search.handler.record.SearchRecordHandler
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.data.repository.search.handler.search.strategy.ai.AISearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.ai.IAISearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance.AdvanceSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance.IAdvanceSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional.ITraditionalSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional.TraditionalSearchHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

/**
 * 书籍搜索仓库实现类
 * 负责协调各个处理器，实现书籍搜索相关的网络请求和本地数据管理
 * 作为搜索功能的核心数据层，向上层提供统一的数据访问接口
 */
class SearchBooksRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val singleThreadDispatcher: CoroutineContext,
    private val preferenceProvider: PreferenceProvider,
    private val searchBookApiSource: WebBookSourceApi,
    private val retrofitClient: LoggingApiClient,
    private val webUrl: String
) : ISearchBooksRepository {

    // 搜索记录处理器 - 负责管理用户的搜索历史记录
    private val searchRecordHandler: ISearchRecordHandler =
        SearchRecordHandler(applicationScope, preferenceProvider)

    // 搜索记录列表状态流 - 实时反映搜索历史的最新状态
    override val searchRecordListFlow: StateFlow<List<SearchRecord>> =
        searchRecordHandler.searchRecordListFlow

    // AI搜索记录列表状态流 - 实时反映AI搜索历史的最新状态
    override val aiSearchRecordListFlow: StateFlow<List<SearchRecord>> =
        searchRecordHandler.aiSearchRecordListFlow

    // 书源处理器 - 负责管理可用的书籍源信息
    private val bookSourceHandler: IBookSourceHandler = BookSourceHandler(
        preferenceProvider = preferenceProvider,
        searchBookApiSource = searchBookApiSource
    )

    // 书源信息状态流 - 实时反映书源配置的最新状态
    override val bookSourceInfoFlow: StateFlow<Result<BookSourceInfo>> =
        bookSourceHandler.bookSourceInfoFlow

    // AI搜索提示词处理器 - 负责管理AI搜索的示例提示
    private val aiSearchPromptHandler: IAiSearchPromptHandler =
        AiSearchPromptHandler(
            appContext = appContext,
            applicationScope = applicationScope,
            preferenceProvider = preferenceProvider,
            searchBookApiSource = searchBookApiSource
        )

    // AI搜索示例提示组列表状态流 - 实时反映示例提示的最新状态
    override val examplePromptGroupListFlow: StateFlow<List<ExamplePromptGroup>> =
        aiSearchPromptHandler.examplePromptGroupListFlow

    // 传统搜索处理器 - 负责处理基于关键词的搜索
    private val traditionalSearchHandler: ITraditionalSearchHandler = TraditionalSearchHandler(
        applicationScope = applicationScope,
        singleThreadDispatcher = singleThreadDispatcher,
        retrofitClient = retrofitClient
    )

    // AI搜索处理器 - 负责处理基于自然语言的搜索
    private val aiSearchHandler: IAISearchHandler = AISearchHandler(
        applicationScope = applicationScope,
        singleThreadDispatcher = singleThreadDispatcher,
        retrofitClient = retrofitClient
    )

    // 高级搜索处理器 - 负责处理多条件组合搜索
    private val advanceSearchHandler: IAdvanceSearchHandler = AdvanceSearchHandler(
        applicationScope = applicationScope,
        singleThreadDispatcher = singleThreadDispatcher,
        retrofitClient = retrofitClient
    )

    /**
     * 获取总源ID集合 - 获取所有可用的书籍源标识符
     * 返回所有启用状态的书源ID，用于搜索时的源标识
     *
     * @return Set<String> 所有可用的书籍源ID集合
     */
    override fun getTotalSourceIdSet(): Set<String> {
        // Reads the flow's current value without suspending, so the result is whatever the book
        // source handler last published. For example, sources a (enabled), b (disabled) and a
        // (enabled) give the set {a}: filtering drops b, and toSet merges the duplicate ids. Any
        // non-Success state gives an empty set.
        val source = bookSourceInfoFlow.value
        return if (source is Result.Success) source.data.bookSourceList.filter { it.enable }
            .map { it.id }.toSet() else emptySet()
    }

    /**
     * 获取每个源的采集数量
     * 从当前书源配置中读取每个源的采集数量
     *
     * @return Int 每个源的采集数量，书源信息未成功加载时返回0
     */
    override fun getCaptureCountEachSource(): Int {
        // Like getTotalSourceIdSet, this reads the current snapshot, and 0 is the fallback
        // whenever book-source info is not in the Success state.
        val source = bookSourceInfoFlow.value
        return if (source is Result.Success) source.data.captureCountEachSource else 0
    }

    /**
     * 创建搜索参数高级参数实例 - 构建高级搜索所需的参数对象
     * 将搜索关键词与系统配置信息组装成搜索参数，供高级搜索处理器使用
     *
     * @param searchKey SearchKey.AdvanceSearchKey 高级搜索关键词对象
     * @return SearchParam.AdvanceParam 高级搜索参数对象
     */
    private fun createSearchParamAdvanceParam(searchKey: SearchKey.AdvanceSearchKey): SearchParam.AdvanceParam {
        // The source set and the capture count come from two separate reads of bookSourceInfoFlow,
        // in the same way as in traditionalSearch.
        val totalSourceIdSet = getTotalSourceIdSet()
        val captureCountEachSource = getCaptureCountEachSource()
        // Besides the key, webUrl and the source settings, the param carries a map that pairs the
        // fixed names title and author with the key's own title and author values.
        return SearchParam.AdvanceParam(
            searchKey,
            webUrl,
            totalSourceIdSet,
            captureCountEachSource,
            mapOf("title" to searchKey.title, "author" to searchKey.author)
        )
    }

    /**
     * 获取随机示例提示 - 从示例提示组中随机获取示例提示
     *
     * @param groupCount Int 要获取的组数量
     * @param promptsPerGroup Int 每组获取的提示数量
     * @param lastResult List<ExamplePrompt> 上一次获取的提示结果
     * @return List<ExamplePrompt> 随机获取的示例提示列表
     */
    override fun getRandomExamplePrompts(
        groupCount: Int,
        promptsPerGroup: Int,
        lastResult: List<ExamplePrompt>?
    ): List<ExamplePrompt> {
        // Passes the call straight through. A null lastResult is forwarded as it is, and so are
        // the group and per-group counts.
        return aiSearchPromptHandler.getRandomExamplePrompts(groupCount, promptsPerGroup, lastResult)
    }

    /**
     * 传统书籍搜索 - 执行基于关键词的书籍搜索
     * 在所有启用的书籍源中进行搜索，结果通过 onStream 回调
     *
     * @param searchKey SearchKey.TraditionalSearchKey 传统搜索关键词对象（当前传入的搜索参数）
     */
    override fun traditionalSearch(searchKey: SearchKey.TraditionalSearchKey, onStream: (SearchStream<out KeywordSearchEvent>) -> Unit) {
        // Logs the whole key through its string form, so whatever the key's toString returns ends
        // up in the log.
        ReaderLogger.info(TAG, "traditionalSearch: searchKey=$searchKey")
        // A new TraditionalParam is built on every call. toSet gives a new set, so later changes
        // to the enabled sources do not change the set held by a search that is already running.
        traditionalSearchHandler.search(
            SearchParam.TraditionalParam(
                searchKey,
                webUrl,
                getTotalSourceIdSet(),
                getCaptureCountEachSource()
            ),
            onStream,
        )
    }

    /**
     * 取消传统书籍搜索 - 取消正在进行的传统书籍搜索
     * 根据提供的搜索关键词，取消相应的搜索任务
     *
     * @param searchKey SearchKey.TraditionalSearchKey 传统搜索关键词对象（当前传入的搜索参数）
     */
    override fun cancelTraditionalSearch(searchKey: SearchKey.TraditionalSearchKey) {
        ReaderLogger.info(TAG, "cancelSearchBookList")
        // Only the key reaches the handler, so it has to be the key the search was started with in
        // order to match that search.
        traditionalSearchHandler.cancelSearch(searchKey)
    }

    /**
     * AI智能书籍搜索 - 执行基于自然语言的书籍搜索
     * 结果通过 onStream 回调
     *
     * @param searchKey SearchKey.AISearchKey AI搜索关键词对象（当前传入的搜索参数）
     */
    override fun aiSearch(
        searchKey: SearchKey.AISearchKey,
        onStream: (SearchStream<out AiSearchEvent>) -> Unit
    ) {
        ReaderLogger.info(TAG, "aiSearch: searchKey=$searchKey")
        // AiParam has no source set or capture count, so AI search does not depend on the state of
        // bookSourceInfoFlow.
        aiSearchHandler.search(
            SearchParam.AiParam(searchKey, webUrl),
            onStream,
        )
    }

    /**
     * 取消AI智能书籍搜索 - 取消正在进行的AI智能书籍搜索
     * 根据提供的搜索关键词，取消相应的搜索任务
     *
     * @param searchKey SearchKey.AISearchKey AI搜索关键词对象（当前传入的搜索参数）
     */
    override fun cancelAiSearch(searchKey: SearchKey.AISearchKey) {
        ReaderLogger.info(TAG, "cancelAiSearch: searchKey=$searchKey")
        aiSearchHandler.cancelSearch(searchKey)
    }

    /**
     * 高级书籍搜索 - 执行多条件组合搜索
     * 根据书名、作者进行组合搜索，结果通过 onStream 回调
     *
     * @param searchKey SearchKey.AdvanceSearchKey 高级搜索关键词对象，包含详细的搜索条件
     */
    override fun advanceSearch(
        searchKey: SearchKey.AdvanceSearchKey,
        onStream: (SearchStream<out KeywordSearchEvent>) -> Unit
    ) {
        ReaderLogger.info(TAG, "advanceSearch: searchKey=$searchKey")
        // The param is built by createSearchParamAdvanceParam, which adds the title and author map
        // that traditional searches lack.
        advanceSearchHandler.search(
            createSearchParamAdvanceParam(searchKey),
            onStream
        )
    }

    /**
     * 批量高级搜索 - 同时对多个高级搜索条件进行搜索
     * 列表为空时直接返回
     *
     * @param list List<SearchKey.AdvanceSearchKey> 高级搜索关键词对象列表，包含多个搜索条件
     */
    override fun batchAdvanceSearch(list: List<SearchKey.AdvanceSearchKey>) {
        ReaderLogger.info(TAG, "batchAdvanceSearch: list=$list")
        // An empty list stops here with an error log, so batchSearch is never called with an empty
        // batch.
        if (list.isEmpty()) {
            ReaderLogger.error(TAG, "batchAdvanceSearch: list is empty")
            return
        }
        // Each key gets its own param, and each param re-reads the book-source snapshot. No
        // onStream callback is passed, so in this class the per-key getSearchBookResultFlow and
        // getSearchBookInfoByS3Id are the way to reach batch results.
        advanceSearchHandler.batchSearch(list.map { createSearchParamAdvanceParam(it) })
    }

    /**
     * 取消高级搜索 - 取消正在进行的高级书籍搜索
     * 根据提供的高级搜索关键词，取消相应的高级搜索任务
     *
     * @param searchKey SearchKey.AdvanceSearchKey 高级搜索关键词对象（当前传入的搜索参数）
     */
    override fun cancelAdvanceSearch(searchKey: SearchKey.AdvanceSearchKey) {
        ReaderLogger.info(TAG, "cancelAdvanceSearch: searchKey=$searchKey")
        // Stops only the advanced search matching this key; the other keys from a batch keep
        // running.
        advanceSearchHandler.cancelSearch(searchKey)
    }

    /**
     * 取消所有高级搜索 - 取消所有正在进行的高级搜索任务
     */
    override fun cancelAllAdvanceSearch() {
        ReaderLogger.info(TAG, "cancelAllAdvanceSearch")
        // Covers every advanced search, including those started one at a time and those started by
        // batchAdvanceSearch.
        advanceSearchHandler.cancelAllSearch()
    }

    /**
     * 提交书源信息 - 将修改后的书籍源配置信息提交到服务器
     *
     * @param bookSourceInfo BookSourceInfo 要提交的书籍源配置信息对象
     * @return Result<Any> 提交操作结果
     */
    override suspend fun submitBookSource(bookSourceInfo: BookSourceInfo): Result<Any> {
        ReaderLogger.debug(TAG, "submitBookSource: bookSourceInfo=$bookSourceInfo")
        // Suspends until the handler finishes and returns its Result unchanged.
        return bookSourceHandler.submitBookSource(bookSourceInfo)
    }

    /**
     * 刷新书源信息
     */
    override suspend fun refreshBookSourceInfo() {
        ReaderLogger.debug(TAG, "refreshBookSourceInfo")
        // Takes no flag, unlike loadBookSourceInfo; any new state is seen through
        // bookSourceInfoFlow, not through a return value.
        bookSourceHandler.refreshBookSourceInfo()
    }

    /**
     * 加载书源信息 - 获取可用的书籍源配置信息
     *
     * @param refresh 是否强制刷新
     */
    override suspend fun loadBookSourceInfo(refresh: Boolean) {
        ReaderLogger.debug(TAG, "loadBookSourceInfo: refresh=$refresh")
        // The refresh flag is forwarded as it is. The outcome shows up in bookSourceInfoFlow,
        // which the keyword searches later read.
        bookSourceHandler.loadBookSourceInfo(refresh)
    }

    /**
     * 加载AI搜索示例提示
     */
    override fun loadAiSearchExamplePrompts(checkAndRefreshFromServer: Boolean) {
        ReaderLogger.debug(TAG, "loadAiSearchExamplePrompts: checkAndRefreshFromServer=$checkAndRefreshFromServer")
        // Unlike the book-source loaders, this is not a suspend function, so callers can invoke it
        // outside a coroutine.
        aiSearchPromptHandler.loadAiSearchExamplePrompts(checkAndRefreshFromServer)
    }

    /**
     * 加载搜索记录列表 - 加载用户的搜索历史记录
     * 同时加载普通搜索记录和AI搜索记录
     */
    override suspend fun loadSearchRecordLists() {
        ReaderLogger.debug(TAG, "loadSearchRecordLists")
        // Suspends while the handler loads both history lists, which are published through
        // searchRecordListFlow and aiSearchRecordListFlow.
        searchRecordHandler.loadSearchRecordLists()
    }

    /**
     * 添加或更新搜索记录 - 保存用户的搜索关键词到历史记录
     *
     * @param text String 要保存的搜索关键词
     * @param searchMode SearchMode 搜索模式，决定添加到哪个搜索记录流
     */
    override fun addOrUpdateSearchRecordList(text: String, searchMode: SearchMode) {
        ReaderLogger.debug(TAG, "addOrUpdateSearchRecordList: text=$text, searchMode=$searchMode")
        // The searchMode decides whether the normal or the AI history list changes.
        searchRecordHandler.addOrUpdateSearchRecordList(text, searchMode)
    }

    /**
     * 删除搜索记录 - 删除指定的搜索记录
     * @param text String 要删除的搜索关键词
     * @param searchMode SearchMode 搜索模式，决定从哪个搜索记录流中删除
     */
    override fun deleteSearchRecord(text: String, searchMode: SearchMode) {
        ReaderLogger.debug(TAG, "deleteSearchRecord: text=$text, searchMode=$searchMode")
        // Deletion is by text within the list that searchMode selects, so the same text in the
        // other list stays.
        searchRecordHandler.deleteSearchRecord(text, searchMode)
    }

    /**
     * 获取亚马逊搜索URL链接
     */
    override fun getAmazonSearchUrl(keyword: String): String {
        // Uri.encode percent-encodes the keyword, so spaces, & or # in it cannot break the query
        // string or add parameters.
        return "https://www.amazon.com/s?k=${Uri.encode(keyword)}&i=digital-text"
    }

    /**
     * Forwards the title to the API source and returns its Result as it is, with no mapping,
     * unlike searchWebBooks.
     */
    override suspend fun getBookCover(title: String): Result<String> {
        return searchBookApiSource.getBookCover(title)
    }

    /**
     * 按关键词分页检索网络图书信息。
     */
    override suspend fun searchWebBooks(
        keyword: String,
        page: Int,
        size: Int,
    ): Result<WebBookSearchPage> {
        // The page is tagged with a TraditionalSearchKey built from the keyword alone, the same
        // key type that traditionalSearch uses. page and size are passed to the API unchanged.
        val key = SearchKey.TraditionalSearchKey(keyword)
        // Result.map applies toWebBookSearchPage to the API result.
        return searchBookApiSource.searchWebBooks(keyword, page, size).map { it.toWebBookSearchPage(key) }
    }

    /**
     * 获取指定图书的在线源列表。
     */
    override suspend fun getWebBookOnlineSources(bookUnifiedId: String): Result<WebBookOnlineSourceDetail> {
        // As with searchWebBooks, the API model is turned into the domain detail through
        // Result.map.
        return searchBookApiSource.getWebBookOnlineSources(bookUnifiedId).map { it.toWebBookOnlineSourceDetail() }
    }

    /**
     * 搜索结果流获取 - 获取指定搜索关键词对应的搜索结果状态流
     * 根据搜索关键词的类型，调用相应的搜索处理器的方法获取对应的搜索结果状态流
     *
     * @param searchKey SearchKey 搜索关键词对象，支持不同类型的搜索关键词
     * @return StateFlow<SearchBookResult>? 搜索结果状态流，AI搜索返回null
     */
    override fun getSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult?>? {
        // The when is used as an expression with no else branch, so the compiler requires it to
        // cover every SearchKey subtype. Adding a subtype means updating this method and
        // getSearchBookInfoByS3Id.
        return when (searchKey) {
            is SearchKey.TraditionalSearchKey -> traditionalSearchHandler.getTotalSearchBookResultFlow(searchKey)

            is SearchKey.AdvanceSearchKey -> advanceSearchHandler.getTotalSearchBookResultFlow(searchKey)

            is SearchKey.AISearchKey -> {
                // The AI handler exposes no result flow here, so AI results reach callers only
                // through aiSearch's onStream.
                null
            }
        }
    }

    /**
     * 按 s3Id 在对应搜索的结果中查找一条 SearchBookInfo，AI搜索返回null。
     */
    override fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo? {
        // The lookup is limited to the results of the given search key, so the same s3Id under
        // another key is not found.
        return when (searchKey) {
            is SearchKey.TraditionalSearchKey -> traditionalSearchHandler.getSearchBookInfoByS3Id(searchKey, s3Id)
            is SearchKey.AdvanceSearchKey -> advanceSearchHandler.getSearchBookInfoByS3Id(searchKey, s3Id)
            is SearchKey.AISearchKey -> null
        }
    }

    /**
     * 释放资源 - 当前仅记录日志
     */
    override fun onRelease() {
        // The handlers are not stopped or cleared here. Running searches are ended only through
        // the cancel methods.
        ReaderLogger.debug(TAG, "onRelease")
    }

    companion object {
        /**
         * Shared log tag for every ReaderLogger call in this class.
         */
        private const val TAG = "SearchBooksRepository"
    }
}
