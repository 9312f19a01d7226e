/*
 * Shows a book's table of contents, loaded by the view model from a URL carried in the launching
 * intent, and opens a chosen chapter in the native reader. The view model publishes a state flow,
 * which is drawn into the list, spinner, message text and retry button. It also publishes an
 * events flow, whose items become either a reader launch or a toast. Both flows are collected only
 * while the screen is at least started. Chapter taps and the retry button call straight into the
 * view model, and their results come back through those flows.
 */
package com.solviria.app.page.raldevan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding3.ProgressListBinding
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.raldevan.engine.RaldeVanOnlineBookSource
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.resource.R
import kotlinx.coroutines.launch

class RaldeVanTocActivity : BaseActivity<ProgressListBinding>(com.solviria.app.R.layout.activity_html_book_toc) {
    private val viewModel: RaldeVanTocViewModel by viewModels()
    /**
     * A tap only forwards the chapter to the view model, and any reader launch or error arrives
     * later as an event.
     */
    private val tocAdapter = ChapterListAdapter { chapter -> viewModel.openChapter(chapter) }

    override fun initViews() {
        titleBar.setTitleText(R.string.str_html_book_toc_title)
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@RaldeVanTocActivity)
            adapter = tocAdapter
        }
        // The button is shown only after a load failure, so it serves as a retry.
        binding.actionButton.setOnClickListener { viewModel.reloadToc() }
    }

    override fun initViewModel() {
        lifecycleScope.launch {
            // Collectors are cancelled when the screen drops below STARTED and relaunched when it
            // starts again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect(::renderState)
                }
                launch {
                    viewModel.events.collect(::handleEvent)
                }
            }
        }
        // getStringExtra yields null if the extra is absent, and that null is passed to openToc
        // unchanged.
        viewModel.openToc(intent.getStringExtra(ROUTE_TOC_URL))
    }

    private fun renderState(state: RaldeVanTocUiState) {
        tocAdapter.submitList(state.chapters)
        binding.recyclerView.isVisible = state.chapters.isNotEmpty()
        // The spinner stays up while a chapter opens, even when the chapter list is already
        // loaded.
        binding.progressIndicator.isVisible = state.isLoadingToc || state.openingChapterUrl != null
        binding.messageText.isVisible = state.pageMessage != null
        // Only LOAD_TOC_FAILED offers retry, while INVALID_URL and EMPTY_TOC show text alone.
        binding.actionButton.isVisible = state.pageMessage == RaldeVanPageMessage.LOAD_TOC_FAILED
        binding.messageText.text = when (state.pageMessage) {
            RaldeVanPageMessage.INVALID_URL -> getString(R.string.str_html_book_invalid_url)
            RaldeVanPageMessage.LOAD_TOC_FAILED -> getString(R.string.str_html_book_load_toc_failed)
            RaldeVanPageMessage.EMPTY_TOC -> getString(R.string.str_html_book_empty_toc)
            null -> ""
        }
        // The root view is disabled for as long as a chapter URL is being opened.
        binding.root.isEnabled = state.openingChapterUrl == null
    }

    private fun handleEvent(event: RaldeVanTocEvent) {
        when (event) {
            is RaldeVanTocEvent.OpenNativeReader -> {
                val source = RaldeVanOnlineBookSource(
                    context = applicationContext,
                    bookId = event.bookId,
                    chapters = event.chapters,
                    initialChapterIndex = event.initialChapterIndex,
                    initialContent = event.initialContent
                )
                // The id returned by registration is the link that OpenConfig hands the reader to
                // reach this source, so registering must come before opening.
                val sourceId = Reader.registerOnlineBookSession(source)
                // Opens the local chapter file and forces the native engine, marking the initial
                // content ready because the event already supplies it.
                Reader.openReader(
                    activity = this,
                    uri = Uri.fromFile(event.chapterFile),
                    openConfig = OpenConfig(
                        bookId = event.bookId,
                        bookFilePath = event.chapterFile.absolutePath,
                        forceNativeEngine = true,
                        onlineBookSessionId = sourceId,
                        onlineBookInitialContentReady = true
                    )
                )
            }

            is RaldeVanTocEvent.ShowMessage -> {
                // Each transient message maps to one string resource, so adding a constant needs a
                // branch here.
                val resId = when (event.message) {
                    RaldeVanTransientMessage.LOAD_CHAPTER_FAILED -> R.string.str_html_book_load_chapter_failed
                    RaldeVanTransientMessage.PREPARE_READER_FAILED -> R.string.str_html_book_prepare_reader_failed
                }
                Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object IntentLauncher {
        /**
         * This is the extra key shared by createIntent and initViewModel.
         */
        private const val ROUTE_TOC_URL = "raldevan_toc_url"

        fun createIntent(context: Context, tocUrl: String): Intent {
            return Intent(context, RaldeVanTocActivity::class.java).apply {
                putExtra(ROUTE_TOC_URL, tocUrl)
                // Starting an activity from a non-Activity context, such as the application,
                // requires FLAG_ACTIVITY_NEW_TASK on Android.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        }
    }
}
