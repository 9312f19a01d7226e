package com.solviria.app.page

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.ui.state2.SearchResult
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import com.solviria.app.page.Pages.viewModel
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.search.normal.SearchBooksViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Online search: the home search bar opens it; a keyword search shows the keyword results and is remembered. */
@RunWith(RobolectricTestRunner::class)
class SearchAreaTest {

    @Before
    fun started() { Pages.awaitInit() }

    @Test
    fun homeSearchBarOpensOnlineSearch() {
        val home = Pages.open<HomeActivity>(HomeActivity.createRequest())
        home.viewModel<HomeViewModel>().searchHint.value!!.clickSearchBarAction()
        Pages.idle()
        assertEquals(SearchBooksActivity::class.java.name, Pages.nextStarted()!!.component!!.className)
    }

    /** The notice SmartRefreshLayout shows in place of a missing content view. */
    private fun emptyRefreshNotices(page: Activity): List<String> {
        val notice = page.getString(com.scwang.smart.refresh.layout.kernel.R.string.srl_content_empty)
        return Pages.views(page.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it == notice }
    }

    @Test
    fun homeBookListIsTheContentOfItsPullToRefresh() =
        assertEquals(emptyList<String>(), emptyRefreshNotices(Pages.open<HomeActivity>(HomeActivity.createRequest())))

    @Test
    fun keywordSearchShowsKeywordResultsAndIsRemembered() {
        val page = Pages.open<SearchBooksActivity>(SearchBooksActivity.createNavigationUiState(SearchBooksActivity.Params(emptyList())))
        val vm = page.viewModel<SearchBooksViewModel>()
        assertEquals(SearchResult.Recommend::class.java, vm.currentPageData.value!!.javaClass)
        Pages.views(page.window.decorView).filterIsInstance<EditText>().first().setText("  dune ")
        Pages.idleFor(300)
        vm.handleClickStartSearchAction()
        Pages.idle()
        assertEquals("dune", (vm.currentPageData.value as SearchResult.TraditionalResult).keyword)
        assertEquals("dune", Pages.container.searchBooksRepository.searchRecordListFlow.value.first().text)
        val shown = (page as AppCompatActivity).supportFragmentManager.fragments.map { it.javaClass.simpleName }
        assertEquals(true, shown.any { it.startsWith("TraditionalSearchResult") })
        assertEquals(emptyList<String>(), emptyRefreshNotices(page))
    }

    @Test
    fun repeatedKeywordMovesToTheFrontAndHistoryKeepsTwenty() {
        val repo = Pages.container.searchBooksRepository
        (1..21).forEach { repo.addOrUpdateSearchRecordList("k$it", SearchMode.TRADITIONAL) }
        repo.addOrUpdateSearchRecordList("k5", SearchMode.TRADITIONAL)
        val texts = repo.searchRecordListFlow.value.map { it.text }
        assertEquals(20, texts.size)
        assertEquals(listOf("k5", "k21", "k20"), texts.take(3))
        assertEquals(1, texts.count { it == "k5" })
        assertEquals(false, "k1" in texts)
    }

    @Test
    fun advanceModeSearchesAreNotRemembered() {
        val repo = Pages.container.searchBooksRepository
        val before = repo.searchRecordListFlow.value
        repo.addOrUpdateSearchRecordList("precise title", SearchMode.ADVANCE)
        assertEquals(before, repo.searchRecordListFlow.value)
    }
}
