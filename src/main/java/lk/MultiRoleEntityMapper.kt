/*
 * Converts multi-role reading data between three shapes: network DTOs, domain models and database
 * entities. Server responses go through the DTO mappers into models. Models are turned into
 * entities for storage, and entities are read back into models; plan summaries and details keep
 * their list fields as JSON strings written and read with the shared Moshi instance. Private
 * helpers smooth out ids and timestamps that may arrive as numbers or strings, and every selection
 * passes through parsePlanSelection. toBookState merges a fresh status response with the previous
 * state, so fields the response leaves out keep their earlier values.
 */
package lk

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookSelectionEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookStateEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleDeletePlanResult
import com.solviria.app.reader.data.multirole.model.MultiRoleGroupType
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRolePreviewScript
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleGroup
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItem
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItemType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleSsmlResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType
import com.solviria.app.reader.data.multirole.network.request.MultiRoleBindingDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleDeletePlanDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRolePlanMutationDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRolePreviewScriptDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleRoleGroupDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleRoleItemDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSelectedDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSelectionUpdateDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSsmlDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleStatusDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlanDetailDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlanSummaryDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlansDTO
import java.lang.reflect.ParameterizedType

// region mappers
fun MultiRoleStatusDTO.toBookState(
    bookId: String,
    lang: String? = null,
    position: String? = null,
    chapterId: String? = null,
    previous: MultiRoleBookState? = null,
): MultiRoleBookState {
    // Turns the raw status value into the enum through fromValue; the in-progress check and the
    // SUCCESS branch below both depend on this result.
    val parseStatus = MultiRoleParseStatus.fromValue(sharedParseStatus)
    // Clamps the reported percent to 0..100, so 130 becomes 100 and -5 becomes 0. The value is
    // null when progress or its percent is missing.
    val parsedProgress = progress?.percent?.coerceIn(0, 100)
    // True when parsing is still running but the response carries no percent. In that case the
    // earlier progress is kept rather than cleared.
    val preserveOnIncomplete = parseStatus.isInProgress() && parsedProgress == null
    // Explicit arguments take precedence over the previous state, and the response's
    // contentResourceId takes precedence over the stored one. updatedAt is always stamped with the
    // current time.
    return MultiRoleBookState(
        bookId = bookId,
        contentResourceId = contentResourceId.toStringOrNull() ?: previous?.contentResourceId,
        lang = lang ?: previous?.lang,
        sharedParseStatus = parseStatus,
        progressPercent =
            when {
                // A finished parse with no percent reports 100, so a completed book never shows
                // partial progress.
                parseStatus == MultiRoleParseStatus.SUCCESS -> parsedProgress ?: 100
                // While parsing runs without a percent, the previous value carries over; a stored
                // 40 stays 40 instead of becoming null.
                preserveOnIncomplete -> previous?.progressPercent
                else -> parsedProgress
            },
        estimatedRemainingSeconds =
            when {
                // Uses the response's estimate when present. Otherwise it falls back to the
                // previous estimate only when the percent is missing too, so percent 50 with no
                // estimate gives null.
                parseStatus.isInProgress() -> progress?.estimatedRemainingSeconds ?: previous?.estimatedRemainingSeconds.takeIf { preserveOnIncomplete }
                preserveOnIncomplete -> previous?.estimatedRemainingSeconds
                else -> null
            },
        position = position ?: previous?.position,
        chapterId = chapterId ?: previous?.chapterId,
        updatedAt = System.currentTimeMillis(),
    )
}

/**
 * A selection whose type maps to NONE becomes null, so callers see no selection rather than an
 * empty one.
 */
fun MultiRoleDeletePlanDTO.toDeletePlanResult(): MultiRoleDeletePlanResult =
    MultiRoleDeletePlanResult(
        deleted = deleted,
        fallbackToSmart = fallbackToSmart,
        selected = selected?.toSelectedFromDto()?.takeIf { it.selectedType != MultiRolePlanType.NONE },
    )

fun MultiRolePlanMutationDTO.toPlanMutationResult(): MultiRolePlanMutationResult =
    MultiRolePlanMutationResult(
        planId = planId,
        planName = planName,
    )

/**
 * The voice type string becomes an enum through fromValue; the id, engine and text are copied
 * unchanged.
 */
