/*
 * Maps hrefs to positions in an ordered list of entries, built from raw href strings or from Url
 * objects. Each entry's key is its Url path with leading slashes removed. Keys are indexed twice:
 * by full key, and by last path segment. A lookup normalizes the raw href the same way and tries
 * an exact key match first. If none exists, it falls back to entries with the same last segment
 * whose key and the looked-up key end with one another after a slash.
 */
package app.href

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.readium.r2.shared.util.Url

class HrefIndex private constructor(
    private val entries: List<Entry>,
) {
    private data class Entry(
        val index: Int,
        val url: Url?,
        /** Url path without leading slashes, used for matching. */
        val key: String?,
    )

    /**
     * Lists keep entry order, so first and last elements are the lowest and highest matching
     * positions; duplicate keys share one list.
     */
    private val indicesByKey: Map<String, List<Int>> =
        entries.mapNotNull { e -> e.key?.let { it to e.index } }
            .groupBy({ it.first }, { it.second })

    // Entries grouped by the last segment of their key, used for suffix matching.
    private val indicesByPath: Map<String, List<Int>> =
        entries
            .mapNotNull { e ->
                e.key?.let { key ->
                    val path = key.substringAfterLast('/').takeIf { it.isNotEmpty() }
                    // A key ending in '/' has an empty last segment and is left out here, so it
                    // can only be matched exactly.
                    path?.let { it to e.index }
                }
            }
            .groupBy({ it.first }, { it.second })

    /**
     * Records keys already logged as ambiguous, so each key is warned about at most once for the
     * life of this index.
     */
    private val warnedKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * An exact hit wins even when suffix candidates exist. Otherwise, for example, key "ch1.xhtml"
     * matches entry key "OEBPS/ch1.xhtml", and key "OEBPS/Text/ch1.xhtml" matches entry key
     * "Text/ch1.xhtml".
     */
    private fun findIndicesByKey(key: String): List<Int> {
        val exact = indicesByKey[key]
        if (exact != null) return exact
        val folderKey = key.substringAfterLast('/')
        return indicesByPath[folderKey]
            .orEmpty()
            .filter { idx ->
                val eKey = entries[idx].key ?: return@filter false
                eKey.endsWith("/$key") || key.endsWith("/$eKey")
            }
    }

    /**
     * Gives null for an out-of-range index or for an entry whose href could not be parsed.
     */
    fun getUrl(index: Int): Url? = entries.getOrNull(index)?.url

    /**
     * Returns the lowest matching position. Returns null for a blank, "placeholder" or unparseable
     * href, or when nothing matches.
     */
    fun firstIndexOf(rawHref: String): Int? {
        val key = rawHrefToKey(rawHref) ?: return null
        val indices = findIndicesByKey(key)
        // add returns true only the first time a key is inserted, which limits the warning to one
        // per key.
        if (indices.size > 1 && warnedKeys.add(key)) {
            Log.w(
                "NativeHrefIndex",
                "firstIndex ambiguous href=$rawHref normalized=$key " +
                        "candidateCount=${indices.size} selected=${indices.first()}",
            )
        }
        return indices.firstOrNull()
    }

    /**
     * Returns the highest matching position and, unlike firstIndexOf, never logs ambiguity.
     */
    fun lastIndexOf(rawHref: String): Int? {
        val key = rawHrefToKey(rawHref) ?: return null
        return findIndicesByKey(key).lastOrNull()
    }

    /**
     * Resolves each href to one position, or -1 if it has none. Repeats of an ambiguous href take
     * successive candidates through a cursor kept per candidate list. Example: three equal hrefs
     * matching [2, 5] give 2, then 5, then -1 once the candidates run out.
     */
    fun indicesOf(rawHrefs: List<String>): IntArray {
        val result = IntArray(rawHrefs.size)
        val cursorByList = HashMap<List<Int>, Int>()
        for (i in rawHrefs.indices) {
            val indices = findIndices(rawHrefs[i])
            result[i] = when (indices.size) {
                0 -> -1
                1 -> indices.single()
                else -> {
                    val cursor = cursorByList[indices] ?: 0
                    cursorByList[indices] = cursor + 1
                    indices.getOrNull(cursor) ?: -1
                }
            }
        }
        return result
    }

    /**
     * Returns an empty list when the href yields no key.
     */
    fun findIndices(rawHref: String): List<Int> {
        val key = rawHrefToKey(rawHref) ?: return emptyList()
        return findIndicesByKey(key)
    }

    val size: Int get() = entries.size

    companion object {
        /**
         * A blank or literal "placeholder" href is rejected before any parsing is attempted.
         */
        private fun rawHrefToKey(rawHref: String): String? {
            val trimmed = rawHref.trim()
            if (trimmed.isEmpty() || trimmed == "placeholder") return null
            return parseHref(trimmed)?.let(::urlToKey)
        }

        /**
         * Example: path "/OEBPS/ch1.xhtml" gives key "OEBPS/ch1.xhtml". A missing path, an empty
         * path, or "placeholder" gives null.
         */
        private fun urlToKey(url: Url): String? {
            val path = url.path ?: return null
            val lastSegment = path.trimStart('/')
            return lastSegment.takeIf { it.isNotEmpty() && it != "placeholder" }
        }

        /**
         * Each entry's index is its list position. An href that fails to parse still gets an entry
         * with null url and key, so positions stay aligned with the input.
         */
        fun fromHrefs(hrefs: List<String>): HrefIndex {
            val entries =
                hrefs.mapIndexed { idx, href ->
                    val url = parseHref(href)
                    val key = url?.let(Companion::urlToKey)
                    Entry(
                        index = idx,
                        url = url,
                        key = key,
                    )
                }
            return HrefIndex(entries)
        }

        fun fromUrls(urls: List<Url>): HrefIndex {
            val entries =
                urls.mapIndexed { idx, url ->
                    Entry(
                        index = idx,
                        url = url,
                        key = Companion.urlToKey(url),
                    )
                }
            return HrefIndex(entries)
        }
    }
}
