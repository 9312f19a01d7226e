/*
 * Wires MultiRoleRepositoryImpl to a local source over an in-memory Room database, a scripted
 * FakeRemote, a config fetcher that fails and a trailing lambda that returns 1,000L. seed stores a
 * book state, three plan summaries and a selection. Each test then sets the fake's canned answers,
 * calls the repository and reads the stored state back through the local source. The last test
 * goes through SsmlModeResolver, whose answer depends on the server's live parse status and on a
 * selected plan still being stored.
 */
package com.solviria.app.reader.data.multirole.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSourceImpl
import com.solviria.app.reader.data.multirole.datasource.remote.MultiRoleRemoteDataSource
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleDeletePlanResult
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType.CUSTOM
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType.SMART
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleSsmlResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.network.response.MultiRoleStatusDTO
import com.solviria.app.reader.tts.chunk.feed.SsmlContext
import com.solviria.app.reader.tts.chunk.feed.SsmlContextResolveResult
import com.solviria.app.reader.tts.chunk.feed.SsmlContextResolveResult.Reason
import com.solviria.app.reader.tts.chunk.feed.SsmlModeResolver
import com.solviria.data.db.ReadinDatabase
import valnetro.db.CloneVoiceDaoImpl
import valnetro.model.DemoAudioJsonConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The multi-role repository's rules over the real Room store: which selection wins, what a plan
// deletion leaves behind when the plan list can't be reloaded, and when the SSML feed may use it.
@RunWith(RobolectricTestRunner::class)
class MultiRoleRepositoryImplTest {
    /**
     * The tests reach the store from runBlocking on the test thread, and Room refuses such calls
     * without allowMainThreadQueries.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), ReadinDatabase::class.java)
        .allowMainThreadQueries()
        // CloneVoiceDaoImpl lists a converter it builds itself as "required" (a fault reported
        // apart); the database only opens when an instance is handed over, and refuses one otherwise.
        .apply { if (CloneVoiceDaoImpl.getRequiredConverters().isNotEmpty()) addTypeConverter(DemoAudioJsonConverter()) }
        .build()
    /**
     * Parent of the local source's scope; close cancels it before closing the database, so nothing
     * the source launched outlives the test.
     */
    private val job = Job()
    /**
     * The database comes as a flow and each DAO as a lambda, so the source gets them through these
     * rather than as fixed instances; Unconfined starts launched work at once on the caller's
     * thread.
     */
    private val local = MultiRoleLocalDataSourceImpl(
        MutableStateFlow(db), CoroutineScope(job + Dispatchers.Unconfined),
        { db.getMultiRoleBookStateDao() }, { db.getMultiRoleBookSelectionDao() },
        { db.getMultiRolePlanSummaryDao() }, { db.getMultiRolePlanDetailCacheDao() },
    )
    private val remote = FakeRemote()
    /**
     * Every config fetch fails with code 0; the trailing lambda hands the repository the constant
     * 1,000L.
     */
    private val repo = MultiRoleRepositoryImpl(local, remote, object : MultiRoleConfigFetcher {
        override suspend fun fetchConfig() = Result.Failed(0, "unused")
    }) { 1_000L }

    /**
     * One smart plan and two custom ones are seeded; plans() reports only smart and custom1, so
     * custom2 is the one a refresh or a delete must drop.
     */
    private val smart = MultiRoleVoicePlanSummary(SMART, "s1", "Smart")
    private val custom1 = MultiRoleVoicePlanSummary(CUSTOM, "c1", "Mine")
    private val custom2 = MultiRoleVoicePlanSummary(CUSTOM, "c2", "Other")

    /**
     * A second seed writes the book state and selection again, which the third test uses to turn a
     * PROCESSING book into a SUCCESS one.
     */
    private fun seed(status: MultiRoleParseStatus = MultiRoleParseStatus.SUCCESS, selected: MultiRoleSelected) = runBlocking {
        local.saveBookState(MultiRoleBookState(BOOK, contentResourceId = "res", sharedParseStatus = status))
        local.replacePlanSummaries(BOOK, "res", listOf(smart, custom1, custom2))
        local.saveSelection(BOOK, selected)
    }

