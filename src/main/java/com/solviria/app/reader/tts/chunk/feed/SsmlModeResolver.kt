/*
 * Decides whether an SSML context can be built for a book. It checks, in order, the book id, the
 * repository, the synced book state, its shared parse status and the selected voice plan. The
 * first failed check ends resolution with its reason. On success the context carries the book id,
 * the language and the selected plan's type and id.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository

internal class SsmlModeResolver(
    private val multiRoleRepository: MultiRoleRepository?
) {
    suspend fun resolve(bookId: String?, lang: String): SsmlContextResolveResult {
        // Blank ids count as missing, so "  " fails with MISSING_BOOK_ID before the repository is
        // checked.
        val normalizedBookId = bookId?.takeIf { it.isNotBlank() }
        val safeBookId = normalizedBookId ?: return SsmlContextResolveResult.Failure(
            SsmlContextResolveResult.Reason.MISSING_BOOK_ID
        )
        val repository = multiRoleRepository ?: return SsmlContextResolveResult.Failure(
            SsmlContextResolveResult.Reason.MISSING_REPOSITORY
        )
        // Any non-Success result becomes CACHED_STATUS_UNAVAILABLE, and its cause is not kept.
        val bookStateResult = repository.syncBookState(safeBookId)

        if (bookStateResult !is Result.Success) {
            return SsmlContextResolveResult.Failure(
                SsmlContextResolveResult.Reason.CACHED_STATUS_UNAVAILABLE
            )
        }
        val parseStatus = bookStateResult.data.sharedParseStatus
        // Only PARTIAL_SUCCESS, PARTIAL_RETRY_REQUIRED and SUCCESS pass; any other status is
        // returned inside the failure.
        if (
            parseStatus != MultiRoleParseStatus.PARTIAL_SUCCESS &&
            parseStatus != MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED &&
            parseStatus != MultiRoleParseStatus.SUCCESS
        ) {
            return SsmlContextResolveResult.Failure(
                SsmlContextResolveResult.Reason.PARSE_STATUS_NOT_READY,
                parseStatus
            )
        }

        // Voice plans are fetched only after the parse status passes.
        return when (val plansResult = repository.fetchVoicePlans(safeBookId)) {
            is Result.Success -> {
                val selected = plansResult.data.selected
                    ?: return SsmlContextResolveResult.Failure(
                        SsmlContextResolveResult.Reason.NO_SELECTED_PLAN
                    )
                // lang is passed through unchanged and is not validated here.
                SsmlContextResolveResult.Success(
                    SsmlContext(
                        bookId = safeBookId,
                        language = lang,
                        selectedType = selected.selectedType,
                        selectedId = selected.selectedId
                    )
                )
            }

            else -> {
                SsmlContextResolveResult.Failure(
                    SsmlContextResolveResult.Reason.CACHED_VOICE_PLANS_UNAVAILABLE
                )
            }
        }
    }
}
