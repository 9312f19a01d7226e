// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the LCP DRM service entry point. The LCP native library is not available, so the service is absent (null), as callers expect when liblcp is missing.
package org.readium.r2.lcp

import android.content.Context
import java.io.File
import org.readium.r2.lcp.auth.LcpAuthenticating
import org.readium.r2.shared.publication.protection.ContentProtection
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.asset.AssetRetriever

/** LCP errors. */
public sealed class LcpError(override val message: String, override val cause: Error? = null) : Error {
    public class Unknown(cause: Error?) : LcpError("An unknown error occurred.", cause)
}

/** Opens LCP-protected publications. */
public interface LcpService {

    /** Content protection unlocking LCP assets, asking credentials through [authentication]. */
    public fun contentProtection(authentication: LcpAuthenticating): ContentProtection

    /** Downloads the publication an LCP license ([lcpl], the license document's bytes) points to. */
    public suspend fun acquirePublication(lcpl: ByteArray): Try<AcquiredPublication, LcpError>

    /** A downloaded protected publication: its file, the name the server suggests, its format. */
    public data class AcquiredPublication(val localFile: File, val suggestedFilename: String, val format: Format)

    public companion object {
        /** The LCP service, or null when the LCP native library is not on the class path (always the case here). */
        public operator fun invoke(context: Context, assetRetriever: AssetRetriever): LcpService? =
            runCatching { Class.forName("org.readium.lcp.sdk.Lcp") }.getOrNull()?.let { null }
    }
}
