/*
 * Holds the details of an encoding fallback for one book, with hand-written equals, hashCode and
 * toString over all three fields, though only bestGuess can be read from outside.
 */
package com.solviria.app.reader.page

class EncodingFallbackEvent(
    private val bookUrl: String,
    val bestGuess: String,
    private val confidence: Int
) {
    override fun toString(): String {
        return "EncodingFallbackEvent(bookUrl=" + this.bookUrl + ", bestGuess=" + this.bestGuess + ", confidence=" + this.confidence + ')'
    }

    override fun hashCode(): Int {
        // Mixes the same three fields that equals compares with the usual 31 multiplier, so equal
        // events hash alike.
        return ((this.bookUrl.hashCode() * 31) + this.bestGuess.hashCode()) * 31 + this.confidence.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EncodingFallbackEvent) {
            return false
        }
        return this.bookUrl == other.bookUrl &&
            this.bestGuess == other.bestGuess &&
            this.confidence == other.confidence
    }
}
