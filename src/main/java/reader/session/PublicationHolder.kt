package reader.session

import org.readium.r2.shared.publication.Publication

/**
 * Base of the reader states; each one exposes the opened publication.
 */
sealed class PublicationHolder {
    /**
     * The class is sealed, so every reader state lives in this module and package. A when over
     * them can therefore be exhaustive.
     */
    abstract val publication: Publication
}
