/*
 * Models one book category, built either from a server response DTO or as a synthetic "all" entry
 * that carries the reserved id.
 */
package com.solviria.app.data.model.domain.book

import com.solviria.app.data.model.dto.response.BookCategoryInfoDTO
import java.io.Serializable

/**
 * 书籍分类信息
 * 用于表示单个书籍分类项
 *
 * @param genreId 分类id (标识唯一，接口传递分类时使用);
 * @param genreName 分类名称;
 * @param cover 分类封面url;
 * @param order 分类排序值;
 */
data class BookCategoryInfo(
    val genreId: String? = null,
    val genreName: String = "",
    var cover: String? = null,
    var order: Int = 0,
): Serializable {
    companion object {
        // 预留固定ID用于标识"全部"分类
        const val ALL_ID = "0"

        // 构建"全部"分类项
        fun buildAllCategoryItem(allString: String): BookCategoryInfo {
            // The label comes from the caller, the id is ALL_ID, the cover is empty and the sort
            // value is fixed at 1.
            return BookCategoryInfo(
                genreId = ALL_ID,
                genreName = allString,
                cover = "",
                order = 1
            )
        }

        fun createDemoCategoryInfo(): BookCategoryInfo {
            return BookCategoryInfo()
        }

        fun fromDTO(dto: BookCategoryInfoDTO): BookCategoryInfo {
            // Null DTO id, name and cover become empty strings, so this path never produces a null
            // genreId; the sort value is copied unchanged.
            return BookCategoryInfo(
                genreId = dto.id ?: "",
                genreName = dto.name ?: "",
                cover = dto.cover ?: "",
                order = dto.sort,
            )
        }
    }
}
