/*
 * Represents a cover recommendation result: a status, a default cover whose url may be null, and a
 * list of candidate covers, each with an id plus full and thumbnail URLs.
 */
package com.solviria.app.data.model.domain.book

import com.solviria.app.data.model.dto.response.RecommendCoverDTO

data class RecommendCover(
    val status: String,
    val defaultCover: DefaultCover,
    val candidateList: List<Candidate>
) {
    data class DefaultCover(
        val url: String?
    )

    data class Candidate(
        val candidateId: String,
        val coverUrl: String,
        val thumbnailUrl: String
    )

    companion object {
        /**
         * Copies a RecommendCoverDTO field by field, mapping each candidate DTO to a Candidate in
         * the same order; an empty candidate list stays empty.
         */
        fun fromDTO(dto: RecommendCoverDTO): RecommendCover {
            return RecommendCover(
                status = dto.status,
                defaultCover = DefaultCover(url = dto.defaultCover.url),
                candidateList = dto.candidateList.map {
                    Candidate(
                        candidateId = it.candidateId,
                        coverUrl = it.coverUrl,
                        thumbnailUrl = it.thumbnailUrl
                    )
                }
            )
        }
    }
}
