/*
 * Stores table layout results keyed by chapter index and then table index, copied into mutable
 * maps so that single inserts and merges update the store in place.
 */
package table.layout

/**
 * 章节级表格布局 Map，结构为 Map<chapterIndex, Map<tableIdx, TableLayoutResult>>
 */
class ChapterTableLayouts(
    layoutsByChapter: Map<Int, Map<Int, TableLayoutResult>> = emptyMap(),
) {
    /**
     * Each inner map is copied too, so later puts never change the caller's maps.
     */
    private val layoutsByChapter: MutableMap<Int, MutableMap<Int, TableLayoutResult>> =
        layoutsByChapter.mapValues { it.value.toMutableMap() }.toMutableMap()

    /**
     * 查询指定章节、指定表格索引的布局数据
     */
    fun getLayout(chapterIndex: Int, tableIdx: Int): TableLayoutResult? =
        layoutsByChapter[chapterIndex]?.get(tableIdx)

    /**
     * 将指定章节的 table 布局注册到已有结构中
     */
    fun putLayout(chapterIndex: Int, tableIdx: Int, layout: TableLayoutResult) {
        layoutsByChapter.getOrPut(chapterIndex) { mutableMapOf() }[tableIdx] = layout
    }

    /**
     * 合并另一个 ChapterTableLayouts 的布局，同一章节同一索引以 other 为准
     */
    fun merge(other: ChapterTableLayouts) {
        for ((chapter, tables) in other.layoutsByChapter) {
            // A chapter in both keeps its own other tables; only matching table indices are
            // overwritten.
            layoutsByChapter.getOrPut(chapter) { mutableMapOf() }.putAll(tables)
        }
    }
}
