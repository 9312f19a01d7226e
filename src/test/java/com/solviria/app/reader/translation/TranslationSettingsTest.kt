package com.solviria.app.reader.translation

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.solviria.app.App
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.R as ReaderR
import com.solviria.app.resource.R as ResR
import com.solviria.app.page.Pages
import com.solviria.app.reader.page.NativeReaderFragment
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import app.reader.databinding.DualLayoutBinding
import app.reader.databinding.ShareActionsBinding

/**
 * Translation of a book: from the reader, the more menu opens the book's translation settings and the
 * translate button turns whole-book translation on (its request reaches a local server), and a bookmark made on a
 * bilingual page keeps the original's place; the settings
 * screen, opened with the intent the reader builds, keeps display mode and target language.
 */
@RunWith(RobolectricTestRunner::class)
class TranslationSettingsTest {

    private val app get() = ApplicationProvider.getApplicationContext<App>()

    private fun idle() = repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

    private fun open(): Pair<TranslationSettingsActivity, DualLayoutBinding> {
        val activity = Robolectric.buildActivity(
            TranslationSettingsActivity::class.java,
            TranslationSettingsActivity.createIntent(app, "book-1", "en_US", false)
        ).setup().get()
        idle()
        return activity to activity.field<DualLayoutBinding>("binding")
    }

