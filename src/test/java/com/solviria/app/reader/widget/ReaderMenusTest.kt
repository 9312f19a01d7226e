package com.solviria.app.reader.widget

import android.view.View
import com.solviria.app.data.datasource.local.user.UserLocalDataSource
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.pref.LoginInfoPref
import com.solviria.app.data.preference.user.UserPreference
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.widget.note.NoteListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader's top menu and its "more" menu: notes, search, back. */
@RunWith(RobolectricTestRunner::class)
class ReaderMenusTest {

    private fun open(chapters: Int) = ReaderBooks.open(ReaderBooks.txt(chapters)) as VisualReaderFragment

    private fun tap(fragment: VisualReaderFragment, id: Int) = fragment.binding.readerTopMenu.findViewById<View>(id).performClick()

    /** The top menu's "more" button opens the more menu; [entry] is tapped in it. */
    private fun moreMenuEntry(fragment: VisualReaderFragment, entry: Int) {
        tap(fragment, R.id.iv_more)
        ReaderBooks.waitFor("more menu") { fragment.moreMenuDialog?.view != null }
        fragment.moreMenuDialog!!.requireView().findViewById<View>(entry).performClick()
    }

    /** The note list is for signed-in users: a guest's login stored on the device, loaded the way the start loads it. */
    private fun signInAsGuest() {
        Pages.awaitInit()
        Pages.until("the signed-out database") { Pages.container.appDBManager.database != null }
        val signedOut = Pages.container.appDBManager.database
        runBlocking {
            UserLocalDataSource(UserPreference(Pages.container.envManager)).saveLoginInfo(LoginInfoPref(LoginType.GUEST.value, "g7", "t7"))
            Pages.container.userRepository.loadLoginAndUserData()
        }
        Pages.until("the guest's database") { Pages.container.appDBManager.database.let { it != null && it !== signedOut } }
    }

    @Test
    fun theNotesEntryOfTheMoreMenuOpensTheNoteList() {
        signInAsGuest()
        val fragment = open(7)
        moreMenuEntry(fragment, R.id.menu_notes)
        val activity = shadowOf(fragment.requireActivity())
        ReaderBooks.waitFor("note list") { activity.peekNextStartedActivity() != null }
        assertEquals(NoteListActivity::class.java.name, activity.nextStartedActivity.component!!.className)
    }

    @Test
    fun theSearchEntryOfTheMoreMenuOpensTheSearchPanel() {
        val fragment = open(8)
        moreMenuEntry(fragment, R.id.menu_search_content)
        ReaderBooks.waitFor("search panel") { fragment.childFragmentManager.findFragmentByTag("searchDialog")?.isAdded == true }
    }

    @Test
    fun theBackButtonClosesTheReader() {
        val fragment = open(9)
        tap(fragment, R.id.img_back)
        assertTrue(fragment.requireActivity().isFinishing)
    }
}
