/*
 * UI state for one category chip: it holds the category, its selected flag and an optional click
 * action that receives the category. isSelected is declared in the body, so data-class equals,
 * hashCode and copy ignore it.
 */
package com.solviria.app.page.category

import com.solviria.app.data.model.domain.book.BookCategoryInfo
import app.image.source.ImageResource
import com.solviria.app.reader.utils.defaultCoverFor
import app.ui.binding.ImageResData
import app.log.ReaderLogger
import com.solviria.app.ui.list.ListItem

/**
 * 列表项UI状态
 */
data class BookCategoryInfoUiState(
    val data: BookCategoryInfo,
    override val itemViewType: Int = 601,
    private var onItemClickAction: ((BookCategoryInfo) -> Unit)? = null
) : ListItem {

    var isSelected: Boolean = false
        set(value) {
            field = value
        }

    /**
     * 封面使用分类的 cover，两个背景都使用按类型名得到的默认资源。
     */
    private val displayInfo: ImageResData by lazy {
        // A null genre name or a null cover falls back to an empty string before the image data is
        // built.
        val defaultPath = (data.genreName ?: "").defaultCoverFor()
        ImageResData(
            imageRes = ImageResource.DrawablePath(data.cover ?: ""),
            placeholder = ImageResource.ColorSource(defaultPath),
            error = ImageResource.ColorSource(defaultPath)
        )
    }

    /**
     * Logs the click and then calls the click action, and does nothing further when no action was
     * given.
     */
    fun onItemClick() {
        ReaderLogger.error("BookCategoryInfoUiState", "onItemClick:!")
        onItemClickAction?.invoke(data)
    }
}
