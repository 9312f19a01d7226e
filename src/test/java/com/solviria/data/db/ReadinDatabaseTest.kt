/*
 * Checks the Room user database in two ways. Most tests build a throwaway in-memory instance and
 * call its DAOs directly. The data-source and guest-merge tests instead open named per-user
 * databases, through ReadinDatabaseManager or ReadinDatabase.getDatabase. The book, note and
 * bookmark builders fix every column a test does not vary, so each assertion turns only on the
 * arguments passed. Guest-merge tests seed two named databases and call the container's
 * migrateGuestData with the guest and member names. They then read the member back and reopen the
 * guest to see what moved and what stayed.
 */
package com.solviria.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solviria.app.App
import com.solviria.app.data.datasource.local.book.db.BookDatabaseSource
import com.solviria.app.data.datasource.local.note.db.NoteDatabaseSource
import com.solviria.app.data.model.domain.bookmark.BookmarkSyncState
import com.solviria.app.di.AppContainer
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.db.entity.BookmarkEntity
import com.solviria.data.db.entity.GuestReadingDailyStatEntity
import com.solviria.data.db.entity.NoteEntity
import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import com.solviria.data.db.manager.ReadinDatabaseManager
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user database: the queries that the shelf, notes, bookmarks, reading stats and multi-role plans use; the guest merge. */
@RunWith(RobolectricTestRunner::class)
class ReadinDatabaseTest {
    /**
     * Typed as App, so the test application must be the app's own App class for the cast inside
     * getApplicationContext to hold.
     */
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty
     * in-memory database. allowMainThreadQueries lets the DAO calls made inside runBlocking on the
     * test thread pass Room's main-thread check.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, ReadinDatabase::class.java).allowMainThreadQueries().build()

    /**
     * Runs after every test so the in-memory database built for that instance is released.
     */
    @After
    fun close() = db.close()

    /**
     * Defaults give a live book (deletedAt 0) in LOCAL_PENDING state; the sync state is stored
     * through its int value, as the entity column expects.
     */
    private fun book(id: String, md5: String? = null, deletedAt: Long = 0, sync: BookSyncState = BookSyncState.LOCAL_PENDING) =
        BookEntity(bookId = id, title = "T$id", sourceFileType = "epub", sourceFileMd5 = md5, deletedAt = deletedAt,
            bookSource = BookSource.UserImport, groupId = 3, bookSyncState = sync.value)

    /**
     * The note id fills both of the first two positional fields; synced (0 or 1) is the column
     * that getBookIdsBySynced and markNoteSynced work on.
     */
    private fun note(id: String, bookId: String, synced: Int) =
        NoteEntity(id, id, bookId, "cfi", "text", null, 1, status = 1, synced = synced)

    /**
     * Only id, bookId and syncState vary; chapter, type and operation time are fixed so equal
     * inputs give equal rows.
     */
    private fun mark(id: String, bookId: String, state: BookmarkSyncState) =
        BookmarkEntity(id = id, bookId = bookId, bookType = "epub", chapter = "c1", clientOperationTime = 1, syncState = state.value)

    @Test
    fun shelfKeepsWhatItStoresAndTheImportCheckSkipsDeletedBooks() = runBlocking {
        val dao = db.getBookDao()
        // Book b carries a nonzero deletedAt, which marks it as deleted for the md5 import check
        // below.
        dao.insertAll(listOf(book("a", md5 = "m1"), book("b", md5 = "m2", deletedAt = 99)))
        // createdAt, updatedAt and orderTime are zeroed on both sides, so the comparison ignores
        // those three fields and covers every other column of the stored row.
        assertEquals(book("a", md5 = "m1").copy(createdAt = 0, updatedAt = 0, orderTime = 0),
            dao.getById("a")!!.copy(createdAt = 0, updatedAt = 0, orderTime = 0))
        assertTrue(dao.existsAvailableBookBySourceFileMd5("m1"))
        // m2 exists in the table but belongs to a book with deletedAt 99, so the check reports no
        // available book for it.
        assertFalse(dao.existsAvailableBookBySourceFileMd5("m2"))
        // Only the progress string is read back; the two numbers passed after it are not asserted
        // here.
        dao.updateProgress("a", "p9", 5, 6)
        assertEquals("p9", dao.getById("a")!!.progress)
        // Both ids go in one call, including the already soft-deleted b; afterwards getAll returns
        // nothing.
        dao.deleteByIds(listOf("a", "b"))
        assertTrue(dao.getAll().isEmpty())
    }

    /**
     * Builds a manager for the current environment and calls init(user) before returning it, which
     * is what makes the database non-null for the !! uses below; each caller closes it.
     */
    private fun userDb(user: String) =
        ReadinDatabaseManager(app, (app.container as AppContainer).envManager.getCurrentEnv()).apply { init(user) }