    /**
     * A successful plan list that echoes the given selection, with smart as the smart plan and
     * custom1 as its only custom plan.
     */
    private fun plans(selected: MultiRoleSelected) =
        Result.Success(MultiRoleVoicePlans(BOOK, "res", selected, smart, listOf(custom1)))

    @After
    fun close() { job.cancel(); db.close() }

    @Test
    fun deletingAnUnselectedPlanWhileThePlanListIsDownKeepsTheSelection() = runBlocking {
        val selected = MultiRoleSelected(SMART, "s1", 1_000)
        seed(selected = selected)
        remote.deleteResult = Result.Success(MultiRoleDeletePlanResult(deleted = true, fallbackToSmart = false, selected = selected))
        remote.plansResult = Result.Failed(500, "down")

        assertTrue(repo.deletePlan(BOOK, "c2") is Result.Success)

        assertEquals(setOf("s1", "c1"), local.loadPlanSummaries(BOOK).map { it.planId }.toSet())
        // The selection must not move to the plan that was just deleted.
        assertEquals(selected, local.loadSelection(BOOK))
    }

    @Test
    fun aSelectionResponseIsMergedUnlessTheUserPickedAgainMeanwhile() = runBlocking {
        seed(selected = MultiRoleSelected(SMART, "s1", 500))
        remote.onUpdateSelection = { }
        // The fake answers with timestamp 2,000, newer than the seeded 500, so the echo replaces
        // the stored selection.
        repo.updateSelection(BOOK, CUSTOM, "c1")
        assertEquals(MultiRoleSelected(CUSTOM, "c1", 2_000), local.loadSelection(BOOK))

        // While the request for c2 is in flight the user goes back to c1: the c2 echo is outdated.
        val laterPick = MultiRoleSelected(CUSTOM, "c1", 1_500)
        remote.onUpdateSelection = { local.saveSelection(BOOK, laterPick) }
        // laterPick is written while the request runs; the echo's 2,000 is newer than 1,500, yet
        // the store keeps laterPick, so a selection changed during the request is not overwritten.
        assertTrue(repo.updateSelection(BOOK, CUSTOM, "c2") is Result.Success)
        assertEquals(laterPick, local.loadSelection(BOOK))
    }

    @Test
    fun refreshedPlansNeedAReadyBookAndTheirSelectionMustNotBeOlderThanTheLocalOne() = runBlocking {
        val localPick = MultiRoleSelected(CUSTOM, "c1", 1_000)
        seed(MultiRoleParseStatus.PROCESSING, localPick)
        // With the book still PROCESSING the refresh fails with error code 2 before any remote
        // call.
        assertEquals(2, (repo.refreshVoicePlans(BOOK) as Result.Failed).errorCode)
        assertEquals(0, remote.plansCalls)

        seed(MultiRoleParseStatus.SUCCESS, localPick)
        // The server's selection at 999 is older than the local one at 1,000: the plan list is
        // replaced, the local pick stays.
        remote.plansResult = plans(MultiRoleSelected(SMART, "s1", 999))
        repo.refreshVoicePlans(BOOK)
        assertEquals(setOf("s1", "c1"), local.loadPlanSummaries(BOOK).map { it.planId }.toSet())
        assertEquals(localPick, local.loadSelection(BOOK))

        // Same timestamp: the server's value wins.
        remote.plansResult = plans(MultiRoleSelected(SMART, "s1", 1_000))
        repo.refreshVoicePlans(BOOK)
        assertEquals(MultiRoleSelected(SMART, "s1", 1_000), local.loadSelection(BOOK))
    }

