/*
 * Declares the multi-role voice operations for a book. These cover reading config, generating SSML
 * for text at a position under a chosen plan, creating, updating, selecting and deleting plans,
 * and reading plan details and book state. One-shot calls suspend and return a Result. The observe
 * calls return Flows instead, and observeStatus yields bare MultiRoleBookState values with no
 * Result wrapper. The differences between fetch, refresh, sync and reload, and what clearBookState
 * removes, are left to the implementation.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig
import com.solviria.app.reader.data.multirole.model.MultiRoleDeletePlanResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleSsmlResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import kotlinx.coroutines.flow.Flow

interface MultiRoleRepository {

    suspend fun getConfig(): Result<MultiRoleConfig>

    /**
     * The SSML is tied to both a plan type and a plan id, so callers must pass both together with
     * the book, language and position.
     */
    suspend fun generateSsml(
        bookId: String,
        lang: String,
        position: String,
        text: String,
        planType: MultiRolePlanType,
        planId: String,
        enableEmotion: Boolean,
    ): Result<MultiRoleSsmlResult>

    suspend fun createPlan(
        bookId: String,
        planName: String,
        bindings: List<MultiRoleBinding>,
    ): Result<MultiRolePlanMutationResult>

    suspend fun updateSelection(
        bookId: String,
        selectedType: MultiRolePlanType,
        selectedId: String,
    ): Result<MultiRoleSelectionUpdateResult>

    suspend fun deletePlan(
        bookId: String,
        planId: String,
    ): Result<MultiRoleDeletePlanResult>

    suspend fun getVoicePlanDetail(
        bookId: String,
        planType: MultiRolePlanType,
        planId: String,
    ): Result<MultiRoleVoicePlanDetail>

    /**
     * chapterId is nullable, so callers may request state at a position without naming a chapter.
     */
    suspend fun getBookStateAtPosition(
        bookId: String,
        lang: String,
        position: String,
        chapterId: String?,
    ): Result<MultiRoleBookState>

    suspend fun getBookState(bookId: String): Result<MultiRoleBookState>

    /**
     * Returns no Result, so a caller cannot learn from the return value whether clearing worked.
     */
    suspend fun clearBookState(bookId: String)

    fun observeVoicePlans(bookId: String): Flow<Result<MultiRoleVoicePlans>>

    suspend fun fetchVoicePlans(bookId: String): Result<MultiRoleVoicePlans>

    suspend fun syncBookState(bookId: String): Result<MultiRoleBookState>

    fun observeVoicePlanDetail(
        bookId: String,
        planId: String,
    ): Flow<Result<MultiRoleVoicePlanDetail>>

    suspend fun refreshVoicePlans(bookId: String): Result<MultiRoleVoicePlans>

    suspend fun reloadBookState(bookId: String): Result<MultiRoleBookState>

    /**
     * Unlike the other observers, this Flow has no Result wrapper, so it cannot carry an error or
     * empty state as a value.
     */
    fun observeStatus(bookId: String): Flow<MultiRoleBookState>

    suspend fun updatePlan(
        bookId: String,
        planId: String,
        planName: String,
        bindings: List<MultiRoleBinding>,
    ): Result<MultiRolePlanMutationResult>
}