    @Test
    fun aBookDeletedThroughTheShelfsDataSourceLeavesTheTable() = runBlocking {
        val manager = userDb("source-book")
        manager.database!!.getBookDao().insertAll(listOf(book("a")))
        // The data source is given the whole entity, not just its id; after the call the book DAO
        // lists no rows.
        BookDatabaseSource(manager).deleteBook(book("a"))
        assertTrue(manager.database!!.getBookDao().getAll().isEmpty())
        manager.close()
    }

    @Test
    fun noteSyncFindsBooksWithUnsyncedNotesAndFollowsAReplacedBookId() = runBlocking {
        val dao = db.getNoteDao()
        // b1 has two unsynced notes and b2 only a synced one. The query therefore yields b1 once,
        // not once per note, and leaves out b2.
        dao.insertAll(listOf(note("n1", "b1", 0), note("n2", "b1", 0), note("n3", "b2", 1)))
        assertEquals(listOf("b1"), dao.getBookIdsBySynced(0))
        // Every note under b1 is moved to srv1, so b1 is left with none and srv1 holds both n1 and
        // n2.
        dao.replaceBookIds("b1", "srv1")
        assertEquals(setOf("n1", "n2"), dao.getNotesByBookId("srv1").map { it.id }.toSet())
        assertTrue(dao.getNotesByBookId("b1").isEmpty())
    }

    @Test
    fun aNoteMarkedSyncedIsKeptWithItsSyncedFlagSet() = runBlocking {
        val manager = userDb("source-note")
        manager.database!!.getNoteDao().insert(note("n1", "b1", 0))
        // Marking a note synced updates it in place; the row is still found by id afterwards, with
        // synced set to 1.
        NoteDatabaseSource(manager).markNoteSynced("n1")
        assertEquals(1, manager.database!!.getNoteDao().getById("n1")?.synced)
        manager.close()
    }

    @Test
    fun bookmarksPendingDeleteAreHiddenAndUnsyncedOnesNameTheirBooks() = runBlocking {
        val dao = db.getBookmarkDao()
        dao.insertAll(listOf(mark("k1", "b1", BookmarkSyncState.SYNCED), mark("k2", "b1", BookmarkSyncState.PENDING_DELETE),
            mark("k3", "b2", BookmarkSyncState.PENDING_CREATE)))
        // The state passed in is excluded rather than matched. Of b1's two bookmarks only k1
        // (SYNCED) comes back; k2 is PENDING_DELETE.
        assertEquals(listOf("k1"), dao.getPendingDeletesByBookId("b1", BookmarkSyncState.PENDING_DELETE.value).map { it.id })
        // This returns the book ids of bookmarks whose state differs from SYNCED. b1 comes from k2
        // and b2 from k3, while k1 alone would not name b1.
        assertEquals(setOf("b1", "b2"), dao.getIdsBySyncedState(BookmarkSyncState.SYNCED.value).toSet())
    }

    @Test
    fun pendingReadingIntervalsNeedAFinishedSpanAndABookTheServerKnows() = runBlocking {
        // Only srv is in a server-known sync state; local stays LOCAL_PENDING and fails the
        // business-state filter below.
        db.getBookDao().insertAll(listOf(book("srv", sync = BookSyncState.SERVER_CONFIRMED), book("local")))
        val dao = db.getReadingIntervalDao()
        // insert returns the generated row id. The span starts open, with status 0 and endTime
        // equal to startTime.
        val active = dao.insert(ReadingIntervalRecordEntity(bookId = "srv", startTime = 10, endTime = 10, status = 0))
        dao.insert(ReadingIntervalRecordEntity(bookId = "local", startTime = 10, endTime = 50, status = 1))
        // Status 1 but zero length (60 to 60); the pending query leaves it out.
        dao.insert(ReadingIntervalRecordEntity(bookId = "srv", startTime = 60, endTime = 60, status = 1))
        dao.finishInterval(active, 40, 0, 1)
        // A second finish with 90 does not overwrite the first. The record keeps endTime 40, as
        // the pending assertion shows.
        dao.finishInterval(active, 90, 0, 1)
        // Only the interval for srv, finished with a real span, qualifies. The local book's record
        // fails on sync state, and the 60–60 record fails for having no span.
        val pending = dao.getPendingByStatusAndBusinessStates(1, listOf(BookSyncState.METADATA_SYNCED.value, BookSyncState.SERVER_CONFIRMED.value))
        assertEquals(listOf(active to 40L), pending.map { it.id to it.endTime })
        val stats = db.getGuestReadingDailyStatDao()
        listOf("2026-01-01", "2026-01-05", "2026-02-01").forEach { stats.upsert(GuestReadingDailyStatEntity(day = it, readingTime = 1)) }
        // The range takes the first day as an inclusive lower bound and drops the day outside the
        // month.
        assertEquals(listOf("2026-01-01", "2026-01-05"), stats.getByDayRange("2026-01-01", "2026-01-31").map { it.day })
    }

