/*
 * Declares the server calls behind multi-role narration: book and chapter status, a book's voice
 * plans and one plan's detail, SSML generation for a passage, and creating, updating, selecting
 * and deleting plans. Every call is a suspend function that returns the app's Result type, so
 * callers check that wrapper for the outcome. The reads take a bookId, usually together with a
 * contentResourceId. The plan mutations and the selection update take only the contentResourceId.
 */
package com.solviria.app.reader.data.multirole.datasource.remote

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleDeletePlanResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleSsmlResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.network.response.MultiRoleStatusDTO

interface MultiRoleRemoteDataSource {
    suspend fun getBookStatus(bookId: String): Result<MultiRoleStatusDTO>
    suspend fun getVoicePlans(
        contentResourceId: String,
        bookId: String
    ): Result<MultiRoleVoicePlans>

    /**
     * A plan is identified by its type and id together, not by planId alone.
     */
    suspend fun getPlanDetail(
        contentResourceId: String,
        bookId: String,
        planType: MultiRolePlanType,
        planId: String
    ): Result<MultiRoleVoicePlanDetail>

    /**
     * chapterId is nullable, so status can be requested by language and position alone.
     */
    suspend fun getChapterStatus(
        bookId: String,
        lang: String,
        position: String,
        chapterId: String?
    ): Result<MultiRoleStatusDTO>

    suspend fun generateSsml(
        contentResourceId: String,
        lang: String,
        position: String,
        text: String,
        planType: MultiRolePlanType,
        planId: String,
        enableEmotion: Boolean
    ): Result<MultiRoleSsmlResult>

    suspend fun createPlan(
        contentResourceId: String,
        planName: String,
        bindings: List<MultiRoleBinding>
    ): Result<MultiRolePlanMutationResult>

    /**
     * Both planName and bindings are nullable here, whereas createPlan requires both.
     */
    suspend fun updatePlan(
        contentResourceId: String,
        planId: String,
        planName: String?,
        bindings: List<MultiRoleBinding>?
    ): Result<MultiRolePlanMutationResult>

    /**
     * The selection is sent as a pair of plan type and id.
     */
    suspend fun updateSelection(
        contentResourceId: String,
        selectedType: MultiRolePlanType,
        selectedId: String
    ): Result<MultiRoleSelectionUpdateResult>

    suspend fun deletePlan(
        contentResourceId: String,
        planId: String
    ): Result<MultiRoleDeletePlanResult>
}