    private fun config(bookId: String = "book-1") = runBlocking { ReaderPreference.getEffectiveBookTranslationConfig(bookId, "en", app) }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = generateSequence<Class<*>>(javaClass) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }.first { it.name == name }.apply { isAccessible = true }.get(this) as T

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the sheet is drawn to read its choices on it
    fun choosingTranslationOnlyIsSavedForTheBookAndShown() {
        val (_, binding) = open()
        assertEquals(app.getString(ResR.string.str_translation_bilingual), binding.secondText.text.toString())
        Pages.tap(binding.secondText)
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        // Both choices read at 3:1 or more on what the sheet's own window draws behind them (its window is see-through).
        for (id in listOf(ReaderR.id.bilingual, ReaderR.id.translationOnly)) sheet.findViewById<TextView>(id).let { Pages.assertReadable(it, Pages.mostDrawn(it)) }
        sheet.findViewById<android.view.View>(com.solviria.app.reader.R.id.translationOnly).performClick()
        // The row shows the choice once it is saved.
        Pages.until("the choice shown") { binding.secondText.text.toString() == app.getString(ResR.string.str_translation_only) }
        assertEquals(TranslationDisplayMode.TRANSLATION_ONLY, config().displayMode)
        assertEquals(TranslationDisplayMode.BILINGUAL, runBlocking { ReaderPreference.getGlobalTranslationConfig(app) }.displayMode)
    }

    @Test
    @Config(qualifiers = "fr-w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the native engine lays out the page whose paragraphs are translated
    fun theReadersTranslateButtonTranslatesTheWholeBookThroughTheServer() {
        val requests = CopyOnWriteArrayList<String>()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.requestUrl!!.encodedPath
                    val body = request.body.readUtf8()
                    requests += "$path $body"
                    // The book goes up first (metadata, file, binding), as the shelf uploads it.
                    val data = when (path) {
                        "/api/bookshelves/books/metadata" -> """[{"bookId":"srv-7","title":"keeper"}]"""
                        "/api/files/upload/init" -> """{"uploadId":"up7","uploadStatus":0}"""
                        "/api/files/upload/up7/commit" -> """{"fileId":"file-7"}"""
                        "/api/bookshelves/books/file" -> """{"bookId":"srv-7","title":"keeper"}"""
                        // Each paragraph is answered in French.
                        "/api/translate/book/v1/translate" -> """{"paragraphs":[${Regex("\"cfi\":(\"[^\"]*\")").findAll(body)
                            .joinToString(",") { """{"cfi":${it.groupValues[1]},"translation":"Le gardien allume la lampe."}""" }}]}"""
                        else -> "null"
                    }
                    return MockResponse().setBody("""{"code":0,"message":"","data":$data}""")
                }
            }
            start()
        }
        Pages.awaitInit()
        Pages.container.retrofitClient.updateServerUrl(server.url("/").toString())
        val book = File(app.cacheDir, "keeper.txt").apply {
            writeText((1..3).joinToString("\n") { "Chapter $it\n" + (1..30).joinToString("") { n -> "The keeper climbs the stairs of tower $n every evening and lights the lamp.\n" } })
        }
        val fragment = ReaderBooks.open(book) as NativeReaderFragment
        // The more menu's translation settings open the book's own settings.
        ReaderBooks.showMenus(fragment)
        fragment.binding.readerTopMenu.findViewById<android.view.View>(ReaderR.id.iv_more).performClick()
        ReaderBooks.waitFor("more menu") { fragment.moreMenuDialog?.view != null }
        fragment.moreMenuDialog!!.requireView().findViewById<android.view.View>(ReaderR.id.menu_translation_settings).performClick()
        val settings = Pages.awaitStarted()
        assertEquals(TranslationSettingsActivity::class.java.name, settings.component!!.className)
        assertEquals(fragment.viewModel.getCurrentBookId(), settings.getStringExtra("translation_book_id"))
        // The translate button turns translation on (bilingual): the book goes up and its page to the server, English to French.
        ReaderBooks.showMenus(fragment)
        fragment.binding.readerTopMenu.field<ShareActionsBinding>("binding").progressContainer.performClick()
        // The page's paragraphs are requested once the translated layout settles (after a short debounce).
        ReaderBooks.waitFor("translation request") { Pages.idleFor(300); requests.any { it.startsWith("/api/translate/book/v1/translate ") } }
        val paths = requests.map { it.substringBefore(' ') }
        assertTrue(paths.toString(), paths.indexOf("/api/bookshelves/books/metadata") in 0 until paths.indexOf("/api/translate/book/v1/translate"))
        val body = requests.first { it.startsWith("/api/translate/book/v1/translate ") }
        assertTrue(body, body.contains("\"fr\"") && body.contains("The keeper climbs the stairs"))
        // The book's config is saved on (after the page is sent, so it is waited for).
        ReaderBooks.waitFor("translation saved on") { config(fragment.viewModel.getCurrentBookId()).enabled }
        // Each answered paragraph shows its translation after the original, as a translation line that holds no source chars.
        ReaderBooks.waitFor("translated line") { Pages.idleFor(300); ReaderBooks.pageText().contains("lamp.Le gardien allume la lampe.") }
        val french = NativeNavigatorFragment.activeReadView!!.curVisiblePage.lines.first { ReaderBooks.lineText(it).startsWith("Le gardien") }
        assertTrue(french.isTranslation && french.sourceChapterPosition < 0 && french.sourceCharSize == 0)
        // The more menu's bookmark on the bilingual page 2 is at its first original line (translation lines take no chars):
        // the contents sheet's row reads from that line, not a later one, and opens that page, translation on and off;
        // so does one made with translation off.
        val page = NativeNavigatorFragment.activeReadView!!
        ReaderBooks.touch(page, page.width - 20f, page.height / 2f)
        ReaderBooks.waitFor("page 2") { ReadBook.durPageIndex == 1 }
        // Each page starts in the chapter where the one before it ends: translation lines take no chapter chars.
        ReadBook.curTextChapter!!.pagesSnapshot().zipWithNext { a, b -> assertEquals(a.chapterRange.last + 1, b.chapterPosition) }
        fun firstOriginal() = ReaderBooks.lineText(page.curVisiblePage.lines.first { !it.isTranslation }).trim()
        val first = firstOriginal()
        ReaderBooks.moreMenuEntry(fragment, ReaderR.id.menu_bookmark)
        ReaderBooks.waitFor("bookmark listed") { fragment.viewModel.getBookmarks().value.size == 1 }
        // Taps the row that reads from [line].
        fun openBookmark(line: String) {
            val (sheet, _) = ReaderBooks.contentsSheet(fragment)
            sheet.binding.bookmarkTabView.performClick()
            val list = sheet.binding.bookmarkList
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, 1080, list.measuredHeight)
            val rows = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(ReaderR.id.bookmarkCardView) }
            val texts = rows.map { it.findViewById<TextView>(ReaderR.id.secondaryTv).text.trim().toString() }
            assertTrue("$line: $texts", texts.any { it.startsWith(line) })
            rows[texts.indexOfFirst { it.startsWith(line) }].performClick()
        }
        ReaderBooks.touch(page, 20f, page.height / 2f)
        ReaderBooks.waitFor("page 1") { ReadBook.durPageIndex == 0 }
        openBookmark(first)
        ReaderBooks.waitFor("the bookmarked bilingual page") { firstOriginal() == first }
        ReaderBooks.showMenus(fragment)
        fragment.binding.readerTopMenu.field<ShareActionsBinding>("binding").progressContainer.performClick()
        ReaderBooks.waitFor("translation off") { Pages.idleFor(300); !ReaderBooks.pageText().contains("Le gardien") }
        ReaderBooks.touch(page, page.width - 20f, page.height / 2f)
        ReaderBooks.waitFor("a later page") { !ReaderBooks.pageText().contains(first) }
        val later = firstOriginal()
        ReaderBooks.moreMenuEntry(fragment, ReaderR.id.menu_bookmark)
        ReaderBooks.waitFor("second bookmark listed") { fragment.viewModel.getBookmarks().value.size == 2 }
        openBookmark(first)
        ReaderBooks.waitFor("the bookmarked page") { ReaderBooks.pageText().contains(first) }
        openBookmark(later)
        ReaderBooks.waitFor("the page bookmarked without translation") { firstOriginal() == later }
        server.shutdown()
    }

    @Test
    fun theBooksOwnLanguageIsRefusedAsTargetAndAnotherIsSaved() {
        val (activity, binding) = open()
        binding.firstLayout.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        fun pick(locale: Locale) {
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("key_selected_result", locale))
            idle()
        }
        pick(Locale.FRENCH)
        Pages.until("French saved") { config().targetLanguage == "fr" }
        assertEquals("en->fr", config().getLanguagePairKey())
        pick(Locale("en", "GB"))
        assertEquals("fr", config().targetLanguage)
        assertEquals("fr", binding.firstText.text.toString().lowercase().take(2))
    }
}
