/*
 * The content of one online chapter: plain text always, HTML optionally, and a base URL that
 * defaults to empty. Equality and hashing cover all three fields, and a null HTML body hashes as
 * 0.
 */
package com.solviria.app.reader

class OnlineChapterContent(
    val textContent: String,
    val contentHtml: String? = null,
    val baseUrl: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnlineChapterContent) return false

        if (textContent != other.textContent) return false
        if (contentHtml != other.contentHtml) return false
        if (baseUrl != other.baseUrl) return false

        return true
    }

    override fun hashCode(): Int {
        var result = textContent.hashCode()
        result = 31 * result + (contentHtml?.hashCode() ?: 0)
        result = 31 * result + baseUrl.hashCode()
        return result
    }

    /**
     * The output holds the full chapter text and HTML, so it can be very long.
     */
    override fun toString(): String {
        return "OnlineChapterContent(textContent=$textContent, contentHtml=$contentHtml, baseUrl=$baseUrl)"
    }
}
