// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a DRM scheme able to unlock assets before parsing.
package org.readium.r2.shared.publication.protection

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset

/** Unlocks an asset protected by a DRM scheme. */
public interface ContentProtection {

    /** What opening gives: the unlocked asset and a hook to add the protection service. */
    public class OpenResult(
        public val asset: Asset,
        public val onCreatePublication: Publication.Builder.() -> Unit = {},
    )

    public sealed class OpenError(override val message: String, override val cause: Error?) : Error {
        public class AssetNotSupported(cause: Error? = null) : OpenError("Asset is not supported.", cause)
        public class Reading(cause: Error) : OpenError("An error occurred while reading the asset.", cause)
    }

    public suspend fun open(asset: Asset, credentials: String?, allowUserInteraction: Boolean): Try<OpenResult, OpenError>
}
