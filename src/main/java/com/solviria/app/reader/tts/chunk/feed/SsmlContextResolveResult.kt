/*
 * Models the outcome of resolving an SSML context. The result is either the context itself or a
 * failure reason with an optional parse status, and a failure can be formatted into a single log
 * message.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus

sealed interface SsmlContextResolveResult {
    data class Success(val context: SsmlContext) : SsmlContextResolveResult
    data class Failure(
        val reason: Reason,
        val parseStatus: MultiRoleParseStatus? = null
    ) : SsmlContextResolveResult {

        /**
         * The when over Reason is exhaustive, so a new Reason needs a text here; for example,
         * PARSE_STATUS_NOT_READY with a null status yields "parse_status_not_ready status=null".
         */
        fun describeUnavailable(
            feedMode: ChunkFeedMode,
            hasBookId: Boolean,
            language: String
        ): String {
            val reasonText = when (reason) {
                Reason.MISSING_BOOK_ID -> "missing_book_id"
                Reason.MISSING_REPOSITORY -> "missing_repository"
                Reason.CACHED_STATUS_UNAVAILABLE -> "cached_status_unavailable"
                Reason.PARSE_STATUS_NOT_READY -> "parse_status_not_ready status=$parseStatus"
                Reason.CACHED_VOICE_PLANS_UNAVAILABLE -> "cached_voice_plans_unavailable"
                Reason.NO_SELECTED_PLAN -> "no_selected_plan"
            }
            return "SSML context unavailable reason=$reasonText (feedMode=$feedMode, hasBookId=$hasBookId, language=$language)"
        }
    }

    /**
     * Each value matches exactly one early exit in SsmlModeResolver.resolve.
     */
    enum class Reason {
        MISSING_BOOK_ID,
        MISSING_REPOSITORY,
        CACHED_STATUS_UNAVAILABLE,
        PARSE_STATUS_NOT_READY,
        CACHED_VOICE_PLANS_UNAVAILABLE,
        NO_SELECTED_PLAN
    }
}
