package com.solviria.app.page.book.detail.web

import android.net.Uri
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding3.WebBookDetailBinding
import app.booksource.WebBookSourceAdapter
import app.image.source.NavigationUiState
import app.log.ReaderLogger
import app.raldevan.RaldeVanChapterContent
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.raldevan.storage.RaldeVanChapterCache
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader

/**
 * Detail page of a book found on the web: the header (cover, title, author, introduction) and the
 * online sources it can be read from. Tapping a ready source opens it in the reader.
 */
class WebBookDetailActivity :
    BaseVMActivity<WebBookDetailBinding, WebBookDetailViewModel>(R.layout.activity_web_book_detail) {

    companion object {
        private const val KEY_PARAMS = "params"

        fun createLauncher(params: WebBookDetailParams): NavigationUiState =
            NavigationUiState(WebBookDetailActivity::class.java, bundleOf(KEY_PARAMS to params))
    }

    private val sourceAdapter = WebBookSourceAdapter()

    // Variable id the detail binding takes its view model under.
    override fun getBindingVariableId(): Int = 79

    override fun isImmersiveMode(): Boolean = true

    override fun initViews() {
        titleBar.visibility = View.GONE
        binding.chapterList.layoutManager = LinearLayoutManager(this)
        binding.chapterList.adapter = sourceAdapter
        binding.container.setOnClickListener { finish() }
    }

    override fun setupListeners() {
        // Missing params end the page at once; there is nothing to show without them.
        val params = intent.extras?.getParcelable<WebBookDetailParams>(KEY_PARAMS) ?: run {
            ReaderLogger.error(logTag, "setupListeners: params is null")
            finish()
            return
        }
        viewModel.uiStateLive.observe(this) { binding.errorView.setViewModel(it) }
        viewModel.sourceStatesLive.observe(this) { sourceAdapter.setData(it) }
        viewModel.openRequestLive.observe(this) { event ->
            event.getContentIfNotHandled()?.let(::openInReader)
        }
        viewModel.loadPageData(params)
    }

    private fun openInReader(request: WebBookReaderOpenRequest) {
        // The source is registered as an online session; the reader pulls its chapters through it.
        val source = viewModel.createOnlineBookSource(request)
        val sessionId = Reader.registerOnlineBookSession(source)
        // The reader opens a local file: an empty-body chapter until the source has fetched the first one.
        val file = RaldeVanChapterCache.writeChapterFile(this, request.bookSourceId, RaldeVanChapterContent(request.title, request.firstChapterUrl, ""))
        Reader.openReader(
            this,
            Uri.fromFile(file),
            OpenConfig(bookId = request.bookSourceId, bookFilePath = file.absolutePath, forceNativeEngine = true, onlineBookSessionId = sessionId)
        )
    }
}
