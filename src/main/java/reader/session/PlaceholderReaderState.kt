/*
 * Reader state that needs no opened file: its publication is built on construction from a manifest
 * whose only given part is Metadata("dummy").
 */
package reader.session

import com.solviria.app.reader.tts.MediaServiceFacade
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication

class PlaceholderReaderState(
    private val mediaServiceFacade: MediaServiceFacade? = null
) : PublicationHolder() {
    override val publication = Publication(
        manifest = Manifest(
            metadata = Metadata("dummy")
        )
    )
}
