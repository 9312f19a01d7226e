/*
 * Downloads a release manifest and its signature over HTTP, one after the other on the calling
 * thread. Both go to ModelManifestVerifier with the configured public key, which turns them into a
 * ModelPackageDescriptor.
 */
package offlinetts.models

import com.ralravex.offlinetts.ModelPackageException
import java.net.HttpURLConnection
import java.net.URL

internal class ReleaseMetadataFetcher(
    private val configuration: ModelReleaseConfiguration,
) {
    fun fetchDescriptor(): ModelPackageDescriptor {
        val manifest = fetchBytes(configuration.manifestUrl)
        val signature = fetchBytes(configuration.signatureUrl)
        return ModelManifestVerifier(configuration.publicKey).verify(manifest, signature)
    }

    private companion object {
        fun fetchBytes(url: String): ByteArray {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                // The timeouts are in milliseconds. Any status other than 200 raises
                // ModelPackageException, and the connection is disconnected on every path.
                connectTimeout = 15_000
                readTimeout = 30_000
                requestMethod = "GET"
            }
            return try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw ModelPackageException(
                        "Release metadata request failed: HTTP ${connection.responseCode}",
                    )
                }
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }
    }
}
