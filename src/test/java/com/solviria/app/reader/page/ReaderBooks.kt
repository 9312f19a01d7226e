package com.solviria.app.reader.page

import android.content.Intent
import com.solviria.app.data.datasource.local.user.UserLocalDataSource
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.pref.LoginInfoPref
import com.solviria.app.data.preference.user.UserPreference
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.page.Pages
import com.solviria.app.page.about.AboutActivity
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Books opened the way the app opens them: a run-time file imported to the shelf, then the container's ReaderLauncher. */
internal object ReaderBooks {

    val app get() = Pages.app
    val container get() = Pages.container

    fun waitFor(what: String, ms: Long = 30_000, cond: () -> Boolean) = Pages.until(what, ms, cond)

    /** A two-chapter EPUB; each chapter has [more] paragraphs after its first one; [cover], a PNG, is its cover image; with [toc], a contents page names them. */
    fun epub(more: Int = 0, cover: ByteArray? = null, toc: Boolean = false): File = File(app.cacheDir, "tiny.epub").also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            fun put(name: String, text: String, stored: Boolean = false) {
                val e = ZipEntry(name)
                val bytes = text.toByteArray()
                if (stored) { e.method = ZipEntry.STORED; e.size = bytes.size.toLong(); e.compressedSize = e.size
                    e.crc = java.util.zip.CRC32().apply { update(bytes) }.value }
                z.putNextEntry(e); z.write(bytes); z.closeEntry()
            }
            put("mimetype", "application/epub+zip", stored = true)
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">tiny-1</dc:identifier><dc:title>Tiny Book</dc:title><dc:language>en</dc:language></metadata><manifest>${if (cover == null) "" else "<item id='cv' href='cover.png' media-type='image/png' properties='cover-image'/>"}${if (toc) """<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>""" else ""}<item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="c2.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""")
            cover?.let { z.putNextEntry(ZipEntry("OEBPS/cover.png")); z.write(it); z.closeEntry() }
            if (toc) put("OEBPS/nav.xhtml", """<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><head><title>Contents</title></head><body><nav epub:type="toc"><ol><li><a href="c1.xhtml">Chapter 1</a></li><li><a href="c2.xhtml">Chapter 2</a></li></ol></nav></body></html>""")
            for (i in 1..2) put("OEBPS/c$i.xhtml", """<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>C$i</title></head><body><h1>Chapter $i</h1><p>Text of chapter $i.</p>${(1..more).joinToString("") { "<p>Paragraph $it of chapter $i, long enough to fill a line or two of the page.</p>" }}</body></html>""")
        }
    }

    private var preferencesApp: Any? = null

    /**
     * The reader's preference store is a process-wide singleton: in a test JVM it stays bound to the first test's app, and a
     * write that an earlier test left unfinished held it, so that a later test's open waited for ever. Each test's first book
     * gets a store of its own app, as a new process would.
     */
    private fun ownPreferenceStore() {
        if (preferencesApp != null && preferencesApp !== app) {
            val delegate = Class.forName("com.solviria.app.reader.preference.ReaderPreferencesKtKt").getDeclaredField("readerPreferenceDelegate")
                .apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
        preferencesApp = app
    }

    fun importBook(file: File): String {
        ownPreferenceStore()
        runBlocking { withTimeout(20_000) { container.initStateFlow.first { it } } }
        val repo = container.bookRepository
        repo.importBooks(app, listOf(IBookRepository.ImportBookParams.createUserImportParams(app, android.net.Uri.fromFile(file))))
        var id: String? = null
        // This app's copy: a book list left by an earlier test's app in this JVM may still be listed.
        val dataDir = app.filesDir.parent!!
        waitFor("import") { id = repo.getAllDisplayBookList().firstOrNull { it.localFilePath.endsWith(file.extension) && it.localFilePath.startsWith(dataDir) }?.bookId; id != null }
        return id!!
    }

    fun launch(bookId: String): ReaderActivity {
        val home = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        container.readerLauncher.launch(home, ReaderLauncher.ReaderLaunchParam(bookId))
        Pages.idle()
        (com.solviria.app.core.utils.ActivityTracker.getTopActivity() as? ReaderActivity)?.let { return it }
        val intent: Intent? = shadowOf(home).nextStartedActivity
        assertNotNull("reader intent", intent)
        assertTrue(intent!!.component!!.className.endsWith("ReaderActivity"))
        return Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
    }

    fun fragmentOf(reader: ReaderActivity): BaseReaderFragment {
        waitFor("reader fragment", 60_000) { reader.supportFragmentManager.findFragmentByTag("reader_fragment") != null || reader.isFinishing }
        return reader.supportFragmentManager.findFragmentByTag("reader_fragment") as BaseReaderFragment
    }

    /** A finger on [view] at ([x], [y]) lifted after [holdMs] (a long press from 500 ms). */
    fun touch(view: android.view.View, x: Float, y: Float, holdMs: Long = 50) {
        val down = android.os.SystemClock.uptimeMillis()
        for ((action, time) in listOf(android.view.MotionEvent.ACTION_DOWN to down, android.view.MotionEvent.ACTION_UP to down + holdMs)) {
            val event = android.view.MotionEvent.obtain(down, time, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        Pages.idle()
    }

    private fun android.view.View.findText(text: String): android.view.View? = if (this is android.widget.TextView && this.text.toString() == text) this
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findText(text) } }

    /**
     * A long press at the start of the page's line that starts with [text] selects that line (to its
     * end); [action] of the menu that opens is tapped. Returns the line's text. A [holdMs] under
     * 500 taps there instead (a painted highlight's menu).
     */
    fun longPressAndPick(nav: NativeNavigatorFragment, text: String, action: Int, holdMs: Long = 600): String {
        val page = nav.readView!!
        val line = page.curVisiblePage.lines.first { lineText(it).startsWith(text) }
        touch(page, line.columns.first().start + 1, (line.lineTop + line.lineBottom) / 2, holdMs)
        val label = nav.getString(action)
        var button: android.view.View? = null
        waitFor("selection menu") {
            button = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.findText(label); button != null
        }
        while (!button!!.hasOnClickListeners()) button = button!!.parent as android.view.View
        button!!.performClick()
        return lineText(line)
    }

    /** The native navigator of [fragment] once its chapter is laid out. */
    fun shown(fragment: BaseReaderFragment): NativeNavigatorFragment {
        var nav: NativeNavigatorFragment? = null
        waitFor("chapter laid out", 30_000) {
            nav = fragment.childFragmentManager.fragments.filterIsInstance<NativeNavigatorFragment>().firstOrNull()
            nav?.currentLocator?.value?.href?.toString() != "placeholder" && (ReadBook.curTextChapter?.pageSize ?: 0) > 0
        }
        return nav!!
    }

    /** The text one drawn line of a page holds. */
    fun lineText(line: com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine): String =
        line.columns.joinToString("") { (it as? TextColumn)?.charData.orEmpty() }

    /** The text of the page the reader shows (its drawn lines). */
    fun pageText(): String = NativeNavigatorFragment.activeReadView?.curVisiblePage?.lines.orEmpty().joinToString("") { lineText(it) }

    /**
     * The chars of the page shown that are drawn on the search mark's red (most of their box), as their text and where the
     * first stands (its chapter, page, line and column, in that order of weight); null when none is.
     */
    fun searchMarked(): Pair<String, Long>? {
        val view = NativeNavigatorFragment.activeReadView!!.curPage.contentTextView
        val shot = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
            .also { view.draw(android.graphics.Canvas(it)) }
        val chars = view.textPage.lines.withIndex().flatMap { (l, line) ->
            line.columns.withIndex().filter { (_, c) ->
                val box = (c.start.toInt() until c.end.toInt()).flatMap { x -> (line.lineTop.toInt() until line.lineBottom.toInt()).map { y -> shot.getPixel(x, y) } }
                c is TextColumn && box.count { android.graphics.Color.red(it) - android.graphics.Color.green(it) > 40 } * 2 > box.size
            }.map { (i, c) -> (c as TextColumn).charData to ((view.textPage.chapterIndex * 1000L + view.textPage.index) * 1000 + l) * 1000 + i }
        }
        return chars.takeIf { it.isNotEmpty() }?.let { it.joinToString("") { c -> c.first } to it.first().second }
    }

    /** A tap in the page's middle shows the reader's menus (its top and bottom bars) unless they are shown. */
    fun showMenus(fragment: BaseReaderFragment) {
        if (fragment.binding.topContainer.isShown) return
        var page: android.view.View? = null
        waitFor("the page") { page = NativeNavigatorFragment.activeReadView?.takeIf { it.width > 0 }; page != null }
        touch(page!!, page!!.width / 2f, page!!.height / 2f)
        waitFor("menus shown") { fragment.binding.topContainer.isShown && fragment.binding.bottomContainer.isShown }
    }

    private var lastMoreTap = 0L

    /** The top menu's "more" button opens the more menu; [entry] is tapped in it. Returns the menu as it was shown. */
    fun moreMenuEntry(fragment: VisualReaderFragment, entry: Int): android.view.View {
        showMenus(fragment)
        // The button takes one tap in 500 ms of the wall clock (throttleClick): a second tap comes no sooner, as a user's would.
        Thread.sleep((lastMoreTap + 600 - System.currentTimeMillis()).coerceAtLeast(0))
        fragment.binding.readerTopMenu.findViewById<android.view.View>(com.solviria.app.reader.R.id.iv_more).performClick()
        lastMoreTap = System.currentTimeMillis()
        waitFor("more menu") { fragment.moreMenuDialog?.view != null }
        return fragment.moreMenuDialog!!.requireView().also { it.findViewById<android.view.View>(entry).performClick() }
    }

    /** Notes and bookmarks are for signed-in users: a guest's login (or of [type], a member's) stored on the device, loaded the way the start loads it. */
    fun signInAsGuest(type: LoginType = LoginType.GUEST, id: String = "g7") {
        Pages.awaitInit()
        Pages.until("the start's database") { container.appDBManager.database != null }
        runBlocking {
            UserLocalDataSource(UserPreference(container.envManager)).saveLoginInfo(LoginInfoPref(type.value, id, "t7"))
            container.userRepository.loadLoginAndUserData()
        }
        // An earlier test's app in this JVM may have left the guest signed in (the login store and the databases are process-wide).
        Pages.until("the user's database") { container.appDBManager.database?.openHelper?.databaseName?.endsWith("_$id.db") == true }
    }

    /** A member's (an e-mail login's) sign-in, as signInAsGuest's. */
    fun signInAsMember(id: String = "m7") = signInAsGuest(LoginType.EMAIL, id)

    /** A plain-text book of [chapters] chapters with Chinese chapter headings. */
    fun txt(chapters: Int = 3): File = File(app.cacheDir, "tiny.txt").apply {
        writeText((1..chapters).joinToString("\n") { "第${it}章 标题$it\n" + "这是第${it}章的正文。".repeat(40) })
    }

    /** Imports [file] and opens it in the reader; returns the reader fragment. */
    fun open(file: File): BaseReaderFragment = fragmentOf(launch(importBook(file)))

    /** Opens [bookId] through the launcher and keeps the reader's controller, so a test can close it and open the book again. */
    fun start(bookId: String): org.robolectric.android.controller.ActivityController<ReaderActivity> {
        val home = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        container.readerLauncher.launch(home, ReaderLauncher.ReaderLaunchParam(bookId))
        Pages.idle()
        return Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(home).nextStartedActivity).setup()
    }

    /** The main panel of the settings sheet, opened as the reader's settings button opens it. */
    fun settingsPanel(fragment: VisualReaderFragment): android.view.View {
        fragment.showSettingDialog()
        var panel: android.view.View? = null
        waitFor("settings panel") {
            val sheet = fragment.childFragmentManager.findFragmentByTag("setting_native") as? androidx.fragment.app.DialogFragment
            panel = sheet?.childFragmentManager?.fragments?.firstOrNull { it is com.solviria.app.reader.widget.SettingsMainFragment }?.view
            panel != null
        }
        return panel!!
    }

    private var lastContentsTap = 0L

    /** The contents sheet, opened by the top menu's contents button, and its list measured at phone size. */
    fun contentsSheet(fragment: BaseReaderFragment): Pair<com.solviria.app.reader.widget.CatalogueDialog, androidx.recyclerview.widget.RecyclerView> {
        showMenus(fragment)
        // The button too takes one tap in 500 ms of the wall clock (throttleClick).
        Thread.sleep((lastContentsTap + 600 - System.currentTimeMillis()).coerceAtLeast(0))
        fragment.binding.readerTopMenu.findViewById<android.view.View>(com.solviria.app.reader.R.id.iv_category).performClick()
        lastContentsTap = System.currentTimeMillis()
        var sheet: com.solviria.app.reader.widget.CatalogueDialog? = null
        waitFor("contents sheet") {
            sheet = fragment.childFragmentManager.findFragmentByTag(com.solviria.app.reader.widget.CatalogueDialog.TAG) as? com.solviria.app.reader.widget.CatalogueDialog; sheet?.view != null
        }
        val rows = sheet!!.binding.catalogueList
        rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.AT_MOST))
        rows.layout(0, 0, 1080, rows.measuredHeight)
        return sheet!! to rows
    }
}
