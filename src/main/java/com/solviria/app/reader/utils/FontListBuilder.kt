/*
 * Flattens organized font data into the ordered list of rows the font selection adapter shows.
 * buildFontItems fills one mutable list in a fixed order: two action rows (font color, then import
 * font), then imported fonts, then system fonts, then downloaded fonts by group. Each helper only
 * appends to the list, so the call order alone decides the row order.
 */
package com.solviria.app.reader.utils

import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.usecase.FontSelectionUseCase
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter

/**
 * 字体列表构建工具类
 * 负责将组织好的字体数据转换为RecyclerView显示的列表项
 */
object FontListBuilder {

    /**
     * 根据组织好的字体数据构建字体列表项
     */
    fun buildFontItems(organizedFonts: FontSelectionUseCase.OrganizedFonts): List<FontSelectionAdapter.FontSelectionItem> {
        val items = mutableListOf<FontSelectionAdapter.FontSelectionItem>()

        // 1. 添加功能按钮
        addFunctionButtons(items)

        // 2. 添加导入字体（如果有）
        addImportedFonts(items, organizedFonts.importedFonts)

        // 3. 添加系统字体
        addSystemFonts(items, organizedFonts.systemFonts)

        // 4. 添加下载字体（按语言分组）
        addDownloadedFonts(items, organizedFonts.downloadedFontGroups)

        return items
    }

    /**
     * 添加功能按钮
     */
    private fun addFunctionButtons(items: MutableList<FontSelectionAdapter.FontSelectionItem>) {
        items.add(FontSelectionAdapter.FontSelectionItem.ActionItem(FontSelectionAdapter.FontActionType.FONT_COLOR))
        items.add(FontSelectionAdapter.FontSelectionItem.ActionItem(FontSelectionAdapter.FontActionType.IMPORT_FONT))
    }

    /**
     * 添加导入字体
     */
    private fun addImportedFonts(items: MutableList<FontSelectionAdapter.FontSelectionItem>, importedFonts: List<ReaderFont>) {
        importedFonts.forEach { font ->
            items.add(FontSelectionAdapter.FontSelectionItem.FontItem(font))
        }
    }

    /**
     * 添加系统字体
     */
    private fun addSystemFonts(items: MutableList<FontSelectionAdapter.FontSelectionItem>, systemFonts: List<ReaderFont>) {
        systemFonts.forEach { font ->
            items.add(FontSelectionAdapter.FontSelectionItem.FontItem(font))
        }
    }

    /**
     * 添加下载字体（按语言分组）
     */
    private fun addDownloadedFonts(items: MutableList<FontSelectionAdapter.FontSelectionItem>, downloadedFontGroups: Map<String, List<ReaderFont>>) {
        // Non-empty groups are counted up front so that headers appear only when at least two
        // groups have fonts. With a single non-empty group, its fonts follow the system fonts with
        // no header.
        val nonEmptyGroups = downloadedFontGroups.count { it.value.isNotEmpty() }

        // Groups are visited in the map's own iteration order, and empty groups add nothing. A
        // group with an empty name gets no header even when several groups exist, so its fonts run
        // on directly from the previous group.
        downloadedFontGroups.forEach { (groupName, fonts) ->
            if (fonts.isNotEmpty()) {
                // 如果有多个语言组，添加分组标题
                if (nonEmptyGroups > 1 && groupName.isNotEmpty()) {
                    items.add(FontSelectionAdapter.FontSelectionItem.GroupHeader(groupName))
                }
                // 添加该语言的字体
                fonts.forEach { font ->
                    items.add(FontSelectionAdapter.FontSelectionItem.FontItem(font))
                }
            }
        }
    }
}
