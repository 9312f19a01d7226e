/*
 * Reader state for EPUB books that keeps the publication, start location and optional TTS data
 * through TtsReadingSource, alongside the EPUB navigator factory and a manager for
 * EpubPreferences.
 */
package reader.session

import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.tts.MediaServiceFacade
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class EpubReaderState(
    publication: Publication,
    initialLocation: Locator?,
    val preferencesManager: PreferencesManager<EpubPreferences>,
    val navigatorFactory: org.readium.r2.navigator.epub.EpubNavigatorFactory,
    ttsInitData: TtsInitData?,
    private val mediaServiceFacade: MediaServiceFacade?
) : TtsReadingSource(publication, initialLocation, ttsInitData)
