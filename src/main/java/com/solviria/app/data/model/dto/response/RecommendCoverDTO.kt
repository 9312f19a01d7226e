/*
 * Models a cover recommendation response: a status string, a default cover whose url may be null,
 * and a list of candidate covers.
 */
package com.solviria.app.data.model.dto.response

data class RecommendCoverDTO(
    val status: String,
    val defaultCover: DefaultCoverDTO,
    val candidateList: List<CandidateDTO>
) {
    data class DefaultCoverDTO(
        val url: String?
    )

    /**
     * Each candidate has a non-null id, full-size cover URL and thumbnail URL.
     */
    data class CandidateDTO(
        val candidateId: String,
        val coverUrl: String,
        val thumbnailUrl: String
    )
}
