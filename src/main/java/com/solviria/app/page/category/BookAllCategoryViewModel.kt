/*
 * Builds the state for a category browsing screen from two repository flows: one carries the
 * category list, the other carries first-page book lists in a map keyed by category id.
 * initBookListDataFlow must run first to start collecting both flows. requestCategoryList then
 * triggers a fetch whose result comes back through the category flow, and handling that result
 * picks the selected category and requests its first page. requestBookList, requestBookListFromNet
 * and requestMore share the paging state in pageInfo and mutableHasMore, and all of them compare
 * against selectedCategory, where "0" or null stands for the all-categories entry.
 */
package com.solviria.app.page.category

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.log.ReaderLogger
import analytics.AnalyticsManager
import category.CategoryAnalytics
import app.ui.state.HomeRecommendBookUiState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.PageInfoWrapper
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.repository.recommend.IRecommendRepository
import com.solviria.app.page.category.recommend.RecommendBookDetailActivity
import com.solviria.app.resource.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * appContext is kept only to resolve string resources, the "All" label and the network error
 * message.
 */
class BookAllCategoryViewModel(
    appContext: Context,
    private val recommendRepository: IRecommendRepository
) : BaseViewModel() {

    /**
     * Each item's isSelected is recomputed on every category emission and on every click, so
     * exactly the entries matching selectedCategory (or "0" when it is null) are flagged.
     */
    private val mutableCategoryItems = MutableLiveData<List<BookCategoryInfoUiState>>()
    val categoryItems: LiveData<List<BookCategoryInfoUiState>> = mutableCategoryItems

    private val mutableBookList = MutableLiveData<List<HomeRecommendBookUiState>>()
    val bookList: LiveData<List<HomeRecommendBookUiState>> = mutableBookList

    /**
     * Only ever set to true, after a click changes the selection, so observers use it as a signal
     * rather than a state.
     */
    private val mutableCategoryChanged = MutableLiveData<Boolean>()
    val categoryChanged: LiveData<Boolean> = mutableCategoryChanged

    private val mutableLoading = MutableLiveData(false)
    val loading: LiveData<Boolean> = mutableLoading

    /**
     * Starts true so the first requestMore call is not blocked before any page has loaded.
     */
    private val mutableHasMore = MutableLiveData(true)
    val hasMore: LiveData<Boolean> = mutableHasMore;
    /**
     * data holds the category id the current paging belongs to; requestMore resets paging when it
     * no longer matches the selection.
     */
    private var pageInfo = PageInfoWrapper<String>()
    private val context = appContext

    /**
     * Prevents overlapping load-more requests; it is cleared when the launched request finishes or
     * when requestMore detects a category switch.
     */
    private var isRequesting = false

    /**
     * Null means no specific category, which resolveCategoryId maps to the all-categories id "0".
     */
    var selectedCategory: BookCategoryInfo? = null
        private set

    /**
     * Only stores the value; the flags and the book request follow when the next category emission
     * is handled, which matches against it.
     */
    fun selectCategoryAndRefresh(bookCategoryInfo: BookCategoryInfo?) {
        selectedCategory = bookCategoryInfo
    }

    /**
     * Requires mutableCategoryItems to be set (the !! throws otherwise); it is reached only from
     * item clicks, which exist only after a category emission. It flips flags on the same item
     * objects, then posts a copied list so observers receive a new list instance.
     */
    private fun changeSelectCategory() {
        ReaderLogger.debug("BookAllCategoryViewModel", "changeSelectCategory:entry!")
        val list = mutableCategoryItems.value!!.toMutableList()
        for (cate in list) {
            cate.isSelected = (if (selectedCategory != null)
                cate.data.genreId == selectedCategory?.genreId
            else (cate.data.genreId == "0"))
        }
        mutableCategoryItems.value = list
        mutableCategoryChanged.value = true

        // An id of "0" is reported as "all"; a null selection yields a null title because the
        // null-safe comparison with "0" is false.
        val genreTitle =
            if (selectedCategory?.genreId == "0") "all" else selectedCategory?.genreName
        AnalyticsManager.getTypedService(CategoryAnalytics::class.java).trackPageView(genreTitle)
    }

    /**
     * Navigation is posted through BaseViewModel, and a null title is tracked as an empty string.
     */
    private fun openBookDetail(data: RecommendBookInfo) {
        val intent = RecommendBookDetailActivity.createIntent(data)
        postNavigateActivity(intent)
        //埋点
        AnalyticsManager.getTypedService(CategoryAnalytics::class.java)
            .trackBookClick(data.title ?: "")
    }

    /**
     * Gives "0" for a null selection, the same key the first-page map is read with and the id of
     * the all entry.
     */
    private fun resolveCategoryId(): String {
        return selectedCategory?.genreId ?: "0"
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        AnalyticsManager.getTypedService(CategoryAnalytics::class.java)
            .trackPageView()
    }

    /**
     * Each launch collects until viewModelScope is cancelled, so a second call would add duplicate
     * collectors that each update the LiveData.
     */
    fun initBookListDataFlow() {
        viewModelScope.launch {
            recommendRepository.bookCateListWrapperFlow.collect(CategoryListCollector(this@BookAllCategoryViewModel))
        }
        viewModelScope.launch {
            recommendRepository.firstPageBookListInCategoryWrapperFlow.collect(FirstPageBookCollector(this@BookAllCategoryViewModel))
        }
    }

    fun reloadCategories() {
        requestCategoryList()
    }

    fun requestBookList(categoryId: String?) {

        ReaderLogger.debug("BookAllCategoryViewModel", "requestBookList:categoryId=${categoryId}")

        // "0" 表示全部分类，请求时不传分类
        val categoryIdMy= if(categoryId=="0") null else categoryId

        viewModelScope.launch {
            val result = recommendRepository.requestBookInCategoryListFirstPage(categoryIdMy, 30, false)
            hideLoading()
            if (result is Result.Success<List<RecommendBookInfo>?>) {
                val list = result.data
                pageInfo.checkHasMore(list!!.size)
                mutableHasMore.value = pageInfo.hasMore
            } else {
                val errorMsg = context.getString(R.string.str_network_error)
                showToast(errorMsg)
            }
        }

    }

    /**
     * Unlike requestBookList, it snapshots the genre id and drops the result if the selection
     * changed meanwhile, and on failure it forces hasMore to true so a later requestMore can
     * retry.
     */
    fun requestBookListFromNet() {
        viewModelScope.launch {
            //因为切换会出现问题。所以保存一份
            val tempGenreId = selectedCategory?.genreId

            //开启请求
            val result = recommendRepository.requestBookInCategoryListFirstPage(tempGenreId, 30, false)
            //请求期间分类已切换，丢弃结果。
            if (tempGenreId != selectedCategory?.genreId) {
                return@launch;
            }

            hideLoading()
            if (result is Result.Success<List<RecommendBookInfo>?>) {
                val list = result.data
                pageInfo.checkHasMore(list!!.size)
                mutableHasMore.value = pageInfo.hasMore
            } else {
                ReaderLogger.error(tag, "requestBookListFromNet:error! msg=${result}")
                mutableHasMore.value = true
                val errorMsg = context.getString(R.string.str_network_error)
                showToast(errorMsg)
            }
        }
    }

    /**
     * The returned value is not read; the categories arrive through bookCateListWrapperFlow and
     * are handled by CategoryListCollector.
     */
    fun requestCategoryList() {
        viewModelScope.launch {
            //请求网络
            recommendRepository.requestBookCategoryList()
        }
    }

    /**
     * Turns each category emission into flagged UI items, rebinds selectedCategory and requests
     * that category's first page.
     */
    private class CategoryListCollector(private val model: BookAllCategoryViewModel) :
        FlowCollector<VersionDataWrapper<List<BookCategoryInfo>?>> {

        override suspend fun emit(value: VersionDataWrapper<List<BookCategoryInfo>?>) {
            handleCategories(value)
        }

        private suspend fun handleCategories(paramVersionData: VersionDataWrapper<List<BookCategoryInfo>?>) {
            // A null payload leaves the previously shown categories untouched.
            val categoryList = paramVersionData.data ?: return
            //添加全部分类
            val tempList = categoryList.toMutableList()
            // The all-categories entry is always first, so the list set below is never empty when
            // this point is reached.
            tempList.add(0, BookCategoryInfo.buildAllCategoryItem(model.context.getString(R.string.str_category_all)))

            // If several items match the selection, the last one wins because map visits every
            // item.
            var find: BookCategoryInfo? = null
            model.mutableCategoryItems.value = tempList.map {
                val itemData = BookCategoryInfoUiState(it, onItemClickAction = { bookCategoryInfo ->
                    onCategoryClick(bookCategoryInfo)
                })
                ReaderLogger.debug("BookAllCategoryViewModel", "initBookListDataFlow")
                itemData.isSelected =
                    if (model.selectedCategory != null) it.genreId == model.selectedCategory?.genreId else it.genreId == "0"
                if (itemData.isSelected) {
                    find = it
                }
                itemData
            }

            val list = model.mutableCategoryItems.value
            if (list.isNullOrEmpty()) {
                return;
            }

            //如果选中的分类存在就使用它，否则置为空。
            if (find != null) {
                // Example: with no prior selection the "0" entry is flagged, so find is that
                // entry, selectedCategory becomes it, and requestBookList("0") sends a null
                // category.
                model.selectedCategory = find
            } else {
                model.selectedCategory = null
            }

            model.requestBookList(model.selectedCategory?.genreId)

        }

        /**
         * Clicking the already selected id does nothing. selectedCategory is assigned before
         * changeSelectCategory runs, because that method reads it to set the flags.
         */
        private fun onCategoryClick(bookCategoryInfo: BookCategoryInfo) {
            ReaderLogger.debug("BookAllCategoryViewModel", "click:entry!")
            if (bookCategoryInfo.genreId != model.selectedCategory?.genreId) {
                model.hideLoading();

                model.selectedCategory = bookCategoryInfo
                model.requestBookList(bookCategoryInfo.genreId)

                //处理选中逻辑
                model.changeSelectCategory();
            }
        }
    }

    /**
     * Null input gives an empty list; each item's click opens the detail page and tracks the
     * title.
     */
    private fun toBookItems(dataList: List<RecommendBookInfo>?): List<HomeRecommendBookUiState> {
        dataList?.run {
            return map {
                HomeRecommendBookUiState(it, onItemClickAction = { itemData ->
                    openBookDetail(itemData)
                })
            }
        }
        return arrayListOf()
    }

    /**
     * Replaces the shown book list whenever a first-page map is emitted, reading only the entry
     * for the current selection.
     */
    private class FirstPageBookCollector(private val model: BookAllCategoryViewModel) :
        FlowCollector<VersionDataWrapper<Map<String, List<RecommendBookInfo>?>?>> {

        override suspend fun emit(value: VersionDataWrapper<Map<String, List<RecommendBookInfo>?>?>) {
            handleFirstPage(value)
        }

        private suspend fun handleFirstPage(paramVersionData: VersionDataWrapper<Map<String, List<RecommendBookInfo>?>?>) {
            ReaderLogger.debug(
                "BookAllCategoryViewModel",
                "firstPageBookListInCategoryWrapperFlow:collect!"
            )
            val map = paramVersionData.data
            // A category missing from the map yields an empty list, which clears the displayed
            // books.
            val bookList = map?.get(model.resolveCategoryId())
            model.mutableBookList.value = model.toBookItems(bookList)
            val size = bookList?.size ?: 0
            // Reads as "at least 30 items", the page size used by every request here; a first page
            // of 30 or more turns hasMore on, fewer leaves it as it was. Example: 45 books gives
            // 45/30 = 1, so hasMore becomes true; 12 gives 0, no change.
            if(size>0 && size/30>0){
                model.mutableHasMore.value=true
            }
        }

    }

    private fun hideLoading() {
        mutableLoading.value = false
    }

    fun requestMore() {
        // On the first call, paging is bound to the current category id.
        if (pageInfo.data.isNullOrEmpty()) {
            pageInfo.data = resolveCategoryId()
        }

        // The category switched since paging was bound: paging is reset and the in-flight guard is
        // dropped, so the new category can start loading.
        if (pageInfo.data != resolveCategoryId()) {
            isRequesting = false;
            pageInfo.reset();
        }

        //加载更多的判断
        if (!pageInfo.hasMore) {
            ReaderLogger.error(tag, "requestMore:no data left!")
            return;
        }

        if (isRequesting) {
            ReaderLogger.error(tag, "requestMore:is requesting!")
            return;
        }
        // The page number and category are captured before launching, so the result is judged
        // against what was actually requested.
        val targetPageNum = pageInfo.pageNum;
        val requestCate = selectedCategory?.genreId;
        isRequesting = true;
        viewModelScope.launch {
            // With no selected category, no load-more request is sent, and the guard is released
            // so later calls are not blocked.
            if(selectedCategory==null){
                isRequesting = false;
                return@launch
            }
            ReaderLogger.debug(tag, "requestMore: start request! targetPageNum=$targetPageNum")
            val result = recommendRepository.requestBookInCategoryList(
                requestCate,
                targetPageNum + 1,
                30
            )
            hideLoading()

            if (result is Result.Success<List<RecommendBookInfo>?> && result.data != null) {
                val list = result.data!!
                // Results for a category the user has since left are logged and discarded;
                // pageInfo is left unchanged.
                if (selectedCategory?.genreId == requestCate) {
                    val tempList = mutableBookList.value?.toMutableList() ?: arrayListOf();
                    tempList.addAll(toBookItems(list))
                    mutableBookList.value = tempList;
                    pageInfo.addPageNum()
                    pageInfo.checkHasMore(list.size)
                    mutableHasMore.value = pageInfo.hasMore;
                } else {
                    ReaderLogger.debug(
                        tag,
                        "requestMore:error! cateId not same! requestCate=${requestCate} genreId=${selectedCategory?.genreId}"
                    )
                }
            } else {
                // Failure, or success with null data, keeps hasMore true so another scroll can
                // retry.
                mutableHasMore.value = true
                val errorMsg = context.getString(R.string.str_network_error)
                showToast(errorMsg)
                ReaderLogger.error(tag, "requestBookListRelateCate:failed!")
            }
            hideLoading()
            // Cleared inside the coroutine after every outcome, so the guard covers the whole
            // network call.
            isRequesting = false;
        }
    }

    companion object

}
