/*
 * Holds one recommended book's details with every field except bookId optional; it implements
 * java.io.Serializable so instances can be passed or stored as Serializable objects. Instances are
 * built by the companion's two factories.
 */
package com.solviria.app.data.model.domain.book

import com.solviria.app.data.model.dto.response.RecommendBookInfoDTO
import java.io.Serializable

data class RecommendBookInfo(
    val bookId: String,
    val title: String? = null,
    val author: String? = null,
    val description: String? = null,
    val cover: String? = null,
    val downloadUrl: String? = null,
    val genre: String? = null,
    val order: Int = 0
): Serializable {
    companion object {

        /**
         * Builds a placeholder with an empty bookId, all optional fields null and order zero.
         */
        fun createDemoBookInfo(): RecommendBookInfo {
            return RecommendBookInfo(
                bookId = "",
                title = null,
                author = null,
                description = null,
                cover = null,
                downloadUrl = null,
                genre = null,
                order = 0
            )
        }


        /**
         * Maps a RecommendBookInfoDTO by replacing each null string field with an empty string, so
         * results from this path never hold nulls, unlike the placeholder. Order is copied as is.
         */
        fun fromDTO(dto: RecommendBookInfoDTO): RecommendBookInfo {
            return RecommendBookInfo(
                bookId = dto.bookId ?: "",
                title = dto.title ?: "",
                author = dto.author ?: "",
                cover = dto.cover ?: "",
                description = dto.description ?: "",
                downloadUrl = dto.downloadUrl ?: "",
                genre = dto.genre ?: "",
                order = dto.order,
            )
        }
    }
}
