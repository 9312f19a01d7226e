package com.solviria.app.reader.widget.aiconversation

import com.solviria.app.page.Pages.texts
import android.view.View
import androidx.databinding.DataBindingUtil
import app.reader.databinding.AiConversationDialogBinding
import com.solviria.app.page.Pages
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.note.SelectionOperateData
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import selection.EnhancedSelectionData
import selection.SelectionData

/**
 * In-reader AI questions and share: "ask AI" on a selection opens the AI conversation, a question
 * goes to `/api/reading/chats` and the answer streamed in chunks is listed whole, for a second
 * question too; the floating ask-AI button opens the conversation; a guest's share is refused before
 * any request. The app's hosts are the package config's, which the test sets to a local server
 * before the app starts (the config is taken once).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiConversationJobTest {
    companion object {
        private val server = MockWebServer()
        private val requests = CopyOnWriteArrayList<String>()

        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.requestUrl!!.encodedPath
                    requests += path + " " + request.body.readUtf8()
                    if (path != "/api/reading/chats") return MockResponse().setBody("""{"code":0,"message":"m","data":null}""")
                    return MockResponse().setHeader("Content-Type", "text/event-stream")
                        .setBody("event: ai_answer_chunk\ndata: {\"data\":\"The keepe\"}\n\nevent: ai_answer_chunk\ndata: {\"data\":\"r is Mara.\"}\n\n" +
                            "event: end\ndata: done\n\n")
                }
            }
            server.start()
            Pages.hostsAt(server.url("/").toString().removeSuffix("/"))
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    @Test
    fun askAiOnASelectionShowsStreamedAnswersTheFloatingButtonReopensItAndAGuestsShareIsRefused() {
        Pages.awaitInit()
        val fragment = ReaderBooks.open(ReaderBooks.txt(7)) as NativeReaderFragment
        val vm = fragment.viewModel
        val publication = vm.getRepositoryInfo().publication
        val quote = "这是第1章的正文。"
        val locator = publication.locatorFromLink(publication.readingOrder[0])!!.copy(text = Locator.Text(highlight = quote))
        val cfi = "epubcfi(/6/2!/4/2,/1:0,/1:9)"
        val selection = EnhancedSelectionData(
            SelectionData(android.graphics.RectF(), android.graphics.RectF(), false, Locator.Text(null, quote, null), ""),
            cfi, CFIUtil.parse(cfi)!!, locator,
        )
        var hidden = false
        fragment.handleSelectionMenuAction(
            SelectionOperateData(fragment.requireView(), selection, emptyMap(), hasTtsService = false, shouldShowAskAi = true)
        ) { hidden = true }
        ReaderBooks.waitFor("AI dialog") { fragment.childFragmentManager.findFragmentByTag("ai_conversation_dialog")?.view != null }
        assertTrue(hidden)
        val dialog = fragment.childFragmentManager.findFragmentByTag("ai_conversation_dialog")!!.requireView()
        assertTrue(texts(dialog).contains(quote))

        // The dialog loads the book's stored conversation first (none yet); the question follows it.
        ReaderBooks.waitFor("history loaded") { !vm.getAiConversationUseCase().getHasMorePages() }
        val binding = DataBindingUtil.getBinding<AiConversationDialogBinding>(dialog)!!
        val list = binding.conversationRecyclerView
        // The answer comes in two chunks; each question's answer shows whole, the second one too.
        for ((n, question) in listOf("Who keeps the light?", "Who keeps it now?").withIndex()) {
            Thread.sleep(600) // the send button takes one tap per 500 ms
            binding.etSendMsg.setText(question)
            binding.ivSend.performClick()
            ReaderBooks.waitFor("chat request") { requests.count { it.startsWith("/api/reading/chats ") } == n + 1 }
            val body = requests.last { it.startsWith("/api/reading/chats ") }
            assertTrue(body, body.contains("\"question\":\"$question\"") && (n > 0 || body.contains("\"reference\":\"$quote\"")))
            ReaderBooks.waitFor("streamed answer") {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 1920)
                texts(list).count { it.contains("The keeper is Mara.") } == n + 1
            }
            assertTrue(texts(list).any { it.contains(question) })
        }

        // Closed, the conversation opens again from the floating ask-AI button (one reader for the class: a second open in one JVM is not reliable here).
        (fragment.childFragmentManager.findFragmentByTag("ai_conversation_dialog") as androidx.fragment.app.DialogFragment).dismiss()
        ReaderBooks.waitFor("AI dialog closed") { fragment.childFragmentManager.findFragmentByTag("ai_conversation_dialog") == null }
        fragment.binding.ivAiConversation.performClick()
        ReaderBooks.waitFor("AI dialog again") { fragment.childFragmentManager.findFragmentByTag("ai_conversation_dialog")?.view != null }

        // A guest's share is refused before any request.
        val before = requests.size
        vm.handleClickTopMenuShareBtn()
        Pages.idleFor(500)
        assertEquals(emptyList<String>(), requests.drop(before).filter { it.startsWith("/api/share") || it.startsWith("/api/sensitive") })
        assertEquals(null, fragment.childFragmentManager.findFragmentByTag("generate_share_dialog"))
    }
}
