/*
 * Holds a publication and an engine provider, generic over settings, preferences and editor types.
 * The constructor is private, so instances can only be created inside the class itself; the
 * companion object is declared empty.
 */
package reader

import org.readium.r2.shared.publication.Publication
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor

class PublicationEngine<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>> private constructor(
    private val publication: Publication,
    audioEngineProvider: EngineProvider<S, P, E>
) {

    // TODO: provide audio engine based on user needs
    fun createEngine(currentPreferences: P): E {
        TODO()
    }

    companion object
}
