/*
 * Reader state for media publications that holds the publication, a media navigator, and a factory
 * and preferences manager typed with the same MediaSettings and MediaPreferences. It extends
 * PublicationHolder directly, so it has no initial location or TTS data.
 */
package reader.session

import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.tts.MediaServiceFacade
import media.MediaPreferences
import media.MediaPreferencesEditor
import media.MediaSettings
import medianavigator.MediaNavigator
import medianavigator.MediaNavigatorFactory
import org.readium.r2.shared.publication.Publication

class MediaReaderState(
    override val publication: Publication,
    private val mediaNavigator: MediaNavigator<MediaSettings, MediaPreferences>,
    val preferencesManager: PreferencesManager<MediaPreferences>,
    val navigatorFactory: MediaNavigatorFactory<MediaSettings, MediaPreferences, MediaPreferencesEditor>,
    private val mediaServiceFacade: MediaServiceFacade?
) : PublicationHolder()
