/*
 * Keeps the book source settings in a StateFlow that is backed by a JSON cache in the search
 * preference and by a remote API. loadBookSourceInfo first publishes the cached value. When asked
 * to, it then calls refreshBookSourceInfo, which replaces the flow value and the cache only if the
 * network fetch succeeds. submitBookSource sends the enabled source ids and the per-source capture
 * count. If that succeeds, it writes the submitted info to the flow and to the cache. The flow
 * starts as Idle, so collectors can tell "not loaded yet" apart from "no data".
 */
package com.solviria.app.data.repository.search.handler.booksource

import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.datasource.remote.search.WebBookSourceApi
import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.model.dto.request.SubmitBookSourceRequest
import com.solviria.app.data.model.mapper.toBookSourceInfo
import com.solviria.app.data.model.mapper.toBookSourceInfoPref
import com.solviria.app.data.model.pref.BookSourceInfoPref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.log.ReaderLogger
import app.preference.PreferenceProvider

internal class BookSourceHandler(
    private val preferenceProvider: PreferenceProvider,
    private val searchBookApiSource: WebBookSourceApi,
) : IBookSourceHandler {

    /**
     * Only the three methods below write this value, and observers get a read-only view of it
     * through bookSourceInfoFlow.
     */
    private val _bookSourceInfoFlow =
        MutableStateFlow<Result<BookSourceInfo>>(Result.Idle)
    override val bookSourceInfoFlow: StateFlow<Result<BookSourceInfo>> =
        _bookSourceInfoFlow.asStateFlow()

    override suspend fun loadBookSourceInfo(refresh: Boolean) {
        ReaderLogger.debug(TAG, "loadBookSourceInfo: refresh=$refresh")
        val preference = preferenceProvider.getSearchPreference()
        val bookSourceInfoJsonStr = preference.getBookSourceInfoJson()
        // 先在当前线程加载本地数据缓存
        val result: Result<BookSourceInfo>? = if (bookSourceInfoJsonStr.isNotEmpty()) {
            val bookSourceInfoPref =
                MoshiProvider.fromJson<BookSourceInfoPref>(bookSourceInfoJsonStr)

            val bookSourceInfo = bookSourceInfoPref?.let {
                // Mapping from the cache passes only the min and max capture bounds, while the
                // network mapping also passes the default count.
                it.toBookSourceInfo(
                    minCaptureCount = MIN_CAPTURE_COUNT,
                    maxCaptureCount = MAX_CAPTURE_COUNT,
                )
            }
            if (bookSourceInfo == null) {
                Result.EmptyData()
            } else {
                Result.Success(bookSourceInfo)
            }
        } else if (refresh.not()) {
            // 不刷新且没有缓存数据,所以展示无数据
            Result.EmptyData()
        } else {
            null
        }

        // Skipping null keeps any value already in the flow, rather than replacing it, while the
        // refresh runs.
        if (result != null) {
            _bookSourceInfoFlow.value = result
        }

        // 需要刷新时,才从网络更新缓存
        if (refresh) {
            refreshBookSourceInfo()
        }
    }

    override suspend fun refreshBookSourceInfo() {
        ReaderLogger.debug(TAG, "refreshBookSourceInfo")
        val result = searchBookApiSource.getBookSourceInfo()
        // On any failure the cache and any loaded flow value are kept, so a failed refresh never
        // clears cached data; a flow still Idle shows EmptyData.
        if (result !is Result.Success) {
            if (_bookSourceInfoFlow.value is Result.Idle) {
                _bookSourceInfoFlow.value = Result.EmptyData()
            }
            return
        }

        val bookSourceInfo = result.data.toBookSourceInfo(
            minCaptureCount = MIN_CAPTURE_COUNT,
            maxCaptureCount = MAX_CAPTURE_COUNT,
            defaultCaptureCount = DEFAULT_CAPTURE_COUNT,
        )
        _bookSourceInfoFlow.value = Result.Success(bookSourceInfo)
        val bookSourceInfoPref = bookSourceInfo.toBookSourceInfoPref()
        val preference = preferenceProvider.getSearchPreference()
        preference.saveBookSourceInfoJson(
            MoshiProvider.toJson(bookSourceInfoPref)
        )
    }

    override suspend fun submitBookSource(bookSourceInfo: BookSourceInfo): Result<out Any> {
        ReaderLogger.debug(TAG, "submitBookSource: bookSourceInfo=$bookSourceInfo")
        // Disabled sources are dropped, so a list with none enabled submits an empty stores list.
        val enableSourceIds: List<String> =
            bookSourceInfo.bookSourceList.filter { it.enable }.map { it.id }
        val request = SubmitBookSourceRequest(
            stores = enableSourceIds,
            size = bookSourceInfo.captureCountEachSource,
        )
        // On failure the flow and the cache are left unchanged, and the caller receives the failed
        // result.
        val result = searchBookApiSource.submitBookSource(request)
        // 提交成功后,保存结果及书源信息到本地缓存
        if (result is Result.Success) {
            _bookSourceInfoFlow.value = Result.Success(bookSourceInfo)
            val bookSourceInfoPref = bookSourceInfo.toBookSourceInfoPref()
            val preference = preferenceProvider.getSearchPreference()
            preference.saveBookSourceInfoJson(
                MoshiProvider.toJson(bookSourceInfoPref)
            )
        }
        return result
    }

    companion object {
        private const val TAG = "BookSourceHandler"
        /**
         * Capture counts are bounded to the range 1 to 100 and default to 10 when mapping the
         * network response.
         */
        internal const val MIN_CAPTURE_COUNT = 1
        internal const val DEFAULT_CAPTURE_COUNT = 10
        internal const val MAX_CAPTURE_COUNT = 100
    }
}
