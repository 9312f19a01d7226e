/*
 * Searches the books on the user's shelf by keyword and keeps a shelf search history. The trimmed
 * keyword, an optional group filter and the repository's display book list are combined into one
 * flow. Each time any of them emits, the books are filtered by group, matched on title and then
 * author ignoring case, and sorted; the list and its flags are then pushed into LiveData. History
 * lives in historyFlow, is loaded from the repository at init, and each change is written to both
 * the flow and the repository. The history collector rebuilds the record items, whose click and
 * delete actions call back into this view model.
 */
package com.solviria.app.page.search.shelve

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.image.source.ImageResource
import app.image.source.TextSpec
import app.livedata.Event
import app.search.state.SearchRecommendUiState
import app.ui.binding.ImageResData
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.utils.StringCollator
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.reader.utils.defaultCoverFor
import com.solviria.app.resource.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import reader.book.BookInfo

/**
 * 搜索书架书籍 ViewModel。
 *
 * - 搜索结果按最近阅读时间降序排序;时间相同时按书名排序键升序,再按书籍 ID 升序
 * - 搜索历史最多保留 20 条,最新保存的在最前
 * - 有关键词但无匹配结果时显示空提示
 */
internal class SearchShelveBooksViewModel(
    private val appContext: Context,
    private val userRepository: IUserRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderLauncher,
) : BaseViewModel() {

    /**
     * The cap on saved history entries; take() drops the oldest entries beyond it.
     */
    companion object {
        private const val MAX_HISTORY_COUNT = 20
    }

    /**
     * Keeps the keyword together with the list built for it, so updateResults derives its flags
     * from the same keyword that produced the results.
     */
    private data class SearchResultData(
        val keyword: String,
        val resultList: List<BookInfo>,
    )


    /**
     * Also emits an empty-string submit event, so submitEventLive observers see the cleared
     * keyword the same way they see a submitted one.
     */
    fun clearKeyword() {
        setKeywordText("")
        submitEventData.value = Event("")
    }

    /**
     * Goes through saveSearchHistory, so the in-memory flow and the repository copy are both
     * emptied, and the history collector then publishes an empty record list.
     */
    fun clearSearchHistory() {
        viewModelScope.launch {
            saveSearchHistory(emptyList())
        }
    }

    /** 记录搜索提交历史。 */
    fun onSearchSubmitted() {
        // Only records history; the search itself already follows every keyword change through
        // keywordFlow.
        saveKeywordToHistory()
    }

    fun onKeywordChanged(text: CharSequence?) {
        // A null text becomes the empty keyword, which produces no results and brings back the
        // history view.
        setKeywordText(text?.toString().orEmpty())
    }

    /**
     * The combine block in observeSearchResults reads this field rather than the group value the
     * flow passes in.
     */
    private var groupId:Int? = null

    fun setGroupFilter(groupId:Int?){
        this.groupId = groupId
        // Publishes the new group filter so that the search is recomputed against it.
        groupFilterFlow.value = groupId
        // Re-applies the current keyword and refreshes keywordLive. An unchanged value does not
        // make a StateFlow re-emit, so the recompute comes from groupFilterFlow.
        setKeywordText(keywordFlow.value)
    }

    /**
     * Always holds a trimmed string, because setKeywordText is its only writer.
     */
    private val keywordFlow = MutableStateFlow("")
    private val groupFilterFlow = MutableStateFlow<Int?>(null)
    /**
     * Newest entry first; rebuilt whole on every save or delete.
     */
    private val historyFlow = MutableStateFlow<List<String>>(emptyList())

    private val bookListData = MutableLiveData<List<BookInfo>>(emptyList())
    val bookListLive: LiveData<List<BookInfo>> = bookListData
    private val resultsData = MutableLiveData<List<SearchRecommendUiState.RecordUiState>>(emptyList())
    val resultsLive: LiveData<List<SearchRecommendUiState.RecordUiState>> = resultsData
    private val keywordData = MutableLiveData("")
    val keywordLive: LiveData<String> = keywordData
    private val hasResultsData = MutableLiveData(false)
    val hasResultsLive: LiveData<Boolean> = hasResultsData
    private val resultCountData = MutableLiveData(0)
    val resultCountLive: LiveData<Int> = resultCountData
    private val searchingData = MutableLiveData(false)
    val searchingLive: LiveData<Boolean> = searchingData
    private val noResultsData = MutableLiveData(false)
    val noResultsLive: LiveData<Boolean> = noResultsData
    private val emptyHintData = MutableLiveData(false)
    val emptyHintLive: LiveData<Boolean> = emptyHintData
    private val submitEventData = MutableLiveData<Event<String>>()
    val submitEventLive: LiveData<Event<String>> = submitEventData

    /**
     * loadSearchHistory fills historyFlow, which observeSearchHistory turns into records, and
     * updateResults reads it for the empty hint.
     */
    init {
        observeSearchResults()
        observeSearchHistory()
        loadSearchHistory()
    }

    /**
     * The title is checked before the author. A book whose title and author both contain the
     * keyword gets matchType 0 with only titleRange set, so its author is not highlighted.
     */
    private fun matchBook(book: Book, keyword: String): SearchMatch? {
        findKeywordRange(book.title, keyword)?.let { titleRange ->
            return SearchMatch(matchType = 0, titleRange = titleRange)
        }

        findKeywordRange(book.author, keyword)?.let { authorRange ->
            return SearchMatch(matchType = 1, authorRange = authorRange)
        }

        return null
    }

    /**
     * 监听搜索历史,刷新历史记录列表及空关键词时的提示状态。
     */
    private fun observeSearchHistory() {
        viewModelScope.launch {
            historyFlow.collect { history ->
                resultsData.value = history.map { record ->
                    SearchRecommendUiState.RecordUiState(
                        content = TextSpec.FromString(record),
                        onClickItemAction = { submitKeyword(record) },
                        onClickDeleteAction = { deleteHistoryItem(record) }
                    )
                }
                // Shown only when there is no keyword and there is some history. updateResults
                // sets the same flag, so it stays correct whether the keyword or the history
                // changes.
                emptyHintData.value = keywordFlow.value.isEmpty() && history.isNotEmpty()
            }
        }
    }

    private fun observeSearchResults() {
        viewModelScope.launch {
            // combine emits once every source has a value, and again whenever any of them changes.
            combine(
                bookRepository.getAllDisplayBookListWrapperFlow(),
                keywordFlow,
                groupFilterFlow
            ) { bookListWrapper, keyword, _ ->
                val books = bookListWrapper.books.filter {
                    // groupId is read each time the combine block runs, which also happens when
                    // the group filter changes.
                    if (groupId == null) true else it.groupId == groupId
                }
                val resultList = buildMatchedItems(books, keyword)
                SearchResultData(
                    keyword = keyword,
                    resultList = resultList
                )
            }.collect { result ->
                updateResults(result)
            }
        }
    }

    private fun openBook(bookInfo: BookInfo) {
        // Records the current keyword before the reader is launched.
        saveKeywordToHistory()
        readerModuleAccessor.launchFromViewModel(this,
            ReaderLauncher.ReaderLaunchParam(
                bookId = bookInfo.bookId
            )
        )
    }

    private fun deleteHistoryItem(content: String) {
        viewModelScope.launch {
            // Removes every entry equal to the content, not just the first one.
            val newHistory = historyFlow.value.filterNot { it == content }
            saveSearchHistory(newHistory)
        }
    }

    private fun submitKeyword(content: String) {
        setKeywordText(content)
        submitEventData.value = Event(content)
    }

    /**
     * 保存搜索历史。
     * 新保存的在最前,并移除已有的相同关键词。
     */
    private fun saveKeywordToHistory() {
        val trimmed = keywordFlow.value.trim()
        // Blank keywords are never saved to history.
        if (trimmed.isEmpty()) return

        viewModelScope.launch {
            // Moves the keyword to the front and drops its older copy. For example, history [a, b,
            // c] saved with b becomes [b, a, c]. With 20 entries and a new keyword, the last entry
            // is dropped.
            val newHistory = buildList {
                add(trimmed)
                addAll(historyFlow.value.filter { it != trimmed })
            }.take(MAX_HISTORY_COUNT)

            saveSearchHistory(newHistory)
        }
    }

    private suspend fun saveSearchHistory(history: List<String>) {
        // The flow is updated before the repository write, so the UI reflects the change
        // immediately.
        historyFlow.value = history
        bookRepository.saveShelveSearchHistory(history)
    }

    private fun buildMatchedItems(
        bookList: List<Book>,
        keyword: String,
    ): List<BookInfo> {
        // An empty keyword yields no results, and the UI falls back to showing history.
        if (keyword.isEmpty()) return emptyList()
        val matchedBooks = mutableListOf<BookInfo>()
        for (book in bookList) {
            val item = matchBook(book = book, keyword = keyword)?.let { match ->
                book.toBookItem(match = match)
            }
            if (item != null) {
                matchedBooks.add(item)
            }
        }
        // The wrapping means the order is lastReadAtMillis descending, then title sort key, then
        // bookId ascending. For example, two books read at the same millisecond with equal title
        // keys come out with the lower bookId first.
        return matchedBooks.sortedWith(
                BookIdTieBreakComparator(
                    TitleTieBreakComparator(ScoreComparator)
                )
            )
    }


    private object ScoreComparator : Comparator<BookInfo> {
        override fun compare(a: BookInfo, b: BookInfo): Int {
            // The arguments are swapped to give descending order, so the most recently read books
            // come first.
            return b.lastReadAtMillis.compareTo(a.lastReadAtMillis)
        }
    }

    /**
     * Declared inner because it needs appContext to resolve each highlighted title TextSpec into
     * plain text before building the collator sort key.
     */
    private inner class TitleTieBreakComparator(
        private val base: Comparator<BookInfo>,
    ) : Comparator<BookInfo> {
        override fun compare(a: BookInfo, b: BookInfo): Int {
            val baseResult = base.compare(a, b)
            if (baseResult != 0) return baseResult
            val ta = StringCollator.sortKey(a.title.resolve(appContext).toString())
            val tb = StringCollator.sortKey(b.title.resolve(appContext).toString())
            return compareValues(ta, tb)
        }
    }

    private class BookIdTieBreakComparator(
        private val base: Comparator<BookInfo>,
    ) : Comparator<BookInfo> {
        override fun compare(a: BookInfo, b: BookInfo): Int {
            val baseResult = base.compare(a, b)
            if (baseResult != 0) return baseResult
            return a.bookId.compareTo(b.bookId)
        }
    }

    private fun Book.toBookItem(
        match: SearchMatch,
    ): BookInfo {
        // This value is used as the color for both the placeholder and the error image, while the
        // book's own cover path is the main image.
        val cover = (title).defaultCoverFor()
        return BookInfo(
            bookId = bookId,
            title = match.titleRange?.let { highlightText(title, it) } ?: highlightText(title, null),
            author = match.authorRange?.let { highlightText(author, it) } ?: highlightText(author, null),
            matchType = match.matchType,
            matchText = TextSpec.FromResource(if (match.matchType == 0)
                R.string.str_shelf_match_title
            else R.string.str_shelf_match_author),
            lastReadAtMillis = lastReadAtMillis,
            createdAtMillis = createdAtMillis,
            cover = ImageResData(
                imageRes = ImageResource.DrawablePath(this.cover),
                placeholder = ImageResource.ColorSource(cover),
                error = ImageResource.ColorSource(cover)
            ),
            onItemClickAction = ::openBook
        )
    }

    /**
     * The single writer for the keyword, so keywordFlow and keywordLive always hold the same
     * trimmed value. For example, "  foo " is stored as "foo".
     */
    private fun setKeywordText(keyword: String) {
        val trimmed = keyword.trim()
        keywordFlow.value = trimmed
        keywordData.value = trimmed
    }

    private fun loadSearchHistory() {
        viewModelScope.launch {
            historyFlow.value = bookRepository.getShelveSearchHistory()
        }
    }

    private fun updateResults(state: SearchResultData) {
        val hasKeyword = state.keyword.isNotEmpty()
        val hasResults = state.resultList.isNotEmpty()
        bookListData.value = state.resultList
        resultCountData.value = state.resultList.size
        // With an empty keyword, searching, hasResults and noResults are all false. With a
        // keyword, exactly one of hasResults and noResults is true.
        searchingData.value = hasKeyword
        hasResultsData.value = hasKeyword && hasResults
        noResultsData.value = hasKeyword && !hasResults
        emptyHintData.value = !hasKeyword && historyFlow.value.isNotEmpty()
    }

    private fun highlightText(
        text: String,
        range: IntRange?,
    ): TextSpec {
        val safeRange = range ?: return TextSpec.FromString(text)
        // A range outside the text falls back to unhighlighted text instead of letting setSpan
        // fail.
        if (safeRange.first < 0 || safeRange.last >= text.length) {
            return TextSpec.FromString(text)
        }
        val spannable = SpannableString(text)
        // The span end is exclusive, hence last + 1. For example, keyword "ab" found at index 3
        // gives range 3..4 and colors characters 3 to 5 (exclusive).
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF5169F2")),
            safeRange.first,
            safeRange.last + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return TextSpec.FromCharSequence(spannable)
    }

    private fun findKeywordRange(
        text: String,
        keyword: String,
    ): IntRange? {
        if (keyword.isEmpty()) return null
        // Only the first case-insensitive occurrence is highlighted.
        val index = text.indexOf(keyword, startIndex = 0, ignoreCase = true)
        if (index < 0) return null
        // until makes the end exclusive, so the range's last index is index + length − 1.
        return index until index + keyword.length
    }

    /**
     * matchType 0 means a title match and 1 means an author match, and only the matching range is
     * set.
     */
    private data class SearchMatch(
        val matchType: Int,
        val titleRange: IntRange? = null,
        val authorRange: IntRange? = null,
    )

}
