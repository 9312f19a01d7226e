/*
 * Reader state for PDF books shown through the Pdfium adapter. Besides the publication, start
 * location and optional TTS data kept by TtsReadingSource, it holds a navigator factory and a
 * preferences manager that share the PdfiumPreferences type. It also has a flag that records
 * whether the file is password protected.
 */
package reader.session

import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.tts.MediaServiceFacade
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.adapter.pdfium.navigator.PdfiumSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class PdfReaderState(
    publication: Publication,
    initialLocation: Locator?,
    val navigatorFactory: org.readium.r2.navigator.pdf.PdfNavigatorFactory<
            PdfiumSettings,
            PdfiumPreferences,
            PdfiumPreferencesEditor
            >,
    val preferencesManager: PreferencesManager<PdfiumPreferences>,
    ttsInitData: TtsInitData?,
    private val mediaServiceFacade: MediaServiceFacade?,
    val isPasswordProtected: Boolean
) : TtsReadingSource(publication, initialLocation, ttsInitData)
