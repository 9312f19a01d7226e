/*
 * Holds the default style rule list and the class and epub:type vocabularies used to classify
 * note, poem and caption elements. ContrastAdjuster calls isNoteClass for its note checks and
 * audit selectors. roles is built once, on first access, from six rule sources. The predicates are
 * lookups into fixed sets with no shared mutable state.
 */
package reader.style

import app.color.ElementCtx as ElementNode

/**
 * 样式角色数据的汇总点。
 *
 * - [roles]：全部默认规则
 * - [isPoemOrCaption] / [isInPoem] / [POEM_CLASSES] / [POEM_EPUB_TYPES]：诗歌 / 图注判定
 * - [isNoteClass] / [noteTypes] / [calloutTypes]：笔记类判定
 *
 * 只持有数据与简单判定，不含算法编排。
 */
object SemanticTags {

    /**
     * 全部默认规则（懒加载缓存），依次汇总各批规则集合。
     */
    val roles: List<CssDefaultRule> by lazy { buildRoles() }

    /**
     * Rules are appended source by source, so the result follows the order of these calls, and
     * duplicates across sources are kept.
     */
    private fun buildRoles(): List<CssDefaultRule> {
        val result = mutableListOf<CssDefaultRule>()
        result.addAll(DefaultReaderRules.rules)
        result.addAll(ReaderDefaultRules.getRules())
        result.addAll(Batch3FontRules.getRules())
        result.addAll(Batch4ColorRules.getRules())
        result.addAll(Batch5Rules.rules)
        result.addAll(Batch6Rules.rules)
        return result
    }

    // ────────────────────────────────────────────────────────────────
    // 笔记类常量
    // ────────────────────────────────────────────────────────────────

    /** 批注关键词常量集合 */
    val noteTypes: Set<String> = setOf(
        "note", "tip", "warning", "info", "caution",
        "important", "error", "success", "danger",
    )

    /** [noteTypes] 及其 callout- 前缀变体 */
    val calloutTypes: List<String> = noteTypes.toList() + noteTypes.map { "callout-$it" }

    // ────────────────────────────────────────────────────────────────
    // 诗歌 / 图注语义
    // ────────────────────────────────────────────────────────────────

    private val POEM_CLASSES = setOf("poem", "poetry", "verse", "dedication", "signature", "titlepage")
    /**
     * epub:type tokens are compared exactly and case-sensitively against this set, so "Poetry"
     * does not match.
     */
    private val POEM_EPUB_TYPES = setOf("z3998:poem", "poetry", "dedication", "titlepage")
    private val CAPTION_TAGS = setOf("figcaption", "caption")

    /**
     * 逐个 class token 判断是否为笔记类（忽略大小写）。
     *
     * 命中 [noteTypes] 中的词，或 "callout-" 之后为 [noteTypes] 中的词。
     */
    fun isNoteClass(className: String): Boolean {
        // Lowercasing first turns "Callout-Tip" into "callout-tip". Only one "callout-" prefix is
        // stripped, leaving "tip", which is in noteTypes.
        val lower = className.lowercase()
        if (lower in noteTypes) return true
        if (lower.startsWith("callout-")) {
            return lower.substringAfter("callout-") in noteTypes
        }
        return false
    }

    /**
     * 诗歌节点链检测：链中任一节点的 class 属于诗歌类，或 epub:type（按空白拆分）含诗歌类词，即为 true。
     *
     * @param ancestorChain 待检查的节点链；元素自身只有放入链中才参与匹配。
     */
    fun isInPoem(ancestorChain: List<ElementNode>): Boolean {
        // Nodes are checked in chain order, returning on the first hit, and an empty chain gives
        // false. Poem class matches are exact and case-sensitive, unlike isNoteClass.
        for (ancestor in ancestorChain) {
            if (ancestor.classes.any { it in POEM_CLASSES }) return true
            val epubType = ancestor.attributes["epub:type"]
            if (!epubType.isNullOrBlank()) {
                val tokens = epubType.split(Regex("\\s+")).filter { it.isNotBlank() }
                if (tokens.any { it in POEM_EPUB_TYPES }) return true
            }
        }
        return false
    }

    /**
     * 诗句/图注检测：图注标签、诗歌 class 或诗歌 epub:type 任一命中即为 true。
     */
    fun isPoemOrCaption(tag: String, classes: List<String>, epubTypeAttr: String?): Boolean {
        // 规则一：图说标签名直接命中
        if (tag in CAPTION_TAGS) return true
        // 规则二：诗歌 class
        if (classes.any { it in POEM_CLASSES }) return true
        // 规则三：诗歌 epub:type
        if (!epubTypeAttr.isNullOrBlank()) {
            // Tokens are split as in isInPoem, so "z3998:poem chapter" gives two tokens, and the
            // first one matches.
            val tokens = epubTypeAttr.split(Regex("\\s+")).filter { it.isNotBlank() }
            if (tokens.any { it in POEM_EPUB_TYPES }) return true
        }
        return false
    }
}
