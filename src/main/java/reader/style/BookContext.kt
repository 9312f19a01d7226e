package reader.style

/**
 * 单本书级别的上下文。
 *
 * @property bookId 书 ID
 * @property opfMetadata OPF <metadata> 采集的键值对（原始字符串值）
 * @property renditionLayout 版式布局标识（如 "pre-paginated"），默认 "reflowable"
 * @property dcLanguage 书级语言（<dc:language> 原值）；用于 [primaryLanguage]
 */
data class BookContext(
    val bookId: String,
    val opfMetadata: Map<String, String> = emptyMap(),
    val renditionLayout: String = "reflowable",
    val dcLanguage: String? = null,
    val theme: com.solviria.reader.nativ.css.override.Theme = com.solviria.reader.nativ.css.override.Theme.LIGHT,
    val mode: com.solviria.reader.nativ.css.override.NativeCssMode = com.solviria.reader.nativ.css.override.NativeCssMode.READER,
) {
    /**
     * 从 [dcLanguage] 提取主语言（第一个 '-' 之前的部分，lowercase）。
     *
     * @return 主语言字符串；[dcLanguage] 为 null 或结果为空白时返回 null
     */
    val primaryLanguage: String?
        get() = dcLanguage
            ?.substringBefore('-')
            ?.lowercase()
            ?.ifBlank { null }
}
