/*
 * Bundles what a book needs to start text-to-speech: the media service facade, a preferences
 * manager, and the book's optional title and id. It also holds two TTS navigator factories that
 * share Android TTS settings, preferences, editor and voice types but report different error types
 * (AndroidTtsEngine.Error and TtsEngineError). The offline factory is the only mutable part and is
 * set separately after construction.
 */
package reader.session

import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings

/**
 * Holds the TTS navigator factories and preferences of a book.
 */
class TtsInitData(
    val mediaServiceFacade: MediaServiceFacade,
    val androidTtsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    val remoteTtsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, TtsEngineError, AndroidTtsEngine.Voice>,
    val preferencesManager: PreferencesManager<AndroidTtsPreferences>,
    val title: String?,
    val bookId: String?,
) {
    /**
     * Null until something assigns it after construction, unlike the other two factories, so code
     * using offline TTS must check it first; its engine errors are OfflineTtsException.
     */
    var offlineNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, OfflineTtsException, AndroidTtsEngine.Voice>? = null
}
