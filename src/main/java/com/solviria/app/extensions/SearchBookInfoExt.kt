/*
 * Formats SearchBookInfo fields for display. File types become uppercase extension labels in list
 * order, using Locale.ROOT so the device language cannot change them, and price text is delegated
 * to PriceUtils with the item's price unit.
 */
package com.solviria.app.extensions

import com.solviria.app.core.utils.PriceUtils
import com.solviria.app.data.model.domain.search.SearchBookInfo
import app.image.source.TextSpec
import java.util.Locale

/**
 * SearchBookInfo 扩展函数：提供 UI 层所需的格式化数据
 */

/**
 * 将文件类型列表转换为大写扩展名文本列表
 *
 * @return List<TextSpec> 例如 ["EPUB", "PDF", "MOBI"]
 */
fun SearchBookInfo.toFileTypeItems(): List<TextSpec> {
    return this.bookFileTypeList.map { bookFileType ->
        TextSpec.FromString(bookFileType.extension.uppercase(Locale.ROOT))
    }
}

fun SearchBookInfo.getPriceText(): String {
    return PriceUtils.formatPrice(price, priceUnit)
}
