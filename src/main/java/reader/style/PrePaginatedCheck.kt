package reader.style

/**
 * 固定版式（pre-paginated）检测。
 */
object PrePaginatedCheck {

    /**
     * 判断当前渲染布局是否为固定版式。
     *
     * @param renditionLayout EPUB 的 rendition:layout 属性值（如 "pre-paginated"），null 表示未知
     */
    fun isPrePaginated(renditionLayout: String?): Boolean {
        // 匹配不区分大小写且为子串匹配；null 或空串时返回 false。
        return renditionLayout?.contains("pre-paginated", ignoreCase = true) == true
    }
}
