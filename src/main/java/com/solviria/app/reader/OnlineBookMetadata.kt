/*
 * Book-level metadata for an online book, compared by value over all four fields; author and cover
 * URL default to empty strings and language defaults to null.
 */
package com.solviria.app.reader

class OnlineBookMetadata(
    val title: String,
    val author: String = "",
    val coverUrl: String = "",
    val language: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnlineBookMetadata) return false

        if (title != other.title) return false
        if (author != other.author) return false
        if (coverUrl != other.coverUrl) return false
        if (language != other.language) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + author.hashCode()
        result = 31 * result + coverUrl.hashCode()
        // A null language adds 0 here, so two metadata objects that both lack a language hash
        // alike, matching equals.
        result = 31 * result + (language?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OnlineBookMetadata(title=$title, author=$author, coverUrl=$coverUrl, language=$language)"
    }
}
