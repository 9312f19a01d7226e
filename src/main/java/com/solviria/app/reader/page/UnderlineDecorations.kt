/*
 * Concatenates each highlight's decorations in list order; only highlights whose id equals
 * selectedId are built as selected, and an empty list yields no decorations.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.base.app.BaseApp
import app.reader.highlight.Highlight
import org.readium.r2.navigator.Decoration

/**
 * 将划线列表转换为阅读器装饰，选中的划线单独标记
 */
private suspend fun underlineDecorations(highlights: List<Highlight>, selectedId: String?): List<Decoration> {
    val decorations = mutableListOf<Decoration>()
    highlights.forEach { highlight ->
        decorations += highlight.getDecorations(BaseApp.instance, highlight.id == selectedId)
    }
    return decorations
}
