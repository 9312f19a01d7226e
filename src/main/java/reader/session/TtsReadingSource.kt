package reader.session

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Base of the book states that also carry an initial location and TTS data.
 */
sealed class TtsReadingSource(
    override val publication: Publication,
    val initialLocation: Locator?,
    val ttsInitData: TtsInitData?
) : PublicationHolder()
