/*
 * Maps anchor keys to footnote content; keys join a spine href and an anchor id with '#'.
 */
package app.footnote

class FootnoteContentTable(
    private val contents: Map<String, FootnoteContent>
) {
    fun findContent(anchorKey: String): FootnoteContent? = contents[anchorKey]

    companion object {
        /**
         * For example, spine href "a.xhtml" and id "fn1" give "a.xhtml#fn1".
         */
        fun toAnchorKey(spineHref: String, anchorId: String): String =
            "$spineHref#$anchorId"
    }
}
