/*
 * Implements the remote side of the multi-role voice features by sending each call to a lazily
 * created MultiRoleApi service and wrapping the reply in a Result. Every public method builds a
 * request object, or passes plain ids, and runs it through executeRequest. Most then map the
 * result into a domain model with an extension mapper, while the two status calls return the DTO
 * as it is. executeRequest runs the call on the IO dispatcher, treats response code 0 as success,
 * parses the payload with ResponseParser, and turns non-zero codes into Failed and thrown
 * exceptions into Error. Enum plan types always travel as their name strings.
 */
package com.solviria.app.reader.data.multirole.datasource.remote

import multirole.api.MultiRoleApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleDeletePlanResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleSsmlResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.network.request.MultiRoleCreatePlanRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleDeletePlanRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleEnableRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleSelectionUpdateRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleSsmlRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleUpdatePlanRequest
import com.solviria.app.reader.data.multirole.network.response.MultiRoleDeletePlanDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRolePlanMutationDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSelectionUpdateDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSsmlDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleStatusDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlanDetailDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlansDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import lk.toBindingDto
import lk.toDeletePlanResult
import lk.toPlanMutationResult
import lk.toSelectionUpdateResult
import lk.toSsmlResult
import lk.toVoicePlanDetailFromDto
import lk.toVoicePlans
import app.network2.ServiceProvider
import app.upload2.ResponseParser

class MultiRoleRemoteDataSourceImpl(
    retrofitClient: ServiceProvider,
) : MultiRoleRemoteDataSource {
    /**
     * The service is created on first use, so constructing this class does not touch the
     * ServiceProvider, and later calls reuse the same instance.
     */
    private val api: MultiRoleApi by lazy { retrofitClient.createService(MultiRoleApi::class.java) }

    override suspend fun generateSsml(
        contentResourceId: String,
        lang: String,
        position: String,
        text: String,
        planType: MultiRolePlanType,
        planId: String,
        enableEmotion: Boolean,
    ): Result<MultiRoleSsmlResult> {
        val result =
            executeRequest<MultiRoleSsmlDTO> {
                // planType is sent as its enum name, so renaming a MultiRolePlanType constant
                // changes the string the server receives.
                api.getSsml(
                    MultiRoleSsmlRequest(
                        contentResourceId,
                        lang,
                        position,
                        text,
                        planType.name,
                        planId,
                        enableEmotion,
                    ),
                )
            }
        return result.map { it.toSsmlResult() }
    }

    override suspend fun getVoicePlans(
        contentResourceId: String,
        bookId: String,
    ): Result<MultiRoleVoicePlans> {
        val result =
            executeRequest<MultiRoleVoicePlansDTO> {
                api.getVoicePlans(contentResourceId)
            }
        // bookId is not part of the request; it is passed only to toVoicePlans when building the
        // result.
        return result.map { it.toVoicePlans(bookId) }
    }

    override suspend fun getChapterStatus(
        bookId: String,
        lang: String,
        position: String,
        chapterId: String?,
    ): Result<MultiRoleStatusDTO> =
        executeRequest {
            // Chapter status is fetched through the enable endpoint, so this call and enabling
            // share one request; a null chapterId is passed through unchanged.
            api.enableMultiRole(MultiRoleEnableRequest(bookId, lang, position, chapterId))
        }

    override suspend fun updatePlan(
        contentResourceId: String,
        planId: String,
        planName: String?,
        bindings: List<MultiRoleBinding>?,
    ): Result<MultiRolePlanMutationResult> {
        val result =
            executeRequest<MultiRolePlanMutationDTO> {
                api.updateVoicePlan(
                    MultiRoleUpdatePlanRequest(
                        contentResourceId,
                        planId,
                        planName,
                        bindings?.map { it.toBindingDto() },
                    ),
                )
            }
        return result.map { it.toPlanMutationResult() }
    }

    override suspend fun createPlan(
        contentResourceId: String,
        planName: String,
        bindings: List<MultiRoleBinding>,
    ): Result<MultiRolePlanMutationResult> {
        val result =
            executeRequest<MultiRolePlanMutationDTO> {
                api.createVoicePlan(
                    MultiRoleCreatePlanRequest(
                        contentResourceId,
                        planName,
                        bindings.map { it.toBindingDto() },
                    ),
                )
            }
        return result.map { it.toPlanMutationResult() }
    }

    override suspend fun deletePlan(
        contentResourceId: String,
        planId: String,
    ): Result<MultiRoleDeletePlanResult> {
        val result =
            executeRequest<MultiRoleDeletePlanDTO> {
                api.deleteVoicePlan(
                    MultiRoleDeletePlanRequest(contentResourceId, planId),
                )
            }
        return result.map { it.toDeletePlanResult() }
    }

    override suspend fun updateSelection(
        contentResourceId: String,
        selectedType: MultiRolePlanType,
        selectedId: String,
    ): Result<MultiRoleSelectionUpdateResult> {
        val result =
            executeRequest<MultiRoleSelectionUpdateDTO> {
                api.updateVoiceSelection(
                    MultiRoleSelectionUpdateRequest(
                        contentResourceId,
                        selectedType.name,
                        selectedId,
                    ),
                )
            }
        // The contentResourceId given to the mapper comes from the caller's argument, not from the
        // response.
        return result.map { it.toSelectionUpdateResult(contentResourceId) }
    }

    override suspend fun getBookStatus(bookId: String): Result<MultiRoleStatusDTO> =
        executeRequest {
            api.getStatus(bookId)
        }

    override suspend fun getPlanDetail(
        contentResourceId: String,
        bookId: String,
        planType: MultiRolePlanType,
        planId: String,
    ): Result<MultiRoleVoicePlanDetail> {
        val result =
            executeRequest<MultiRoleVoicePlanDetailDTO> {
                api.getVoicePlanDetail(
                    contentResourceId,
                    planType.name,
                    planId.takeIf { !it.isNullOrBlank() },
                )
            }
        return result.map { it.toVoicePlanDetailFromDto() }
    }

    /**
     * Inline with a reified T so the payload type can be checked at runtime in the empty-data
     * branch; request is crossinline because it is invoked inside the withContext lambda.
     */
    private suspend inline fun <reified T> executeRequest(
        crossinline request: suspend () -> ApiResponse<T>,
    ): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                val response = request()
                // Only code 0 counts as success; for example a reply with code 401 becomes
                // Failed(401, message) without its payload being parsed.
                if (response.code == 0) {
                    val data = ResponseParser.parse(response)
                    if (data == null) {
                        // Collection types get an empty list instead of an empty result
                        if (Collection::class.java.isAssignableFrom(T::class.java)) {
                            // When the payload is null and T is a collection type such as List,
                            // the caller gets Success with an empty list. For DTO types like
                            // MultiRoleSsmlDTO it gets EmptyData instead, so the caller's mapper
                            // is not handed a value.
                            Result.Success(emptyList<Any>() as T)
                        } else {
                            Result.EmptyData()
                        }
                    } else {
                        Result.Success(data)
                    }
                } else {
                    Result.Failed(response.code, response.message)
                }
            } catch (e: Throwable) {
                // Any Throwable from the request or from parsing is logged under the "OKHTTP" tag
                // and returned as Error, so failures reach callers as a Result rather than as a
                // thrown exception.
                ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                Result.Error(e)
            }
        }
}
