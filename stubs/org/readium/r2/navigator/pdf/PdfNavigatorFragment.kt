// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the PDF navigator fragment, its engine provider interface and factory, without renderer: locator and settings are kept, nothing is drawn.
package org.readium.r2.navigator.pdf

import androidx.fragment.app.FragmentFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.util.NavigatorFragmentFactory
import org.readium.r2.navigator.util.ReadingOrderNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication

/** What a PDF engine adapter provides: settings from preferences, editors, overflow. */
public interface PdfEngineProvider<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>> {
    public fun computeSettings(metadata: Metadata, preferences: P): S
    public fun computeOverflow(settings: S): OverflowableNavigator.Overflow
    public fun createPreferenceEditor(publication: Publication, initialPreferences: P): E
    public fun createEmptyPreferences(): P
}

/** PDF navigator (stand-in: keeps state, renders nothing). */
public class PdfNavigatorFragment<S : Configurable.Settings, P : Configurable.Preferences<P>> internal constructor(
    publication: Publication,
    initialLocator: Locator?,
    initialPreferences: P,
    listener: Listener?,
    private val pdfEngineProvider: PdfEngineProvider<S, P, *>,
) : ReadingOrderNavigatorFragment(publication, initialLocator, listener), Configurable<S, P> {

    public interface Listener : OverflowableNavigator.Listener

    private val settingsState = MutableStateFlow(pdfEngineProvider.computeSettings(publication.metadata, initialPreferences))
    override val settings: StateFlow<S> get() = settingsState.asStateFlow()

    override fun submitPreferences(preferences: P) {
        settingsState.value = pdfEngineProvider.computeSettings(publication.metadata, preferences)
    }

    override val overflow: StateFlow<OverflowableNavigator.Overflow>
        get() = MutableStateFlow(pdfEngineProvider.computeOverflow(settingsState.value)).asStateFlow()
}

/** Builds PDF navigator fragments and preference editors for [publication]. */
public class PdfNavigatorFactory<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>>(
    private val publication: Publication,
    private val pdfEngineProvider: PdfEngineProvider<S, P, E>,
) {
    public fun createFragmentFactory(
        initialLocator: Locator? = null,
        initialPreferences: P? = null,
        listener: PdfNavigatorFragment.Listener? = null,
    ): FragmentFactory = NavigatorFragmentFactory(PdfNavigatorFragment::class.java) {
        PdfNavigatorFragment(publication, initialLocator, initialPreferences ?: pdfEngineProvider.createEmptyPreferences(), listener, pdfEngineProvider)
    }

    public fun createPreferencesEditor(currentPreferences: P): E =
        pdfEngineProvider.createPreferenceEditor(publication, currentPreferences)
}