fun MultiRolePreviewScriptDTO.toPreviewScript(): MultiRolePreviewScript =
    MultiRolePreviewScript(
        voiceType = MultiRoleVoiceType.fromValue(voiceType),
        voiceId = voiceId,
        voiceEngine = voiceEngine,
        text = text,
    )

/**
 * A missing item list maps to an empty list, so consumers can iterate without null checks.
 */
fun MultiRoleRoleGroupDTO.toRoleGroup(): MultiRoleRoleGroup =
    MultiRoleRoleGroup(
        groupType = MultiRoleGroupType.fromValue(groupType),
        items = items?.map { it.toRoleItem() } ?: emptyList(),
    )

/**
 * A missing voiceId becomes an empty string, because the model's field is non-null; all other
 * fields are copied as they arrive.
 */
fun MultiRoleRoleItemDTO.toRoleItem(): MultiRoleRoleItem =
    MultiRoleRoleItem(
        itemType = MultiRoleRoleItemType.fromValue(itemType),
        characterId = characterId,
        name = name,
        desc = desc,
        gender = gender,
        ageGroup = ageGroup,
        mentionCount = mentionCount,
        classicLines = classicLines,
        voiceType = MultiRoleVoiceType.fromValue(voiceType),
        voiceId = voiceId ?: "",
        voiceEngine = voiceEngine,
        voiceName = voiceName,
        voiceAvatar = voiceAvatar,
    )

/**
 * Reverses toBookStateEntity; only the parse status needs conversion, from its stored raw value
 * back to the enum.
 */
fun MultiRoleBookStateEntity.toBookStateFromEntity(): MultiRoleBookState =
    MultiRoleBookState(
        bookId = bookId,
        contentResourceId = contentResourceId,
        lang = lang,
        sharedParseStatus = MultiRoleParseStatus.fromValue(sharedParseStatus),
        progressPercent = progressPercent,
        estimatedRemainingSeconds = estimatedRemainingSeconds,
        position = position,
        chapterId = chapterId,
        updatedAt = updatedAt,
    )

/**
 * Rebuilds a summary from its stored row. The preview scripts are decoded from previewScriptsJson,
 * and any exception or null result yields an empty list.
 */
fun MultiRolePlanSummaryEntity.toVoicePlanSummaryFromEntity(): MultiRoleVoicePlanSummary =
    MultiRoleVoicePlanSummary(
        planType = MultiRolePlanType.fromValue(planType),
        planId = planId,
        name = name,
        previewScripts =
            try {
                val moshi = MoshiProvider.getMoshi()
                // The anonymous TypeToken subclass carries the generic list type.
                val listType =
                    (object : MoshiProvider.TypeToken<List<MultiRolePreviewScript>>() {}).javaClass.genericSuperclass as ParameterizedType
                // The token's generic superclass has List<MultiRolePreviewScript> as its first
                // type argument, which gives Moshi the full list type. If that argument were
                // missing, the !! would throw inside the try and be caught below.
                moshi.adapter<List<MultiRolePreviewScript>>(listType.actualTypeArguments.firstOrNull()!!).fromJson(previewScriptsJson)
            } catch (e: Exception) {
                // The error is printed and null is returned, so the elvis operator supplies an
                // empty list and the summary is still built.
                e.printStackTrace()
                null
            } ?: emptyList(),
        sortOrder = sortOrder,
    )

/**
 * The DTO has no ordering field, so the caller supplies sortOrder; a missing previewScripts list
 * maps to an empty list.
 */
fun MultiRoleVoicePlanSummaryDTO.toVoicePlanSummaryFromDto(sortOrder: Int): MultiRoleVoicePlanSummary =
    MultiRoleVoicePlanSummary(
        planType = MultiRolePlanType.fromValue(planType),
        planId = planId,
        name = name,
        previewScripts = previewScripts?.map { it.toPreviewScript() } ?: emptyList(),
        sortOrder = sortOrder,
    )

/**
 * Same decode-or-empty pattern as the summary, here for roleGroupsJson as a list of role groups.
 */
