/*
 * Runs a screen where the user replaces a book's cover. setParams must be called first: it seeds
 * the title, author, current cover and default-cover resources, then starts querying the
 * repository for recommended covers. While the server reports GENERATING, the candidate list shows
 * a default item plus a loading item, and the query repeats on a fixed delay up to a retry limit.
 * Picking a candidate, picking an uploaded image or starting an edit sets pendingCover.
 * confirmCoverChange then sends the matching repository call on the IO dispatcher and calls
 * postRecreateActivity on success or shows a toast on failure. The save button is enabled only
 * while neither loading nor saving is true.
 */
package com.solviria.app.page.book.cover

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.RecommendCover
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.reader.utils.resolveTextColor
import com.solviria.app.reader.utils.defaultCoverFor
import app.ui.binding.ImageResData
import app.image.source.ImageResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.livedata.Event
import app.log.ReaderLogger

class ChangeBookCoverViewModel(
    private val bookRepository: IBookRepository
) : BaseViewModel() {

    companion object {
        /**
         * Together with the delay, up to 10 follow-up polls are made about 5,000 ms apart, so
         * polling lasts at least about 50 seconds before it gives up.
         */
        private const val MAX_RETRY_COUNT = 10
        private const val RETRY_DELAY_MILLIS = 5_000L

        // Error drawable used when the current cover style has none
        private const val DEFAULT_COVER_ERROR_RES = com.solviria.app.core.R.drawable.core_ic_default_error
    }

    private var bookId: String = ""
    /**
     * Counts polls since the last finished result; it is reset only when a non-GENERATING result
     * arrives, not in setParams.
     */
    private var retryCount: Int = 0
    private var defaultCoverRes: Int = R.mipmap.book_default_cover
    /**
     * Records what confirmCoverChange will submit; it is kept apart from selectedCoverStyle, which
     * only drives the preview.
     */
    private var pendingCover: CoverSource = CoverSource.Unchanged

    private val title = MutableLiveData<String>("")
    val titleLive: LiveData<String> = title

    private val subtitle = MutableLiveData<String>("")
    val subtitleLive: LiveData<String> = subtitle

    /**
     * The cover the book had on entry; candidate and uploaded styles borrow its placeholder and
     * error images.
     */
    private val currentCoverStyle = MutableLiveData<ImageResData>(
        ImageResData()
    )

    private val selectedCoverStyle = MutableLiveData<ImageResData>(
        ImageResData()
    )
    val selectedCoverStyleLive: LiveData<ImageResData> = selectedCoverStyle

    /**
     * Copied into each list item's defaultCoverTitleColor when the item is built, so later changes
     * do not reach items that already exist.
     */
    private val placeholderRes = MutableLiveData<Int>(R.color.st_White01)
    val placeholderResLive: LiveData<Int> = placeholderRes

    private val loading = MutableLiveData<Boolean>(false)
    val loadingLive: LiveData<Boolean> = loading

    private val candidates = MutableLiveData<List<ChangeBookCoverRecommendUiState>>(emptyList())
    val candidatesLive: LiveData<List<ChangeBookCoverRecommendUiState>> = candidates

    private val saveEnabled = MutableLiveData<Boolean>(true)
    val saveEnabledLive: LiveData<Boolean> = saveEnabled

    /**
     * Not exposed; it feeds updateSaveEnabled and blocks a second submit while a request is in
     * flight.
     */
    private val saving = MutableLiveData<Boolean>(false)

    private val finishEvent = MutableLiveData<Event<Unit>>()
    val finishEventLive: LiveData<Event<Unit>> = finishEvent

    fun setParams(params: ChangeBookCoverActivity.Params) {
        bookId = params.bookId
        title.value = params.title
        subtitle.value = params.author
        // The default cover resource is chosen from the title, and the placeholder colour is then
        // derived from that resource.
        defaultCoverRes = (params.title).defaultCoverFor()
        placeholderRes.value = defaultCoverRes.resolveTextColor()
        currentCoverStyle.value = ImageResData(
            imageRes = ImageResource.DrawablePath(params.cover),
            placeholder = ImageResource.ColorSource(defaultCoverRes),
            error = ImageResource.ColorSource(defaultCoverRes)
        )
        selectedCoverStyle.value = currentCoverStyle.value
        loading.value = false
        pendingCover = CoverSource.Unchanged
        // A single loading item is shown until the first query result arrives.
        candidates.value = listOf(buildLoadingItem())
        updateSaveEnabled()
        queryRecommendCover()
    }

    fun confirmCoverChange() {
        // Rejects taps while a save runs or while startEditing has set loading, which keeps
        // saveEnabled false.
        if (saving.value == true || saveEnabled.value != true) return
        when (val cover = pendingCover) {
            // Pending means the user has not chosen anything yet, so nothing is sent; Unchanged
            // recreates the screen without any network call.
            CoverSource.Pending -> return
            CoverSource.Unchanged -> postRecreateActivity()
            is CoverSource.Recommendation -> submitCoverChange {
                bookRepository.selectCover(bookId, cover.coverSource, cover.candidateId)
            }

            is CoverSource.Uploaded -> submitCoverChange {
                bookRepository.uploadCustomCover(bookId, cover.uri)
            }
        }
    }

    /**
     * Save stays disabled until selectCandidate or selectUploadedCover clears loading.
     */
    fun startEditing() {
        loading.value = true
        pendingCover = CoverSource.Pending
        updateSaveEnabled()
    }

    fun selectCandidate(item: ChangeBookCoverRecommendUiState) {
        // The loading placeholder item cannot be selected.
        if (item.isLoading) return
        selectedCoverStyle.value = item.cover
        placeholderRes.value = item.defaultCoverTitleColor
        loading.value = false
        // The default item maps to Recommendation("DEFAULT", ""); only an item with a null
        // coverSource maps to Unchanged.
        pendingCover = item.coverSource?.let {
            CoverSource.Recommendation(it, item.candidateId.orEmpty())
        } ?: CoverSource.Unchanged
        updateSaveEnabled()
    }

    fun selectUploadedCover(uri: Uri) {
        // If no current style exists, fixed default placeholder and error resources are used
        // instead.
        val currentStyle = currentCoverStyle.value
        selectedCoverStyle.value = ImageResData(
            imageRes = ImageResource.DrawablePath(uri.toString()),
            placeholder = currentStyle?.placeholder ?:
                ImageResource.ColorSource(R.mipmap.book_default_cover),
            error = currentStyle?.error ?:
                ImageResource.ColorSource(DEFAULT_COVER_ERROR_RES)
        )

        loading.value = false
        pendingCover = CoverSource.Uploaded(uri)
        updateSaveEnabled()
    }
    
    private fun queryRecommendCover() {
        // For unsupported books the list is cleared, so no loading item remains.
        if (isUnsupportedBook()) {
            candidates.value = emptyList()
            return
        }
        viewModelScope.launch {
            // The repository call runs on IO; the result is handled back in viewModelScope, so
            // setting LiveData.value there is allowed.
            val result = withContext(Dispatchers.IO) {
                bookRepository.queryRecommendCover(bookId)
            }
            handleQueryResult(result)
        }
    }

    private fun handleQueryResult(
        result: Result<RecommendCover>
    ) {
        // A failed result and a successful result with null data are handled the same way.
        val recommendCover = (result as? Result.Success<RecommendCover>)?.data
        if (recommendCover == null) {
            removeLoadingItems()
            return
        }
        // Recommendations are still being generated: show a loading item and poll again
        if (recommendCover.status == "GENERATING") {
            // The whole list is replaced on each poll, so any earlier items are dropped.
            candidates.value = listOf(
                buildDefaultItem(recommendCover.defaultCover),
                buildLoadingItem()
            )
            retryQueryRecommendCover()
            return
        }
        retryCount = 0
        candidates.value = buildRecommendItems(recommendCover)
    }

    private fun retryQueryRecommendCover() {
        // The check comes before the increment. For example, retryCount 10 after ten retries means
        // the eleventh GENERATING response shows the toast and stops, for 11 queries in total.
        if (retryCount >= MAX_RETRY_COUNT) {
            showToastResource(com.solviria.app.resource.R.string.str_cover_nocover)
            removeLoadingItems()
            return
        }
        retryCount += 1
        viewModelScope.launch {
            delay(RETRY_DELAY_MILLIS)
            // Going back through queryRecommendCover checks again whether the book is supported on
            // every poll.
            queryRecommendCover()
        }
    }

    private fun removeLoadingItems() {
        // Keeps any non-loading items, such as the default item from a GENERATING response.
        candidates.value = candidates.value.orEmpty().filterNot { it.isLoading }
        // Fires both on a failed query and when retries run out.
        finishEvent.value = Event(Unit)
    }

    private fun buildRecommendItems(recommendCover: RecommendCover): List<ChangeBookCoverRecommendUiState> {
        val defaultItem = buildDefaultItem(recommendCover.defaultCover)
        val candidateItems = recommendCover.candidateList.map { candidate ->
            buildCandidateItem(candidate)
        }
        // The default item always comes first, ahead of candidates in server order.
        return listOf(defaultItem) + candidateItems
    }

    private fun buildDefaultItem(defaultCover: RecommendCover.DefaultCover): ChangeBookCoverRecommendUiState {
        val style = buildDefaultCoverStyle(defaultCover.url)
        return ChangeBookCoverRecommendUiState(
            id = "default_$bookId",
            cover = style,
            previewCover = style,
            title = title.value.orEmpty(),
            defaultCoverTitleColor = placeholderRes.value ?: R.color.st_White01,
            coverSource = "DEFAULT",
            candidateId = "",
            isLoading = false
        )
    }

    private fun buildCandidateItem(candidate: RecommendCover.Candidate): ChangeBookCoverRecommendUiState {
        val currentStyle = currentCoverStyle.value
        // The thumbnail is used as the list preview, and coverUrl becomes the selected full cover;
        // both share the same placeholder and error images.
        val thumbnailStyle = ImageResData(
            imageRes = ImageResource.DrawablePath(candidate.thumbnailUrl),
            placeholder = currentStyle?.placeholder ?: ImageResource.ColorSource(R.mipmap.book_default_cover),
            error = currentStyle?.error ?: ImageResource.ColorSource(DEFAULT_COVER_ERROR_RES)
        )
        val style = ImageResData(
            imageRes = ImageResource.DrawablePath(candidate.coverUrl),
            placeholder = thumbnailStyle.placeholder,
            error = thumbnailStyle.error
        )
        return ChangeBookCoverRecommendUiState(
            id = candidate.candidateId,
            cover = style,
            previewCover = thumbnailStyle,
            title = title.value.orEmpty(),
            defaultCoverTitleColor = placeholderRes.value ?: R.color.st_White01,
            coverSource = "RECOMMEND",
            candidateId = candidate.candidateId,
            isLoading = false
        )
    }

    private fun buildDefaultCoverStyle(defaultCoverUrl: String?): ImageResData {
        // The same resource serves as placeholder and error, so a null URL becomes an empty path
        // that shows the default cover.
        val defaultRes = ImageResource.ColorSource(defaultCoverRes)
        return ImageResData(
            imageRes = ImageResource.DrawablePath(defaultCoverUrl.orEmpty()),
            placeholder = defaultRes,
            error = defaultRes
        )
    }

    /**
     * Has no coverSource or candidateId, which is what selectCandidate and removeLoadingItems rely
     * on.
     */
    private fun buildLoadingItem() =
        ChangeBookCoverRecommendUiState(
            id = "loading_$bookId",
            cover = ImageResData(),
            title = "",
            defaultCoverTitleColor = placeholderRes.value ?: R.color.st_White01,
            isLoading = true
        )

    private fun submitCoverChange(
        request: suspend () -> Result<*>
    ) {
        // Returns before saving is set, so the button state does not change for unsupported books.
        if (isUnsupportedBook()) {
            ReaderLogger.error(tag, "submitCoverChange failed: UnsupportedRemoteBook")
            return
        }
        viewModelScope.launch {
            // Set before the IO call so updateSaveEnabled disables the button and
            // confirmCoverChange rejects repeat taps.
            saving.value = true
            updateSaveEnabled()
            showLoading()
            val result = withContext(Dispatchers.IO) {
                request()
            }
            // Loading and saving are cleared on both outcomes before branching, so a failure
            // leaves saving possible again.
            hideLoading()
            saving.value = false
            updateSaveEnabled()
            if (result is Result.Success) {
                postRecreateActivity()
                return@launch
            }
            handleError(result)
        }
    }

    private fun handleError(result: Result<*>) {
        // A non-Failed result, or a Failed result with a null or blank message, falls back to the
        // generic error string.
        val message = (result as? Result.Failed)?.errorMsg
        if (message.isNullOrBlank()) {
            showToastResource(R.string.app_str_error_common)
            return
        }
        showToast(message)
    }

    private fun updateSaveEnabled() {
        // For example, loading false and saving false give true; either one true gives false.
        saveEnabled.value = loading.value != true && saving.value != true
    }

    private fun isUnsupportedBook(): Boolean {
        // An id the repository cannot find counts as unsupported, as do local-only and example
        // books.
        val book = bookRepository.getBookById(bookId) ?: return true
        return book.isLocalOnlyBook || bookRepository.isExampleBook(bookId)
    }

    private sealed class CoverSource {
        data object Pending : CoverSource()

        data object Unchanged : CoverSource()

        data class Recommendation(
            val coverSource: String,
            val candidateId: String
        ) : CoverSource()

        data class Uploaded(val uri: Uri) : CoverSource()
    }
}
