// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; turns an asset into a Publication: content protections first, then the parser, then the caller's builder hook.
package org.readium.r2.streamer

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.protection.ContentProtection
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.streamer.parser.PublicationParser

/** Opens publications with [publicationParser], after unlocking them with [contentProtections]. */
public class PublicationOpener(
    private val publicationParser: PublicationParser,
    private val contentProtections: List<ContentProtection> = emptyList(),
    private val onCreatePublication: Publication.Builder.() -> Unit = {},
) {
    public sealed class OpenError(override val message: String, override val cause: Error?) : Error {
        public class Reading(override val cause: ReadError) : OpenError("An error occurred while trying to read asset.", cause)
        public class FormatNotSupported(cause: Error? = null) : OpenError("Asset is not supported.", cause)
    }

    public suspend fun open(
        asset: Asset,
        credentials: String? = null,
        allowUserInteraction: Boolean,
        onCreatePublication: Publication.Builder.() -> Unit = {},
    ): Try<Publication, OpenError> {
        var opened = asset
        var protectionHook: Publication.Builder.() -> Unit = {}
        for (protection in contentProtections) {
            // Any protection failure other than AssetNotSupported is returned here as
            // FormatNotSupported wrapping it, whereas the Readium toolkit reports a protection's
            // Reading error as OpenError.Reading.
            when (val r = protection.open(asset, credentials, allowUserInteraction)) {
                is Try.Success -> { opened = r.value.asset; protectionHook = r.value.onCreatePublication; break }
                is Try.Failure -> if (r.value !is ContentProtection.OpenError.AssetNotSupported) return Try.failure(OpenError.FormatNotSupported(r.value))
            }
        }
        val builder = when (val r = publicationParser.parse(opened, null)) {
            is Try.Success -> r.value
            is Try.Failure -> return Try.failure(
                when (val e = r.value) {
                    is PublicationParser.Error.Reading -> OpenError.Reading(e.cause)
                    is PublicationParser.Error.UnsupportedFormat -> OpenError.FormatNotSupported(e)
                }
            )
        }
        builder.apply(protectionHook)
        builder.apply(this.onCreatePublication)
        builder.apply(onCreatePublication)
        return Try.success(builder.build())
    }
}
