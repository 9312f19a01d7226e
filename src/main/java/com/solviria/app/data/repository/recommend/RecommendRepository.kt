package com.solviria.app.data.repository.recommend

import android.content.Context
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.app.core.model.rejectSuccess
import com.solviria.app.data.datasource.local.book.recommend.RecommendBookDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApi
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import channel.ChannelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import diagnostics.AnalyticsHandler
import lifecycle.AppLifecycleManager
import app.log.ReaderLogger

/**
 * Repository for managing recommended book data from remote and local sources.
 */
class RecommendRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val bookApiDataSource: BookApi,
    private val recommendBookSource: RecommendBookDataSource,
    private val appLifecycleManager: AppLifecycleManager,
    private val analyticsHandler: AnalyticsHandler
) : IRecommendRepository {

    // Flag to avoid redundant network requests
    private var cateListRequestNetSuccess = false
    /**
     * Both flags are per instance and in memory only; a new process fetches from the network once
     * again.
     */
    private var recommendBookRequestNetSuccess = false

    // Flow for recommended book list.
    private val _recommendInfoListWrapperFlow =
        MutableStateFlow<VersionDataWrapper<List<RecommendBookInfo>?>>(VersionDataWrapper(null))
    override val recommendInfoListWrapperFlow: StateFlow<VersionDataWrapper<List<RecommendBookInfo>?>>
        get() = _recommendInfoListWrapperFlow

    // Flow for book category list.
    private val _bookCateListWrapperFlow =
        MutableStateFlow<VersionDataWrapper<List<BookCategoryInfo>?>>(VersionDataWrapper(null))
    override val bookCateListWrapperFlow: StateFlow<VersionDataWrapper<List<BookCategoryInfo>?>>
        get() = _bookCateListWrapperFlow

    // Flow for the first page of books in each category, keyed by category id
    private val _firstPageBookListInCategoryWrapperFlow =
        MutableStateFlow<VersionDataWrapper<MutableMap<String, List<RecommendBookInfo>>>>(
            VersionDataWrapper(
                mutableMapOf()
            )
        )
    override val firstPageBookListInCategoryWrapperFlow: StateFlow<VersionDataWrapper<MutableMap<String, List<RecommendBookInfo>>>>
        get() = _firstPageBookListInCategoryWrapperFlow

    /**
     * Requests the list of book categories from the API.
     * Updates internal state and returns a Result.
     *
     * @param onlyRequestNet if true, only request from network, else first use the local cache
     */
    override suspend fun requestBookCategoryList(onlyRequestNet: Boolean): Result<List<BookCategoryInfo>> {
        // When the channel policy disables recommendations, an empty list is still emitted with a
        // higher version so observers leave their loading state, and no cache or network is
        // touched.
        if (!ChannelManager.getPolicy().features.recommendBook) {
            ReaderLogger.info(
                TAG,
                "requestBookCategoryList: not support recommend book!"
            )
            _bookCateListWrapperFlow.value = VersionDataWrapper(
                emptyList(),
                _bookCateListWrapperFlow.value.version + 1
            )
            // Idle tells callers that nothing was fetched, as opposed to a success or an error.
            return Result.Idle
        }
        if (!onlyRequestNet) {
            // only requestNet or no book in cache, else need request net
            if (_bookCateListWrapperFlow.value.data?.isNotEmpty() == true) {
                ReaderLogger.info(
                    TAG,
                    "requestBookCategoryList: recommendCateListWrapperFlow get once!"
                )
            } else {
                // Local cache is read only when the flow holds nothing. It may return an empty
                // list, which is still emitted so observers see a version change.
                val cateList = recommendBookSource.getRecommendCateList()
                _bookCateListWrapperFlow.value = VersionDataWrapper(
                    cateList,
                    _bookCateListWrapperFlow.value.version + 1
                )
                ReaderLogger.info(
                    TAG,
                    "requestBookCategoryList: recommendCateListWrapperFlow get once!"
                )
            }
        }
        // Skips the network only after one success in this instance and only for cache-first
        // calls; onlyRequestNet=true always reaches the API.
        if (cateListRequestNetSuccess && !onlyRequestNet) {
            ReaderLogger.info(TAG, "requestBookCategoryList: no need request net!")
            // The cached value emitted above stands; the caller gets Idle rather than the list.
            return Result.Idle
        }
        // Call the getBookCategories API method from BookApi
        val result = bookApiDataSource.getBookCategories()

        // Handle the Result from the BookApi call
        return if (result is Result.Success && result.data != null) {
            ReaderLogger.info(
                TAG,
                "requestBookCategoryList:  success"
            )
            val cateList = result.data.map { BookCategoryInfo.fromDTO(it) } // Map DTO to domain model
            // The version is always derived from the current value, so each emit is +1 over the
            // last, e.g. 3 -> 4.
            _bookCateListWrapperFlow.value = VersionDataWrapper(
                cateList,
                _bookCateListWrapperFlow.value.version + 1
            )
            // save to local
            recommendBookSource.saveRecommendCateList(cateList)
            // Set only after the result has been published and saved. A failed call leaves it
            // false, so the next cache-first call retries the network.
            cateListRequestNetSuccess = true
            Result.Success(cateList)
        } else {
            // If failed and nothing is cached, publish an empty list
            if (_bookCateListWrapperFlow.value.data.isNullOrEmpty()) {
                _bookCateListWrapperFlow.value = VersionDataWrapper(
                    emptyList(),
                    _bookCateListWrapperFlow.value.version + 1
                )
            }
            ReaderLogger.error(
                TAG,
                "requestBookCategoryList:  failed: result=$result"
            )
            // Propagate the rejected Success result
            result.rejectSuccess()
        }
    }

    /**
     * Requests the list of recommended books for a specific category with pagination.
     *
     * @param categoryId The ID of the category to filter recommended books by; "0" is sent as null.
     * @param pageIndex The page number for pagination (0-indexed).
     * @param pageSize The number of items per page.
     * @return A Result containing the list of recommended book information on success, or an error.
     */
    override suspend fun requestBookInCategoryList(
        categoryId: String?,
        pageIndex: Int,
        pageSize: Int
    ): Result<List<RecommendBookInfo>> {

        // Only the exact string "0" maps to null. A null id stays null, and an empty id is sent as
        // "" rather than as null.
        val categoryKey = if (categoryId.equals("0")) null else categoryId
        val getBookListResult = bookApiDataSource.getRecommendBooksByCategory(
            categoryKey,
            pageIndex,
            pageSize
        )

        // Map the result of BookDTOs to Result of RecommendBookInfo
        return getBookListResult.map { bookDTOList ->
            bookDTOList.map { bookDTO ->
                // Map BookDTO to domain model RecommendBookInfo
                RecommendBookInfo.fromDTO(bookDTO)
            }
        }
    }

    /**
     * 获取当前分类下的推荐书籍列表的第一页。
     *
     * @param categoryId 可空的分类ID
     * @param pageSize 每页大小。
     */
    override suspend fun requestBookInCategoryListFirstPage(
        categoryId: String?,
        pageSize: Int, onlyRequestNet: Boolean
    ): Result<List<RecommendBookInfo>> {
        // Cache map key: a null or empty id becomes "0", so "all categories" has exactly one slot
        // in the map and in local storage.
        val key = if (categoryId.isNullOrEmpty()) "0" else categoryId
        // Request key: "0" is sent as null, but an empty string is passed through unchanged, so
        // the cache key and the request key can differ for "".
        val categoryKey = if (categoryId.equals("0")) null else categoryId
        // The initial wrapper holds a non-null map and every later emit reuses that same map, so
        // this assertion holds; callers see in-place edits to it.
        val saveMap = _firstPageBookListInCategoryWrapperFlow.value.data!!
        val cacheBooks = saveMap[key]

        // only requestNet or no book in cache, else need request net
        if (cacheBooks?.isNotEmpty() == true) {
            // Re-emits the same map under a new version. StateFlow drops values equal to the
            // current one, so the version bump is what makes collectors receive the cached page
            // again.
            _firstPageBookListInCategoryWrapperFlow.value = VersionDataWrapper(
                saveMap,
                _firstPageBookListInCategoryWrapperFlow.value.version + 1
            )
        } else if (!onlyRequestNet) {
            // get from local
            val books: List<RecommendBookInfo> =
                recommendBookSource.getBookInCategoryFirstPage(key) ?: emptyList()
            // A missing local entry is stored as an empty list. On the next call this still counts
            // as "no cache", so a local read happens again.
            saveMap[key] = books
            _firstPageBookListInCategoryWrapperFlow.value = VersionDataWrapper(
                saveMap,
                _firstPageBookListInCategoryWrapperFlow.value.version + 1
            )
        }
        ReaderLogger.info(
            TAG,
            "requestBookInCategoryListFirstPage: " +
                    "recommendCateListWrapperFlow get once!" +
                    "categoryId=$categoryId"
        )

        // The first page is always fetched, even on a cache hit. Page index 0 is fixed here.
        val result = bookApiDataSource.getRecommendBooksByCategory(
            categoryKey,
            0,
            pageSize
        )

        // Handle success and failure cases for the UI
        return if (result is Result.Success && result.data != null) {
            ReaderLogger.info(TAG, "requestBookInCategoryListFirstPage: getBookList success")
            val bookList = result.data.map { ListBookDTO -> RecommendBookInfo.fromDTO(ListBookDTO) }
            // 更新flow中的数据
            saveMap[key] = bookList
            _firstPageBookListInCategoryWrapperFlow.value = VersionDataWrapper(
                saveMap,
                _firstPageBookListInCategoryWrapperFlow.value.version + 1
            )
            // save to local
            recommendBookSource.saveBookInCategoryFirstPage(key, bookList)
            Result.Success(bookList)
        } else {
            ReaderLogger.error(
                TAG,
                "requestBookInCategoryListFirstPage: getBookList failed: result=$result"
            )
            result.rejectSuccess()
        }
    }

    /**
     * 获取推荐图书列表。此接口为缓存+网络，只返回接口本身的数据。
     *
     * @param onlyRequestNet 为 true 时只请求网络，否则先读取本地缓存
     * @return [Result.Success] 包含网络获取的 [List]<[RecommendBookInfo]>；
     * 不支持推荐或无需请求网络时返回 [Result.Idle]；失败时返回错误结果。
     */
    override suspend fun requestRecommendBookList(onlyRequestNet: Boolean): Result<List<RecommendBookInfo>> {

        if (!ChannelManager.getPolicy().features.recommendBook) {
            ReaderLogger.info(
                TAG,
                "requestRecommendBookList: not support recommend book!"
            )
            // Emits empty data with a bumped version so observers finish even though no request is
            // made.
            _recommendInfoListWrapperFlow.value = VersionDataWrapper(
                emptyList(),
                _recommendInfoListWrapperFlow.value.version + 1
            )
            return Result.Idle
        }
        // Cache-first path: an in-memory list wins over local storage; storage is read only when
        // memory is empty.
        if (!onlyRequestNet) {
            // only requestNet or no book in cache, else need request net
            if (_recommendInfoListWrapperFlow.value.data?.isNotEmpty() == true) {
                ReaderLogger.info(
                    TAG,
                    "requestRecommendBookList: recommendCateListWrapperFlow get once!"
                )
            } else {
                val recommendBookList = recommendBookSource.getRecommendBookList()
                _recommendInfoListWrapperFlow.value = VersionDataWrapper(
                    recommendBookList,
                    _recommendInfoListWrapperFlow.value.version + 1
                )
                ReaderLogger.info(
                    TAG,
                    "requestRecommendBookList: recommendCateListWrapperFlow get once!"
                )
            }
        }
        // Same one-shot rule as categories: after the first network success, cache-first calls
        // return Idle without emitting anything new.
        if (recommendBookRequestNetSuccess && !onlyRequestNet) {
            ReaderLogger.info(TAG, "requestRecommendBookList: no need request net!")
            return Result.Idle
        }
        val result = bookApiDataSource.getRecommendBooks()
        // Handle success and failure cases for the UI
        return if (result is Result.Success && result.data != null) {
            ReaderLogger.info(TAG, "requestRecommendBookList: getBookList success")
            // Map the list of DTOs to a list of RecommendBookInfo
            val bookList = result.data.map { ListBookDTO ->
                // Map DTO information to RecommendBookInfo
                RecommendBookInfo.fromDTO(ListBookDTO)
            }
            // 更新flow中的数据
            _recommendInfoListWrapperFlow.value = VersionDataWrapper(
                bookList,
                _recommendInfoListWrapperFlow.value.version + 1
            )
            // save to local
            recommendBookSource.saveRecommendBookList(bookList)
            // Set after the flow update and the local save, so a failure before this point allows
            // a later retry.
            recommendBookRequestNetSuccess = true
            Result.Success(bookList)
        } else {
            // If failed and nothing is cached, publish an empty list
            if (_recommendInfoListWrapperFlow.value.data.isNullOrEmpty()) {
                _recommendInfoListWrapperFlow.value = VersionDataWrapper(
                    emptyList(),
                    _recommendInfoListWrapperFlow.value.version + 1
                )
            }
            ReaderLogger.error(
                TAG,
                "requestRecommendBookList: getBookList failed: result=$result"
            )
            result.rejectSuccess()
        }
    }

    companion object {
        private const val TAG = "RecommendRepository"
    }
}