    @Test
    fun replacingABooksPlansLeavesOtherBooksAndComesBackInSortOrder() = runBlocking {
        val dao = db.getMultiRolePlanSummaryDao()
        // Positional fields are bookId, a role string, planId, a type, a name, a JSON list, then
        // the sort order.
        fun plan(book: String, id: String, order: Int) = MultiRolePlanSummaryEntity(book, "r", id, "custom", id, "[]", order, 1)
        dao.insertAll(listOf(plan("b1", "old", 0), plan("b2", "keep", 0)))
        // The new plans go in with order 2 before order 1. b1's old plan is removed, and b2's plan
        // is untouched.
        dao.replaceByBookId("b1", listOf(plan("b1", "p2", 2), plan("b1", "p1", 1)))
        // Read back in ascending order value: p1 (order 1) before p2 (order 2), not in insertion
        // order.
        assertEquals(listOf("p1", "p2"), dao.getByBookId("b1").map { it.planId })
        assertEquals(listOf("keep"), dao.getByBookId("b2").map { it.planId })
    }

    @Test
    fun guestMergeMovesTheGuestsShelfNotesAndBookmarksToTheMemberAndEmptiesTheGuest() = runBlocking {
        val container = app.container as AppContainer
        val env = container.envManager.getCurrentEnv()
        // getDatabase opens a named database per user id and environment, unlike the in-memory one
        // above.
        val guest = ReadinDatabase.getDatabase(app, env, "guest-merge")
        guest.getBookDao().insertAll(listOf(book("g1")))
        guest.getNoteDao().insertAll(listOf(note("n1", "g1", 0)))
        guest.getBookmarkDao().insertAll(listOf(mark("k1", "g1", BookmarkSyncState.PENDING_CREATE)))
        val member = ReadinDatabase.getDatabase(app, env, "member-merge")
        member.getBookDao().insertAll(listOf(book("m1")))

        // Moves the guest database's data into the member database identified by the second name.
        container.appDBManager.migrateGuestData("guest-merge", "member-merge")

        // The member keeps its own book m1 and gains the guest's g1.
        assertEquals(setOf("g1", "m1"), member.getBookDao().getAll().map { it.bookId }.toSet())
        assertEquals(listOf("n1"), member.getNoteDao().getNotesByBookId("g1").map { it.id })
        assertEquals(listOf("k1"), member.getBookmarkDao().getByBookId("g1").map { it.id })
        // The guest is reopened by name. After the merge its book, note and bookmark tables read
        // empty.
        val reopened = ReadinDatabase.getDatabase(app, env, "guest-merge")
        assertTrue(reopened.getBookDao().getAll().isEmpty())
        assertTrue(reopened.getNoteDao().getAll().isEmpty())
        assertTrue(reopened.getBookmarkDao().getAll().isEmpty())
        ReadinDatabase.closeDatabase("guest-merge")
        ReadinDatabase.closeDatabase("member-merge")
    }

    @Test
    fun guestMergeMovesReadingIntervalsOfBooksWithoutAnHtmlState() = runBlocking {
        val env = (app.container as AppContainer).envManager.getCurrentEnv()
        // The interval's book g1 has no row in the guest's book table, so the book's sync state
        // cannot decide whether it moves.
        ReadinDatabase.getDatabase(app, env, "guest-intervals").getReadingIntervalDao()
            .insert(ReadingIntervalRecordEntity(bookId = "g1", startTime = 10, endTime = 50, status = 1))
        (app.container as AppContainer).appDBManager.migrateGuestData("guest-intervals", "member-intervals")
        val member = ReadinDatabase.getDatabase(app, env, "member-intervals")
        // The moved record keeps its endTime of 50 under the member.
        assertEquals(listOf(50L), member.getReadingIntervalDao().getByBookId("g1").map { it.endTime })
        ReadinDatabase.closeDatabase("member-intervals")
    }

    @Test
    fun guestMergeKeepsGuestIntervalsWhoseIdsTheMembersOwnIntervalsHold() = runBlocking {
        val env = (app.container as AppContainer).envManager.getCurrentEnv()
        fun interval(book: String) = ReadingIntervalRecordEntity(bookId = book, startTime = 10, endTime = 50, status = 1)
        // Both inserts go into empty interval tables, so the guest's record can hold the same
        // generated id as the member's record.
        ReadinDatabase.getDatabase(app, env, "guest-ids").getReadingIntervalDao().insert(interval("g1"))
        val member = ReadinDatabase.getDatabase(app, env, "member-ids")
        member.getReadingIntervalDao().insert(interval("m1"))
        (app.container as AppContainer).appDBManager.migrateGuestData("guest-ids", "member-ids")
        // Both records survive the merge, with the member's own m1 listed before the guest's g1.
        assertEquals(listOf("m1", "g1"), member.getReadingIntervalDao().getAll().map { it.bookId })
        ReadinDatabase.closeDatabase("member-ids")
    }
}
