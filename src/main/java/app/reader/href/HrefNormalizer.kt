package app.reader.href

import android.net.Uri
import org.readium.r2.shared.util.RelativeUrl
import org.readium.r2.shared.util.Url

/**
 * href 归一化：把含 CJK 等非法字符的书内链接编码成合法 Url，
 * 并输出资源相对 opfPath 的 href。
 */
object HrefNormalizer {

    /**
     * 把 rawHref 解析为合法 URL 后返回其 path；
     * 解析失败或 path 为空时原样返回 rawHref。
     */
    @JvmStatic
    fun normalizeHref(rawHref: String): String {
        // A relative href keeps its encoded form here, for example "章节 1.html" becomes
        // "%E7%AB%A0%E8%8A%82%201.html".
        return parseUrl(rawHref)?.path ?: rawHref
    }

    /**
     * 把 [rawHref] 解析为合法 URL，若 fragment 非空则以 '#' 拼接在 path 之后。
     * 解析失败时原样返回 rawHref。
     */
    @JvmStatic
    fun hrefWithFragment(rawHref: String): String {
        val url = parseUrl(rawHref) ?: return rawHref
        return buildString {
            append(url.path)
            url.fragment?.let { append('#').append(it) }
        }
    }

    /**
     * 在第一个 '?' 或 '#' 处切分，仅对前半 path 做 URL 编码，后半原样拼接，
     * 再交给 Url()；失败返回 null
     */
    private fun parseUrl(rawHref: String): Url? {
        val qIdx = rawHref.indexOf('?')
        val hIdx = rawHref.indexOf('#')
        // The earliest of '?' and '#' marks the end of the path; if neither is present the whole
        // string is path.
        val splitIdx = listOf(qIdx, hIdx).filter { it >= 0 }.minOrNull() ?: rawHref.length
        // These characters are left unencoded so existing percent escapes and path separators
        // survive.
        val encodedPath = Uri.encode(rawHref.substring(0, splitIdx), "$&+,/=@%")
        val suffix = rawHref.substring(splitIdx)
        return Url(encodedPath + suffix)
    }

    /**
     * 以 opfPath 为基准解析 href，返回解析后的资源相对 href。
     * @param opfPath   OPF 文件的路径
     * @param rawHref   解析前的 path+query+fragment，允许含 CJK 等字符
     *
     * 返回 null：opfPath 或 rawHref 解析失败，或结果不是 RelativeUrl
     */
    @JvmStatic
    fun resolveHref(opfPath: String, rawHref: String): String? {
        val baseHref = Url.fromDecodedPath(opfPath) ?: return null
        val relativeHref = parseUrl(rawHref) as? RelativeUrl ?: return null
        // Resolving against the OPF path turns a relative href into one relative to the
        // publication root.
        val resolved = baseHref.resolve(relativeHref) as? RelativeUrl ?: return null
        return resolved.path
    }

}