    @Test
    fun theSsmlFeedNeedsAFreshReadyParseAndASelectedPlan() = runBlocking {
        val resolver = SsmlModeResolver(repo)
        seed(selected = MultiRoleSelected(CUSTOM, "c1", 1_000))
        // partial_retry_required counts as ready: the resolver succeeds with the stored custom
        // selection.
        remote.status = Result.Success(MultiRoleStatusDTO(sharedParseStatus = "partial_retry_required"))
        assertEquals(SsmlContextResolveResult.Success(SsmlContext(BOOK, "en", CUSTOM, "c1")), resolver.resolve(BOOK, "en"))

        // PROCESSING is not ready, and the failure carries the parsed status.
        remote.status = Result.Success(MultiRoleStatusDTO(sharedParseStatus = "PROCESSING"))
        assertEquals(SsmlContextResolveResult.Failure(Reason.PARSE_STATUS_NOT_READY, MultiRoleParseStatus.PROCESSING),
            resolver.resolve(BOOK, "en"))
        // The status must come from the server now; the stored one is not enough.
        remote.status = Result.Error(java.io.IOException("offline"))
        assertEquals(SsmlContextResolveResult.Failure(Reason.CACHED_STATUS_UNAVAILABLE), resolver.resolve(BOOK, "en"))

        remote.status = Result.Success(MultiRoleStatusDTO(sharedParseStatus = "SUCCESS"))
        // removeStaleData(BOOK, 2_000) takes the seeded selection away, so with a ready status the
        // only reason left to fail is the missing plan.
        local.removeStaleData(BOOK, 2_000)
        assertEquals(SsmlContextResolveResult.Failure(Reason.NO_SELECTED_PLAN), resolver.resolve(BOOK, "en"))
    }

    /**
     * Each test sets the result fields before calling the repository; plansCalls counts
     * getVoicePlans calls, and onUpdateSelection runs inside updateSelection before its fixed
     * answer. Calls no test uses fail with code 0.
     */
    private class FakeRemote : MultiRoleRemoteDataSource {
        var deleteResult: Result<MultiRoleDeletePlanResult> = Result.Failed(0, "unset")
        var plansResult: Result<MultiRoleVoicePlans> = Result.Failed(0, "unset")
        var plansCalls = 0
        var onUpdateSelection: suspend () -> Unit = {}
        var status: Result<MultiRoleStatusDTO> = Result.Failed(0, "unset")

        override suspend fun getVoicePlans(contentResourceId: String, bookId: String) = plansResult.also { plansCalls++ }
        override suspend fun deletePlan(contentResourceId: String, planId: String) = deleteResult
        override suspend fun updateSelection(contentResourceId: String, selectedType: MultiRolePlanType, selectedId: String):
            Result<MultiRoleSelectionUpdateResult> {
            onUpdateSelection()
            // Whatever the caller sent, the answer echoes the requested plan with timestamp 2,000.
            return Result.Success(MultiRoleSelectionUpdateResult(contentResourceId, selectedType, selectedId, 2_000))
        }
        override suspend fun getBookStatus(bookId: String) = status
        override suspend fun getPlanDetail(contentResourceId: String, bookId: String, planType: MultiRolePlanType, planId: String):
            Result<MultiRoleVoicePlanDetail> = Result.Failed(0, "unused")
        override suspend fun getChapterStatus(bookId: String, lang: String, position: String, chapterId: String?):
            Result<MultiRoleStatusDTO> = Result.Failed(0, "unused")
        override suspend fun generateSsml(contentResourceId: String, lang: String, position: String, text: String,
            planType: MultiRolePlanType, planId: String, enableEmotion: Boolean): Result<MultiRoleSsmlResult> = Result.Failed(0, "unused")
        override suspend fun createPlan(contentResourceId: String, planName: String, bindings: List<MultiRoleBinding>):
            Result<MultiRolePlanMutationResult> = Result.Failed(0, "unused")
        override suspend fun updatePlan(contentResourceId: String, planId: String, planName: String?, bindings: List<MultiRoleBinding>?):
            Result<MultiRolePlanMutationResult> = Result.Failed(0, "unused")
    }

    private companion object { const val BOOK = "book-1" }
}
