/*
 * Wraps one book category as a list item with a view type, an optional click callback and a
 * selected flag. Equality and hashing use only the data, view type and callback, so two items that
 * differ only in selection are equal. The companion builds the cover image data on first use and
 * makes demo lists.
 */
package app.ui.state

import app.image.source.ImageResource
import app.ui.binding.ImageResData
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.ui.list.ListItem

/**
 * viewType is 601 unless the caller passes another, and itemViewType returns it as given.
 */
class HomeCategoryUiState(
    private val data: BookCategoryInfo,
    private val viewType: Int = 601,
    private var onItemClickAction: ((BookCategoryInfo) -> Unit)? = null
) : ListItem {
    
    override val itemViewType: Int get() = viewType
    
    // 懒加载封面图片数据
    private val coverImageData by lazy { createCoverImageData(this) }
    private var selected = false
    
    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomeCategoryUiState) return false
        if (data != other.data) return false
        if (itemViewType != other.itemViewType) return false
        if (onItemClickAction != other.onItemClickAction) return false
        return true
    }

    override fun hashCode(): Int {
        var result = data.hashCode()
        result = 31 * result + itemViewType.hashCode()
        result = 31 * result + (onItemClickAction?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "HomeCategoryUiState(data=$data, itemViewType=$itemViewType, onItemClickAction=$onItemClickAction)"
    }
    
    companion object {
        
        /**
         * A null cover becomes an empty path, and a failed load shows a fixed color.
         */
        private fun createCoverImageData(coverImageData: HomeCategoryUiState) = ImageResData(
            imageRes = ImageResource.DrawablePath(coverImageData.data.cover?:""),
            error = ImageResource.ColorResource(com.solviria.app.core.R.color.core_color_F5F5FA)
        )
        
        /**
         * 创建演示分类列表
         * @param count 生成数量
         * @return 演示分类列表
         */
        fun createDemoList(count: Int): List<HomeCategoryUiState> {
            // Makes count items, each with a new demo category and marked selected; a count below
            // 1 gives an empty list.
            return (1..count).map {
                HomeCategoryUiState(
                    data = BookCategoryInfo.createDemoCategoryInfo()
                ).also { item ->
                    item.setSelected(true)
                }
            }
        }
    }
}
