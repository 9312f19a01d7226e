package table.layout

import org.jsoup.nodes.Element

/**
 * TableDetector — 识别布局表（排版用 table），区分于数据表。
 *
 * Algorithm 规则：同时满足以下条件即为布局表：
 *   - table 元素恰好包含 1 个 td/th 单元格（不含嵌套 table 中的单元格）
 *   - 该单元格内含 ≥2 个 a[href]
 */
object TableDetector {
    /**
     * 判断一个 table 元素是否为布局表。
     */
    fun isLinkTable(table: Element): Boolean {
        // Anything not named table, compared ignoring case, is never a link table.
        if (!table.tagName().equals("table", ignoreCase = true)) {
            return false
        }

        // This also matches cells inside nested tables, so they are filtered by their nearest
        // table ancestor next.
        val allTds = table.select("td, th")
        // 只保留最近的 table 祖先为该 table 的单元格，排除嵌套 table 里的 td
        val directCells = allTds.filter { td ->
            td.parents().firstOrNull { it.tagName().equals("table", ignoreCase = true) } == table
        }

        // 总单元格数不为 1
        if (directCells.size != 1) return false

        // 只要这个单元格内有 ≥2 个真实链接（a[href]）即认为是布局表
        val links = directCells.first().select("a[href]")
        // One cell holding a single link is not enough; it needs two or more.
        return links.size >= 2
    }
}
