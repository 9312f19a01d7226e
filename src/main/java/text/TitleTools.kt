/*
 * Trims leading and trailing blanks from a title after removing a leading BOM.
 */
package text

object TitleTools {

    fun trim(text: String): String {
        // Strip BOM first, then trim whitespace (including ideographic space '\u3000').
        val withoutBom = BomDetector.stripBom(text)
        var startIndex = 0
        var endIndex = withoutBom.length - 1
        var startFound = false

        while (startIndex <= endIndex) {
            val index = if (!startFound) startIndex else endIndex
            // Any char up to space, control characters included, or the ideographic space counts
            // as blank.
            val match = withoutBom[index] <= ' ' || withoutBom[index] == '\u3000'

            if (!startFound) {
                if (!match) {
                    startFound = true
                } else {
                    startIndex++
                }
            } else {
                if (!match) break
                endIndex--
            }
        }

        return withoutBom.subSequence(startIndex, endIndex + 1).toString()
    }
}
