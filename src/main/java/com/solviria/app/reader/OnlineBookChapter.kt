/*
 * A chapter entry of an online book, made of a title and a URL; two entries are equal only when
 * both strings match, and hashCode combines the same two fields.
 */
package com.solviria.app.reader

class OnlineBookChapter(
    val title: String,
    val url: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnlineBookChapter) return false

        if (title != other.title) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "OnlineBookChapter(title=$title, url=$url)"
    }
}
