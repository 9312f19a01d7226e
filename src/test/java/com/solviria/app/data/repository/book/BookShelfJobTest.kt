package com.solviria.app.data.repository.book

import com.solviria.app.page.Pages.texts
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.solviria.app.App
import com.solviria.app.R
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.di.AppContainer
import com.solviria.app.page.Pages
import com.solviria.app.page.group.MyLibraryInGroupActivity
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.fragment.MyLibraryFragment
import com.solviria.app.page.search.shelve.SearchShelveBooksActivity
import com.solviria.app.reader.page.language.LanguageSelectActivity
import com.solviria.app.resource.R as ResR
import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Books on the shelf: a file picked from Home's import sheet lands on the shelf (a guest's book
 * stays local), a picture or the same file again is refused with its message; the upload steps
 * (metadata, file init/chunks/commit, bind) run against a local server that the app's API client
 * points at; a sync shows the books of the user database that is open, and a guest's sync stays
 * local; a member's failed upload is retried from its tile. The library tab's edit menu: a new group,
 * moving a book into it and opening it (whose more menu renames and deletes it), pin, a
 * title edit, the book-language page's search, sharing the books that select-all checks (disclaimer, sensitive check, share link in a share sheet),
 * one book's cover row opening the change-cover page, whose recommended cover, confirmed, shows on the shelf.
 */
