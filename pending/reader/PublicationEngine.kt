package reader

import org.readium.r2.shared.publication.Publication
import preferences.Configurable
import preferences.PdfEditorState

/**
 * The constructor is private, so instances come only through the empty companion object.
 */
class PublicationEngine<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PdfEditorState<P>> private constructor(
    private val publication: Publication,
    audioEngineProvider: EngineProvider<S, P, E>
) {

    // TODO: provide audio engine based on user needs
    fun createEngine(currentPreferences: P): E {
        // Calling this always throws NotImplementedError.
        TODO()
    }

    companion object
}
