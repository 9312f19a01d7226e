/*
 * Reader state for plain-text books using the LegadoTxt adapter. TtsReadingSource keeps the
 * publication, start location and optional TTS data. This class adds a TxtNavigatorFactory typed
 * by LegadoTxt settings, preferences and navigator input, plus a preferences manager over the same
 * LegadoTxtPreferences.
 */
package reader.session

import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.tts.MediaServiceFacade
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.adapter.txtlegado.navigator.LegadoTxtNavigatorInput
import org.readium.adapter.txtlegado.navigator.LegadoTxtSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class TxtReaderState(
    publication: Publication,
    initialLocation: Locator?,
    val preferencesManager: PreferencesManager<LegadoTxtPreferences>,
    val navigatorFactory: org.readium.r2.navigator.txt.TxtNavigatorFactory<
        LegadoTxtSettings,
        LegadoTxtPreferences,
        LegadoTxtNavigatorInput,
        >,
    ttsInitData: TtsInitData?,
    private val mediaServiceFacade: MediaServiceFacade?,
) : TtsReadingSource(publication, initialLocation, ttsInitData)
