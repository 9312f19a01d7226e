// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; an HTTP client handle, fetching a URL with HttpURLConnection.
package org.readium.r2.shared.util.http

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.AbsoluteUrl

/** Plain HTTP client; [userAgent] is sent when set. */
public class DefaultHttpClient(
    public val userAgent: String? = null,
    public val connectTimeoutMillis: Int = 15_000,
    public val readTimeoutMillis: Int = 15_000,
) {
    /** GETs [url] and returns the body bytes, or throws on I/O or a non-2xx status. */
    public suspend fun fetch(url: AbsoluteUrl): ByteArray = withContext(Dispatchers.IO) {
        val connection = URL(url.toString()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            userAgent?.let { connection.setRequestProperty("User-Agent", it) }
            val code = connection.responseCode
            if (code !in 200..299) throw java.io.IOException("HTTP $code for $url")
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
