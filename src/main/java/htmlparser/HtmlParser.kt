package htmlparser

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/** Parses (X)HTML leniently into a DOM; relative links resolve against the base URL. */
object HtmlParser {
    fun parse(html: String, baseUrl: String = ""): Document = Jsoup.parse(html, baseUrl)
}
