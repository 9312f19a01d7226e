package app.fenviria

import java.util.concurrent.ConcurrentHashMap

/**
 * 章节读取状态追踪器
 * 负责查询已读取的章节信息
 */
class ReadChapterTracker {
    // 按书籍ID存储已读取章节
    private val chaptersByBook: MutableMap<String, Set<Int>> = ConcurrentHashMap()

    /**
     * 检查特定章节是否已被用户读过
     * @param bookId 图书ID
     * @param chapterIndex 章节索引
     * @return 如果该章节已被读过返回true，否则返回false
     */
    fun hasChapter(bookId: String, chapterIndex: Int): Boolean {
        // An unknown book and a missing chapter both give false.
        return chaptersByBook[bookId]?.contains(chapterIndex) ?: false
    }
}