@RunWith(RobolectricTestRunner::class)
class BookShelfJobTest {
    companion object {
        private val server = MockWebServer()

        /** The app's hosts are a local server from the start (a member's sign-in reaches it too). */
        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            (server.dispatcher as QueueDispatcher).setFailFast(true)
            server.start()
            Pages.hostsAt(server.url("/").toString().removeSuffix("/"))
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    private val app = ApplicationProvider.getApplicationContext<App>()
    private val container = app.container as AppContainer
    private val paths = CopyOnWriteArrayList<String>()
    @Volatile private var bindCode = 0
    @Volatile private var metadataCode = 0
    /** Groups the server lists; a created group joins them, a deletion empties them. */
    private val groups = CopyOnWriteArrayList<String>()
    /** Titles the sensitive check refuses. */
    private val refused = CopyOnWriteArrayList<String>()
    private val bodies = CopyOnWriteArrayList<String>()
    /** The picture the server gives for a cover URL. */
    @Volatile private var coverPng = ByteArray(0)

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                val body = request.body.readUtf8()
                paths += path
                if (path.startsWith("/covers/")) return MockResponse().setHeader("Content-Type", "image/png").setBody(okio.Buffer().write(coverPng))
                bodies += "$path $body"
                val name = Regex("\"name\":\"([^\"]*)\"").find(body)?.groupValues?.get(1)
                val data = when {
                    path == "/api/bookshelves/books/metadata" -> """[{"bookId":"srv-1","title":"$title"}]"""
                    path == "/api/files/upload/init" -> """{"uploadId":"up1","uploadStatus":0}"""
                    path == "/api/files/upload/up1/commit" -> """{"fileId":"file-1"}"""
                    path == "/api/bookshelves/books/file" -> """{"bookId":"srv-1","title":"$title","bookFile":"https://files.test/moby.epub"}"""
                    path == "/api/bookshelves/book-group" && request.method == "POST" -> group(name!!.also { groups += it }, groups.size)
                    path == "/api/bookshelves/book-group" && request.method == "PUT" -> group(name!!.also { groups[0] = it }, 1)
                    path == "/api/bookshelves/book-group" && request.method == "DELETE" -> "null".also { groups.clear() }
                    path == "/api/bookshelves/book-group/list" -> groups.mapIndexed { i, name -> group(name, i + 1) }.joinToString(",", "[", "]")
                    path == "/api/sensitive/check" -> Regex("\"bookId\":\"([^\"]*)\",\"title\":\"([^\"]*)\"").findAll(body)
                        .joinToString(",", "[", "]") { """{"bookId":"${it.groupValues[1]}","title":"${it.groupValues[2]}","complianceStatus":${it.groupValues[2] !in refused}}""" }
                    path == "/api/users" -> """{"nickname":"Mira","readerId":"m-1"}"""
                    path == "/api/share/create" -> """{"info":{"shareId":"sh-1","title":"Shared"},"url":"https://share.test/sh-1"}"""
                    path == "/api/bookshelves/books/cover/recommendations/query" -> """{"status":"DONE","defaultCover":{"url":null},"candidateList":[{"candidateId":"c1","coverUrl":"${server.url("/covers/c1.png")}","thumbnailUrl":"${server.url("/covers/c1-small.png")}"}]}"""
                    path == "/api/bookshelves/books/s1" -> """{"bookId":"s1","title":"Emma","cover":"${server.url("/covers/c1.png")}","sourceFileType":"epub","createdAt":1000,"orderTime":1000}"""
                    else -> "null"
                }
                val code = when (path) { "/api/bookshelves/books/file" -> bindCode; "/api/bookshelves/books/metadata" -> metadataCode; else -> 0 }
                return MockResponse().setBody("""{"code":$code,"message":"m","data":$data}""")
            }
        }
        // The start's login-type collector opens the signed-out user's database; it is let finish first.
        for (i in 0 until 150) {
            if (container.appDBManager.database != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun group(name: String, id: Int) = """{"groupId":$id,"name":"$name","createdAt":$id,"updatedAt":$id}"""

    private fun waitFor(what: String, check: () -> Boolean) = Pages.until(what, condition = check)

    /** The book of this test: another test's differs (the guest's shelf outlives a test's app). */
    private val title = "moby-" + java.util.UUID.randomUUID().toString().take(8)

    private fun bookFile(ext: String = "txt"): File = File(app.cacheDir, "$title.$ext").apply { writeText("Call me Ishmael. ".repeat(200) + title) }

    private fun shelf(): List<Book> = container.bookRepository.getAllDisplayBookList().filter { it.title == title }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homesImportSheetRefusesAPictureTakesABookAndRefusesTheSameBookAgain() {
        Pages.awaitInit()
        val home = Pages.open<HomeActivity>(HomeActivity.createRequest())
        // The "+" of the tab bar opens the import sheet, whose text-import card reads at 3:1 or more; "import from file" opens the system picker.
        fun pick(file: File) {
            Thread.sleep(600) // the "+" takes one tap per half second
            home.findViewById<View>(R.id.tabContainer).performClick()
            Pages.idle()
            val sheet = home.supportFragmentManager.findFragmentByTag("ImportChoiceDialog") as DialogFragment
            val textImport = Pages.label(sheet.requireView(), app.getString(ResR.string.text_import_short)) as TextView
            Pages.assertReadable(textImport, Pages.mostDrawn(textImport, sheet.requireView().findViewById(R.id.importTextCarView)))
            sheet.requireView().findViewById<View>(R.id.importFromFileCarView).performClick()
            Pages.idle()
            val picker = shadowOf(home).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(File(app.cacheDir, "holiday.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16)) })
        waitFor("the refusal") { toast() == app.getString(ResR.string.str_import_warning_all_not_support) }
        Pages.idleFor(500)
        assertTrue(container.bookRepository.getAllDisplayBookList().none { it.title.startsWith("holiday") })

        pick(bookFile())
        waitFor("the imported book") { shelf().isNotEmpty() }
        val book = shelf().single()
        assertEquals(ImportState.GuestComplete, book.importState)
        assertTrue(File(book.sourceFilePath!!).exists())
        assertTrue(paths.none { it.startsWith("/api/bookshelves/books") || it.startsWith("/api/files") })
        Pages.idleFor(300) // Home comes back to the front a moment after an import

        pick(bookFile())
        waitFor("the duplicate's message") { toast() == app.getString(ResR.string.str_file_already_imported) }
        assertEquals(1, shelf().size)
    }

    private fun importedBook(ext: String = "txt"): Book {
        container.bookRepository.importBooks(app, listOf(IBookRepository.ImportBookParams.createUserImportParams(app, Uri.fromFile(bookFile(ext)))))
        waitFor("the imported book") { shelf().isNotEmpty() }
        return shelf().single()
    }

    @Test
    fun uploadSendsMetadataThenTheFileThenBindsItAndTheShelfTakesTheServersBook() {
        val book = importedBook()
        val events = runBlocking { container.bookRepository.uploadBooksBatch(listOf(book), emptyList()).toList() }
        assertEquals(1, events.last().successCount)
        assertEquals(
            listOf("/api/bookshelves/books/metadata", "/api/files/upload/init", "/api/files/upload/up1/chunks/0",
                "/api/files/upload/up1/commit", "/api/bookshelves/books/file"),
            paths.filter { it.startsWith("/api/bookshelves") || it.startsWith("/api/files") }
        )
        val uploaded = container.bookRepository.getBookById(book.bookId)!!
        assertEquals(ImportState.Complete, uploaded.importState)
        assertEquals("https://files.test/moby.epub", uploaded.bookFileUrl)
    }

    @Test
    fun refusedBindLeavesTheBookFailedOnTheShelf() {
        bindCode = 500
        val book = importedBook()
        val events = runBlocking { container.bookRepository.uploadBooksBatch(listOf(book), emptyList()).toList() }
        assertEquals(1, events.last().failedCount)
        assertTrue(container.bookRepository.getBookById(book.bookId)!!.importState is ImportState.Failed)
    }

    /** Opens [user]'s shelf holding [titles] (books the server holds, ids s1, s2, ...). */
    private fun userShelf(user: String, vararg titles: String) {
        val db = ReadinDatabase.getDatabase(app, container.envManager.getCurrentEnv(), user)
        runBlocking {
            db.getBookDao().insertAll(titles.mapIndexed { i, title ->
                BookEntity(bookId = "s${i + 1}", title = title, sourceFileType = "epub", bookSource = BookSource.UserImport,
                    bookSyncState = BookSyncState.SERVER_CONFIRMED.value, createdAt = 1000L * (i + 1), orderTime = 1000L * (i + 1))
            })
        }
        container.appDBManager.init(user)
        container.bookRepository.manualSyncBookList()
    }

    @Test
    fun syncShowsTheBooksOfTheOpenUsersDatabaseAndAGuestsSyncStaysLocal() {
        userShelf("shelf-user", "moby dick")
        waitFor("the user's shelf") { container.bookRepository.getAllDisplayBookList().map { it.bookId } == listOf("s1") }
        assertTrue(paths.none { it.startsWith("/api/bookshelves") })
    }

    // ---- the library tab, as the user sees it

    private fun library(): MyLibraryFragment {
        Pages.awaitInit()
        val home = Pages.open<HomeActivity>(HomeActivity.createForLibrary())
        var fragment: MyLibraryFragment? = null
        waitFor("the library tab") { fragment = home.supportFragmentManager.fragments.filterIsInstance<MyLibraryFragment>().firstOrNull(); fragment?.view != null }
        return fragment!!
    }

    /** The text of the last toast shown (the app's toasts draw their text in their own view). */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.let { texts(it).singleOrNull() }

    /** The rows of [list], laid out as a phone shows them. */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rows(page: MyLibraryFragment): List<View> = rows(page.requireView().findViewById<RecyclerView>(R.id.allBooksRecyclerView))

    private fun row(page: MyLibraryFragment, text: String): View {
        var found: View? = null
        waitFor("a row showing $text") { found = rows(page).firstOrNull { text in texts(it) }; found != null }
        return found!!
    }

    private fun tap(row: View) = Pages.views(row).first { it.hasOnClickListeners() }.performClick().also { Pages.idle() }

    /** A long press starts selecting with that book checked; the edit menu appears. */
    private fun select(page: MyLibraryFragment, title: String): View {
        Pages.views(row(page, title)).first { it.isLongClickable }.performLongClick()
        var menu: View? = null
        waitFor("the edit menu") { menu = (page.childFragmentManager.findFragmentByTag("EditShelvesMenuDialog") as? DialogFragment)?.view; menu != null }
        return menu!!
    }

    /** A row of the edit menu, by its field name in the menu's binding. */
    private fun menuRow(menu: View, name: String): View {
        val binding = DataBindingUtil.getBinding<androidx.databinding.ViewDataBinding>(menu)!!
        return binding.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(binding) as View
    }

    /** The Info dialog's language row, a view its binding holds by name. */
    private fun language(info: View) = DataBindingUtil.getBinding<app.binding3.DialogBookInfoEditBinding>(info)!!.tvBookLanguage

    /** The next page of class [T] the code started: its intent and the page started from it. */
    private inline fun <reified T : Activity> startedPage(what: String): Pair<Intent, T> {
        var started: Intent? = null
        waitFor(what) { started = generateSequence { Pages.nextStarted() }.firstOrNull { it.component?.className == T::class.java.name }; started != null }
        return started!! to Pages.start(started!!)
    }

    /** Info's language row tapped: the intent it started and the book-language page started from it. */
    private fun languagePage(info: View): Pair<Intent, LanguageSelectActivity> {
        Pages.tap(info.findViewById(R.id.bookLanguageCard))
        return startedPage("the language page")
    }

    private fun dialog(fm: FragmentManager, tag: String): View {
        var view: View? = null
        waitFor("dialog $tag") { view = (fm.findFragmentByTag(tag) as? DialogFragment)?.view; view != null }
        return view!!
    }

    /** The app's dialog with an OK button (a name to enter, a deletion to confirm) over [page]. */
    private fun okDialog(page: MyLibraryFragment): DialogFragment {
        var found: DialogFragment? = null
        waitFor("the dialog") { found = page.requireActivity().supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull { it.view?.findViewById<View>(com.solviria.app.core.R.id.positiveBtn) != null }; found != null }
        return found!!
    }

    /** The title bar's more menu, opened by a tap on its icon. */
    private fun moreMenu(page: MyLibraryFragment): View {
        Pages.tap(page.requireView().findViewById(R.id.ivLibraryMore))
        var menu: View? = null
        waitFor("the more menu") { menu = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView; menu != null }
        return menu!!
    }

    private fun shown(v: View) = Pages.views(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun left(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[0]

    /**
     * Taps group [name] in the select-group [sheet]; its Cancel, title and the picked row's name read at 3:1 or more on what
     * the sheet's own window draws behind them (its window is see-through), its Confirm then reads at 3:1 or more and
     * looks apart from Confirm with nothing picked.
     */
    private fun pickGroup(sheet: View, name: String): View {
        var groupRow: View? = null
        val confirm = sheet.findViewById<View>(R.id.cv_confirm_group)
        waitFor("the sheet laid out") { confirm.height > 0 }
        for (word in listOf(R.string.cancel, ResR.string.str_library_group_select_title).map { Pages.label(sheet, app.getString(it)) as TextView }) Pages.assertReadable(word, Pages.mostDrawn(word))
        val list = sheet.findViewById<RecyclerView>(R.id.rv_group_list)
        waitFor("$name in the sheet") { groupRow = rows(list).firstOrNull { name in texts(it) }; groupRow != null }
        val words = confirm.findViewById<TextView>(R.id.tv_confirm_group)
        val unpicked = Pages.mostDrawn(words, confirm)
        tap(groupRow!!)
        val picked = Pages.mostDrawn(words, confirm)
        Pages.assertReadable(words, picked)
        assertTrue(Integer.toHexString(picked), picked != unpicked)
        val pickedName = rows(list).first { name in texts(it) }.findViewById<TextView>(R.id.tvSelectGroupName)
        Pages.assertReadable(pickedName, Pages.mostDrawn(pickedName))
        return confirm
    }

    @Test @Config(qualifiers = "w360dp-h640dp-night-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun atNightAGroupTappedInTheSelectGroupSheetMakesConfirmReadable() {
        groups += "Night Shelf"
        importedBook()
        val page = library()
        // At night the edit menu's Delete reads at 3:1 or more too.
        val menu = select(page, title)
        (Pages.label(menu, app.getString(ResR.string.str_delete)) as TextView).let { Pages.assertReadable(it, Pages.mostDrawn(it)) }
        // Info's language row opens the book-language page: its title and back arrow read at 3:1 or more on its bar.
        Pages.tap(menuRow(menu, "renameLabel"))
        val bar = languagePage(dialog(page.childFragmentManager, "book_info_edit_dialog")).second.findViewById<View>(com.solviria.app.core.R.id.titleBarRelLayout)
        (Pages.label(bar, app.getString(ResR.string.str_reader_language)) as TextView).let { Pages.assertReadable(it, Pages.mostDrawn(it)) }
        val back = Pages.mostDrawn(bar.findViewById(com.solviria.app.core.R.id.actionBtnIv))
        assertTrue(Integer.toHexString(back), androidx.core.graphics.ColorUtils.calculateContrast(back, Pages.mostDrawn(bar)) >= 3)
        menuRow(menu, "rowThird").performClick()
        pickGroup(dialog(page.childFragmentManager, "SelectGroupDialog"), "Night Shelf")
    }

    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aNewGroupClosesItsDialogOpensOnATapAndShowsTheBookMovedIntoIt() {
        val book = importedBook()
        val page = library()
        // The book's title on its tile reads at 3:1 or more on what is drawn behind it.
        (Pages.label(row(page, title), title) as TextView).let { Pages.assertReadable(it, Pages.mostDrawn(it)) }
        // At the top level the more menu offers a new group, not a group's rename or delete.
        val (rename, delete) = listOf(ResR.string.str_library_group_rename, ResR.string.str_library_group_delete).map { app.getString(it) }
        val top = shown(moreMenu(page))
        assertTrue(top.toString(), app.getString(ResR.string.str_library_more_menu_add_group) in top && rename !in top && delete !in top)
        shadowOf(app).latestPopupWindow.dismiss()
        // Edit menu -> group: the select-group sheet, whose "new group" asks for a name.
        menuRow(select(page, title), "rowThird").performClick()
        val sheet = dialog(page.childFragmentManager, "SelectGroupDialog")
        waitFor("the sheet's title") { Pages.label(sheet, app.getString(ResR.string.str_library_group_select_title)).height > 0 }
        // Its Cancel stands apart from its title.
        val cancel = Pages.label(sheet, app.getString(R.string.cancel))
        assertTrue(left(Pages.label(sheet, app.getString(ResR.string.str_library_group_select_title))) - left(cancel) - cancel.width > 0)
        Pages.tap(Pages.label(sheet, app.getString(ResR.string.str_library_group_add_new)))
        val named = okDialog(page)
        val nameDialog = named.requireView()
        Pages.views(nameDialog).filterIsInstance<EditText>().single().setText("Sea Stories")
        nameDialog.findViewById<View>(com.solviria.app.core.R.id.positiveBtn).performClick()
        waitFor("the name dialog to close") { !named.isAdded }
        assertTrue(bodies.any { it.startsWith("/api/bookshelves/book-group ") && "Sea Stories" in it })

        // The new group is offered in the sheet; confirming moves the book into it.
        pickGroup(sheet, "Sea Stories").performClick()
        waitFor("the sheet to close") { page.childFragmentManager.findFragmentByTag("SelectGroupDialog") == null }

        // On the shelf the book now stands in the group; a tap on the group opens it with the book.
        waitFor("the book in the group") { rows(page).filter { title in texts(it) }.map { "Sea Stories" in texts(it) } == listOf(true) }
        // The group's tile shows its count readably: at least 3:1 from the colour most drawn behind it.
        val tile = row(page, "Sea Stories")
        val count = Pages.label(tile, app.getString(ResR.string.str_library_group_book_count, 1)) as TextView
        Pages.assertReadable(count, Pages.mostDrawn(count, tile))
        tap(row(page, "Sea Stories"))
        val groupPage = startedPage<MyLibraryInGroupActivity>("the group page").second
        val inGroup = groupPage.supportFragmentManager.fragments.filterIsInstance<MyLibraryFragment>().single()
        row(inGroup, title)
        // Its header reads the group's name.
        waitFor("the group's name") { "Sea Stories" in shown(inGroup.requireView()) }

        // Inside the group its more menu renames the group and deletes it, in place of a new group.
        val menu = moreMenu(inGroup)
        assertTrue(shown(menu).toString(), rename in shown(menu) && delete in shown(menu) && app.getString(ResR.string.str_library_more_menu_add_group) !in shown(menu))
        // Its rows are tapped (a touch on the pop-up's row is not passed on under Robolectric).
        tap(Pages.label(menu, rename).parent as View)
        val renamed = okDialog(inGroup)
        Pages.views(renamed.requireView()).filterIsInstance<EditText>().single().setText("Sea Tales")
        renamed.requireView().findViewById<View>(com.solviria.app.core.R.id.positiveBtn).performClick()
        waitFor("the rename dialog to close") { !renamed.isAdded }
        assertTrue(bodies.any { it.startsWith("/api/bookshelves/book-group ") && "Sea Tales" in it && "\"groupId\":1" in it })
        waitFor("the new name") { shown(inGroup.requireView()).let { "Sea Tales" in it && "Sea Stories" !in it } }
        tap(Pages.label(moreMenu(inGroup), delete).parent as View)
        okDialog(inGroup).requireView().findViewById<View>(com.solviria.app.core.R.id.positiveBtn).performClick()
        waitFor("the deletion's message") { toast() == app.getString(ResR.string.str_delete_books_success) }
        assertTrue(bodies.any { it.startsWith("/api/bookshelves/book-group ") && "\"groupIds\":[1]" in it })
        // The group's page closes to the library: the group is gone, its book stands at the top level, also in the database.
        waitFor("the group page to close") { groupPage.isFinishing }
        waitFor("the book at the top level") { rows(page).map { texts(it) }.let { r -> r.none { "Sea Tales" in it } && r.any { title in it } } }
        assertEquals(null, runBlocking { container.appDBManager.database!!.getBookDao().getById(book.bookId)!!.groupId })
    }

    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun aFailedUploadsTileOffersRetryWhoseTapUploadsTheBookAgain() {
        // A member's book to be converted (Markdown) whose upload the server refused at its first step.
        runBlocking { container.userRepository.checkAndHandleLoginInfo(LoginInfo(LoginType.EMAIL, "m-1", "u1", 4102444800000L)) }
        val page = library()
        try {
            waitFor("the member's shelf") { container.appDBManager.database === ReadinDatabase.getDatabase(app, container.envManager.getCurrentEnv(), "m-1") }
            metadataCode = 500
            val book = importedBook("md")
            waitFor("the failed upload") { container.bookRepository.getBookById(book.bookId)!!.importState is ImportState.Failed }
            val retry = app.getString(ResR.string.str_retry)
            waitFor("the tile's retry") { retry in shown(row(page, title)) }
            metadataCode = 0
            paths.clear()
            Pages.label(row(page, title), retry).performClick()
            waitFor("the upload sent again") { "/api/bookshelves/books/file" in paths }
            waitFor("the tile without retry") { retry !in shown(row(page, title)) }
            assertEquals(ImportState.Complete, container.bookRepository.getBookById(book.bookId)!!.importState)
        } finally {
            // Signed out, so the next test's app starts as a guest (the stored login outlives an app).
            runBlocking { container.userRepository.logout(page.requireActivity() as HomeActivity) }
            waitFor("the sign-out") { !container.userRepository.loginInfo.isMemberLogin }
        }
    }

    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pinAndATitleEditShowOnTheShelf() {
        userShelf("pin-user", "Emma", "Persuasion")
        val page = library()
        // Outside selection mode no selection bar shows (its Delete), and the list reaches the page's bottom.
        val delete = app.getString(ResR.string.str_delete)
        assertTrue(delete !in shown(page.requireView()))
        assertEquals(page.requireView().height, page.requireView().findViewById<View>(R.id.bookLibraryListContainer).bottom)
        waitFor("the newer book first") { rows(page).map { texts(it) }.indexOfFirst { "Persuasion" in it } < rows(page).map { texts(it) }.indexOfFirst { "Emma" in it } }
        // The header's sort and search are tapped on their words: the sort sheet offers its orders,
        // search opens the shelf's search page.
        Pages.tap(Pages.label(page.requireView(), app.getString(ResR.string.str_shelf_sort)))
        val sort = dialog(page.childFragmentManager, "shelves_sort_dialog")
        waitFor("the sort orders") { app.getString(ResR.string.str_shelf_a_to_z) in texts(sort) }
        sort.findViewById<View>(R.id.flyt_cancel).performClick()
        waitFor("the sort sheet to close") { page.childFragmentManager.findFragmentByTag("shelves_sort_dialog") == null }
        Pages.tap(Pages.label(page.requireView(), app.getString(ResR.string.str_shelf_search)))
        waitFor("the shelf's search page") { generateSequence { Pages.nextStarted() }.any { it.component?.className == SearchShelveBooksActivity::class.java.name } }

        // The edit menu's rows are tapped on their labels; selecting shows the actions once, in the menu.
        val menu = select(page, "Emma")
        assertEquals(1, (shown(page.requireView()) + shown(menu)).count { it == delete })
        Pages.tap(menuRow(menu, "pinLabel"))
        waitFor("the pinned book first") { rows(page).first().let { "Emma" in texts(it) } }
        assertTrue(container.bookRepository.getBookById("s1")!!.pinned)
        // Its row shows the pin mark on its cover.
        val mark = Pages.views(rows(page).first()).filterIsInstance<eightbitlab.com.blurview.BlurView>().single { it.isShown }
        assertTrue(Pages.views(mark).any { it is android.widget.ImageView && it.width > 0 && it.height > 0 })

        Pages.tap(menuRow(select(page, "Persuasion"), "renameLabel"))
        val info = dialog(page.childFragmentManager, "book_info_edit_dialog")
        // Its heading and rows read their words; the save button is tapped on its word, on a phone's screen.
        assertEquals(listOf(1, 1), listOf(ResR.string.str_book_info, ResR.string.str_bookinfo_added).map { w -> texts(info).count { it == app.getString(w) } })
        // A book saved with no language shows none on its language row, which opens the book-language
        // page: its search card shows, and a typed word narrows the languages to the one it names,
        // which reads on the page; tapped, it is saved with the book.
        assertEquals("", language(info).text.toString())
        val (started, langs) = languagePage(info)
        val list = langs.findViewById<RecyclerView>(com.solviria.app.reader.R.id.recycler)
        val search = langs.findViewById<EditText>(com.solviria.app.reader.R.id.et_search)
        waitFor("the book languages") { rows(list).size > 5 }
        assertTrue(search.isShown)
        search.setText("germ")
        waitFor("the list narrowed") { rows(list).map { texts(it) } == listOf(listOf("German")) }
        Pages.views(rows(list).single()).filterIsInstance<TextView>().single().let { Pages.assertReadable(it, Pages.mostDrawn(it)) }
        rows(list).single().performClick()
        shadowOf(page.requireActivity()).receiveResult(started, shadowOf(langs).resultCode, shadowOf(langs).resultIntent)
        info.findViewById<EditText>(R.id.etTitle).setText("Persuasion (1817)")
        info.findViewById<EditText>(R.id.etAuthor).setText("Jane Austen")
        Pages.tap(Pages.label(info, app.getString(ResR.string.str_save)))
        // The grid's tile shows the title; the author is saved with it.
        row(page, "Persuasion (1817)")
        assertEquals(listOf("Jane Austen", "de"), container.bookRepository.getBookById("s2")!!.let { listOf(it.author, it.specifiedLang) })
        // Opened again from the menu that still shows the book selected, its Info names the saved
        // language; the menu's rows take one tap in half a second (throttleClick), so the user's
        // second tap on Info comes later than that.
        Thread.sleep(600)
        Pages.tap(menuRow(select(page, "Persuasion (1817)"), "renameLabel"))
        waitFor("the saved language on the Info row") { language(dialog(page.childFragmentManager, "book_info_edit_dialog")).text.toString() == "German" }
    }

    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun oneCheckedBooksCoverRowOpensTheChangeCoverPageWhoseConfirmedCoverShowsOnTheShelf() {
        val green = 0xFF1E8C3A.toInt()
        coverPng = java.io.ByteArrayOutputStream().also { out ->
            android.graphics.Bitmap.createBitmap(60, 90, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(green) }
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        userShelf("cover-user", "Emma", "Persuasion")
        val page = library()
        /** Whether [tile], drawn as the shelf draws it, shows the server's cover: its green most drawn on one of its pictures. */
        fun showsTheCover(tile: View) = Pages.views(tile).any { it is android.widget.ImageView && it.isShown && it.width > 0 && Pages.mostDrawn(it, tile) == green }
        row(page, "Persuasion")
        assertTrue(!showsTheCover(row(page, "Emma")))
        // One book checked: the menu shows the cover row, in its enabled colour, and each of its rows once.
        val menu = select(page, "Emma")
        val cover = app.getString(ResR.string.str_shelf_cover)
        waitFor("the cover row") { shown(menu).let { cover in it && it.distinct() == it } }
        assertEquals(app.getColor(com.solviria.app.core.R.color.core_color_text_2), (Pages.label(menu, cover) as TextView).currentTextColor)
        // Its word tapped opens the change-cover page for that book.
        Pages.tap(Pages.label(menu, cover))
        val coverPage = startedPage<com.solviria.app.page.book.cover.ChangeBookCoverActivity>("the change-cover page").second
        val window = coverPage.window.decorView
        assertTrue(texts(window).toString(), "Emma" in texts(window))
        // The server's recommendation shows after the default one; picked and confirmed, it is sent for that book.
        val list = Pages.views(window).filterIsInstance<RecyclerView>().single()
        waitFor("the recommended cover") { rows(list).size == 2 && showsTheCover(rows(list)[1]) }
        rows(list)[1].performClick()
        Pages.idle()
        Pages.label(window, app.getString(ResR.string.str_save)).performClick()
        waitFor("the page to close") { coverPage.isFinishing }
        assertTrue(bodies.single { it.startsWith("/api/bookshelves/books/cover/select ") }.let { "\"bookId\":\"s1\"" in it && "\"candidateId\":\"c1\"" in it })
        // The shelf shows the new cover on that book's tile, the other keeps its own.
        waitFor("the new cover on the shelf") { showsTheCover(row(page, "Emma")) }
        // Emma, a book the server keeps (no local file), shows the cloud mark on its grid tile, a small mark beside the cover.
        val mark = Pages.field(DataBindingUtil.getBinding<app.binding3.BookCoverCardBinding>(row(page, "Emma"))!!, "mCoverImage") as View
        assertTrue(mark.isShown && mark.width * 3 < row(page, "Emma").width)
        assertTrue(!showsTheCover(row(page, "Persuasion")))
    }

    @Test
    fun aPickedSortOrdersTheShelfAfterThePinnedBookAndANewHomeKeepsItChecked() {
        userShelf("sort-user", "Birch Lane", "Amber Coast", "Quiet Harbor")
        val page = library()
        fun order(page: MyLibraryFragment) = rows(page).mapNotNull { r -> listOf("Amber Coast", "Birch Lane", "Quiet Harbor").firstOrNull { it in texts(r) } }
        waitFor("the newest book first") { order(page) == listOf("Quiet Harbor", "Amber Coast", "Birch Lane") }
        Pages.tap(menuRow(select(page, "Birch Lane"), "pinLabel"))
        waitFor("the pinned book first") { order(page).first() == "Birch Lane" }
        // The sort sheet's order is tapped on its word: the pinned book stays first, the others follow A to Z.
        val aToZ = app.getString(ResR.string.str_shelf_a_to_z)
        fun sheet(page: MyLibraryFragment) = Pages.tap(Pages.label(page.requireView(), app.getString(ResR.string.str_shelf_sort))).let { dialog(page.childFragmentManager, "shelves_sort_dialog") }
        Pages.tap(Pages.label(sheet(page), aToZ))
        waitFor("the sheet to close") { page.childFragmentManager.findFragmentByTag("shelves_sort_dialog") == null }
        waitFor("the shelf A to Z") { order(page) == listOf("Birch Lane", "Amber Coast", "Quiet Harbor") }
        // A new Home shows the stored order, and its sheet checks it.
        val again = library()
        waitFor("the new Home's shelf A to Z") { order(again) == listOf("Birch Lane", "Amber Coast", "Quiet Harbor") }
        val sortSheet = sheet(again)
        val checked = rows(sortSheet.findViewById(R.id.rv_sort)).filter { r -> Pages.views(r).any { it is android.widget.ImageView && it.isShown } }
        assertEquals(listOf(listOf(aToZ)), checked.map { texts(it) })
        // The default order is picked back, so the next test's shelf keeps it (the stores outlive a test's app).
        Pages.tap(Pages.label(sortSheet, app.getString(com.solviria.app.page.home.uistate.ShelvesSortType.default().titleRes)))
        waitFor("the sheet to close") { again.childFragmentManager.findFragmentByTag("shelves_sort_dialog") == null }
    }

    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharingTwoBooksPassesTheDisclaimerCreatesTheLinkAndOffersItInAShareSheetAndARefusedBookShowsTheCheck() {
        userShelf("share-user", "Emma", "Persuasion")
        val page = library()
        row(page, "Emma")
        val menu = select(page, "Emma")
        // The title bar's select-all control, tapped on its word, checks the other book too.
        Pages.tap(Pages.label(page.requireView(), app.getString(ResR.string.str_notedetail_selectall)))
        // With two books checked the menu shows each row once.
        waitFor("the menu for two books") { shown(menu).let { it.distinct() == it && app.getString(R.string.share) in it } }
        menuRow(menu, "rowFifth").performClick()
        // The disclaimer first (the default: remind); agreeing checks the names, then creates the link.
        val disclaimer = dialog(page.childFragmentManager, "share_confirm")
        assertEquals(app.getString(R.string.cancel), disclaimer.findViewById<TextView>(R.id.btnCancel).text.toString())
        // Both buttons' words show whole, each on one line.
        listOf(R.id.btnCancel, R.id.btnConfirm).map { disclaimer.findViewById<TextView>(it).layout }
            .forEach { assertTrue(it.text.toString(), it.lineCount == 1 && it.getEllipsisCount(0) == 0) }
        disclaimer.findViewById<View>(R.id.btnConfirm).performClick()
        var sheet: Intent? = null
        waitFor("the share sheet") { sheet = generateSequence { Pages.nextStarted() }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; sheet != null }
        @Suppress("DEPRECATION")
        val shared = sheet!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://share.test/sh-1", shared.getStringExtra(Intent.EXTRA_TEXT))
        val create = bodies.single { it.startsWith("/api/share/create ") }
        assertTrue(create, "\"s1\"" in create && "\"s2\"" in create)
        assertTrue(bodies.any { it.startsWith("/api/sensitive/check ") })

        // A book the check refuses: its dialog counts it, and sharing goes on with the other one.
        refused += "Persuasion"
        Thread.sleep(600)
        menuRow(menu, "rowFifth").performClick()
        dialog(page.childFragmentManager, "share_confirm").findViewById<View>(R.id.btnConfirm).performClick()
        val check = dialog(page.childFragmentManager, "sensitiveCheckDialog")
        assertEquals(app.getString(ResR.string.str_file_processed_success_num, 1) + app.getString(ResR.string.str_file_restricted_num, 1),
            check.findViewById<TextView>(com.solviria.app.reader.R.id.tv_desc).text.toString())
        check.findViewById<View>(com.solviria.app.reader.R.id.btn_share).performClick()
        waitFor("the second link") { bodies.count { it.startsWith("/api/share/create ") } == 2 }
        assertTrue(bodies.last { it.startsWith("/api/share/create ") }.let { "\"s1\"" in it && "\"s2\"" !in it })
        waitFor("the check to close") { page.childFragmentManager.findFragmentByTag("sensitiveCheckDialog") == null }
    }
}