fun MultiRolePlanDetailEntity.toVoicePlanDetailFromEntity(): MultiRoleVoicePlanDetail =
    MultiRoleVoicePlanDetail(
        contentResourceId = contentResourceId,
        planType = MultiRolePlanType.fromValue(planType),
        planId = planId,
        roleGroups =
            try {
                val moshi = MoshiProvider.getMoshi()
                val listType =
                    (object : MoshiProvider.TypeToken<List<MultiRoleRoleGroup>>() {}).javaClass.genericSuperclass as ParameterizedType
                moshi.adapter<List<MultiRoleRoleGroup>>(listType.actualTypeArguments.firstOrNull()!!).fromJson(roleGroupsJson)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: emptyList(),
    )

/**
 * contentResourceId is mandatory here: a missing value throws IllegalArgumentException through
 * requireNotNull, whereas toVoicePlans lets it stay null.
 */
fun MultiRoleVoicePlanDetailDTO.toVoicePlanDetailFromDto(): MultiRoleVoicePlanDetail =
    MultiRoleVoicePlanDetail(
        contentResourceId = requireNotNull(contentResourceId.toStringOrNull()) { "contentResourceId is null" },
        planType = MultiRolePlanType.fromValue(planType),
        planId = planId,
        roleGroups = roleGroups?.map { it.toRoleGroup() } ?: emptyList(),
    )

/**
 * Stored selections also pass through parsePlanSelection, so a row with a plan type but a blank id
 * reads back as NONE.
 */
fun MultiRoleBookSelectionEntity.toSelectedFromEntity(): MultiRoleSelected =
    parsePlanSelection(selectedType, selectedId).let { (selectedType, selectedId) ->
        MultiRoleSelected(
            selectedType = selectedType,
            selectedId = selectedId,
            updatedAt = updatedAt,
        )
    }

/**
 * The smart plan gets sortOrder 0 and custom plans get 1..n in response order; with three custom
 * plans they receive 1, 2 and 3. A null customPlans stays null rather than becoming empty.
 */
fun MultiRoleVoicePlansDTO.toVoicePlans(bookId: String): MultiRoleVoicePlans {
    val mappedSmartPlan = smartPlan?.toVoicePlanSummaryFromDto(sortOrder = 0)
    val mappedCustomPlans =
        customPlans?.mapIndexed { index, plan ->
            plan.toVoicePlanSummaryFromDto(sortOrder = index + 1)
        }
    // As in toDeletePlanResult, a NONE selection is dropped to null.
    val mappedSelected = selected?.toSelectedFromDto()?.takeIf { it.selectedType != MultiRolePlanType.NONE }
    return MultiRoleVoicePlans(
        bookId = bookId,
        contentResourceId = contentResourceId.toStringOrNull(),
        selected = mappedSelected,
        smartPlan = mappedSmartPlan,
        customPlans = mappedCustomPlans,
    )
}

/**
 * updatedAt may arrive as a number or a string; anything missing or unparseable becomes 0.
 */
fun MultiRoleSelectedDTO.toSelectedFromDto(): MultiRoleSelected =
    parsePlanSelection(selectedType, selectedId).let { (selectedType, selectedId) ->
        MultiRoleSelected(
            selectedType = selectedType,
            selectedId = selectedId,
            updatedAt = updatedAt.toLongOrDefault(),
        )
    }

/**
 * The response's contentResourceId is used when present, otherwise the caller's fallback, so the
 * result is never null.
 */
fun MultiRoleSelectionUpdateDTO.toSelectionUpdateResult(fallbackContentResourceId: String): MultiRoleSelectionUpdateResult =
    parsePlanSelection(selectedType, selectedId).let { (selectedType, selectedId) ->
        MultiRoleSelectionUpdateResult(
            contentResourceId = contentResourceId.toStringOrNull() ?: fallbackContentResourceId,
            selectedType = selectedType,
            selectedId = selectedId,
            updatedAt = updatedAt.toLongOrDefault(),
        )
    }

fun MultiRoleSsmlDTO.toSsmlResult(): MultiRoleSsmlResult =
    MultiRoleSsmlResult(
        ssml = ssml,
    )

/**
 * The voice type enum goes back to its wire value for the request.
 */
fun MultiRoleBinding.toBindingDto(): MultiRoleBindingDTO =
    MultiRoleBindingDTO(
        characterId = characterId,
        voiceType = voiceType.value,
        voiceId = voiceId,
    )

/**
 * The caller supplies bookId because the selection model does not hold it; the type is stored as
 * its raw value.
 */
fun MultiRoleSelected.toSelectionEntity(bookId: String): MultiRoleBookSelectionEntity =
    MultiRoleBookSelectionEntity(
        bookId = bookId,
        selectedType = selectedType.value,
        selectedId = selectedId,
        updatedAt = updatedAt,
    )

/**
 * Inverse of toBookStateFromEntity, storing the parse status as its raw value.
 */
fun MultiRoleBookState.toBookStateEntity(): MultiRoleBookStateEntity =
    MultiRoleBookStateEntity(
        bookId = bookId,
        contentResourceId = contentResourceId,
        lang = lang,
        sharedParseStatus = sharedParseStatus.value,
        progressPercent = progressPercent,
        estimatedRemainingSeconds = estimatedRemainingSeconds,
        position = position,
        chapterId = chapterId,
        updatedAt = updatedAt,
    )

/**
 * updatedAt defaults to the time of the call. If encoding fails, the roleGroupsJson column is
 * written as an empty string rather than the entity being lost.
 */
fun MultiRoleVoicePlanDetail.toPlanDetailEntity(
    bookId: String,
    updatedAt: Long = System.currentTimeMillis(),
): MultiRolePlanDetailEntity =
    MultiRolePlanDetailEntity(
        bookId = bookId,
        planId = planId,
        planType = planType.value,
        contentResourceId = contentResourceId,
        roleGroupsJson =
            try {
                val moshi = MoshiProvider.getMoshi()
                val listType =
                    (object : MoshiProvider.TypeToken<List<MultiRoleRoleGroup>>() {}).javaClass.genericSuperclass as ParameterizedType
                // indent("") keeps the stored JSON compact; toVoicePlanDetailFromEntity decodes it
                // with the same list type.
                moshi.adapter<List<MultiRoleRoleGroup>>(listType.actualTypeArguments.firstOrNull()!!).indent("").toJson(roleGroups)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            },
        updatedAt = updatedAt,
    )

/**
 * contentResourceId is passed in because the summary model does not carry it; previewScripts are
 * encoded the same way as role groups.
 */
fun MultiRoleVoicePlanSummary.toPlanSummaryEntity(
    bookId: String,
    contentResourceId: String,
    updatedAt: Long = System.currentTimeMillis(),
): MultiRolePlanSummaryEntity =
    MultiRolePlanSummaryEntity(
        bookId = bookId,
        contentResourceId = contentResourceId,
        planId = planId,
        planType = planType.value,
        name = name,
        previewScriptsJson =
            try {
                val moshi = MoshiProvider.getMoshi()
                val listType =
                    (object : MoshiProvider.TypeToken<List<MultiRolePreviewScript>>() {}).javaClass.genericSuperclass as ParameterizedType
                moshi.adapter<List<MultiRolePreviewScript>>(listType.actualTypeArguments.firstOrNull()!!).indent("").toJson(previewScripts)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            },
        sortOrder = sortOrder,
        updatedAt = updatedAt,
    )
// endregion

// region helpers
private fun MultiRoleParseStatus.isInProgress(): Boolean =
    this == MultiRoleParseStatus.QUEUED ||
        this == MultiRoleParseStatus.PROCESSING ||
        this == MultiRoleParseStatus.PARTIAL_SUCCESS ||
        this == MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED

/**
 * Numbers go through toLong, so a Double such as 42.0 yields "42" rather than "42.0", and 12.7
 * yields "12". Strings pass through unchanged, and any other type uses toString.
 */
private fun Any?.toStringOrNull(): String? =
    when (this) {
        null -> null
        is String -> this
        is Number -> this.toLong().toString()
        else -> this.toString()
    }

/**
 * A string is parsed directly, so "1234" gives 1234 and "abc" gives the default. Other non-numeric
 * values are parsed from their toString.
 */
private fun Any?.toLongOrDefault(default: Long = 0L): Long =
    when (this) {
        null -> default
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: default
        else -> this.toString().toLongOrNull() ?: default
    }

/**
 * Normalizes a raw type and id pair into a consistent selection; all three selection mappers route
 * through it.
 */
private fun parsePlanSelection(
    selectedType: String?,
    selectedId: String?,
): Pair<MultiRolePlanType, String> {
    val type = MultiRolePlanType.fromValue(selectedType)
    // Surrounding whitespace is trimmed and a null id becomes "", so the emptiness check below
    // also catches blank ids.
    val id = selectedId?.trim()?.toString().orEmpty()
    // A plan type without an id falls back to no selection.
    val missingId = type != MultiRolePlanType.NONE && id.isEmpty()
    // A type other than NONE with id "  " yields (NONE, ""); a NONE type keeps whatever trimmed id
    // it came with.
    return if (missingId) {
        MultiRolePlanType.NONE to ""
    } else {
        type to id
    }
}
// endregion
