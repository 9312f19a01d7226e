/*
 * Builds editors and fragment factories for a TXT publication by delegating to a
 * TxtEngineProvider; each factory instance holds one publication and one engine, and every editor
 * and fragment it creates shares them.
 */
package org.readium.r2.navigator.txt

import androidx.fragment.app.FragmentFactory
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.util.NavigatorFragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

@OptIn(org.readium.r2.shared.ExperimentalReadiumApi::class)
@Suppress("DEPRECATION")
public class TxtNavigatorFactory<
    S : Configurable.Settings,
    P : Configurable.Preferences<P>,
    E : PreferencesEditor<P>,
    >(
    private val publication: Publication,
    private val txtEngineProvider: TxtEngineProvider<S, P, E>,
) {

    /**
     * Passes the stored publication to the engine, so callers supply only the starting
     * preferences.
     */
    public fun createPreferencesEditor(initialPreferences: P): E =
        txtEngineProvider.createPreferencesEditor(publication, initialPreferences)

    /**
     * Returns a FragmentFactory whose builder creates a TxtNavigatorFragment from the captured
     * arguments; a null initialPreferences is replaced by the engine's defaultPreferences, so the
     * fragment always receives non-null preferences.
     */
    public fun createFragmentFactory(
        initialLocator: Locator?,
        initialPreferences: P?,
        listener: TxtNavigatorFragment.Listener?,
        paginationListener: TxtNavigatorFragment.PaginationListener?,
        configuration: TxtNavigatorFragment.Configuration,
    ): FragmentFactory =
        NavigatorFragmentFactory(TxtNavigatorFragment::class.java) {
            TxtNavigatorFragment(
                publication = publication,
                initialLocator = initialLocator,
                initialPreferences = initialPreferences ?: txtEngineProvider.defaultPreferences,
                listener = listener,
                paginationListener = paginationListener,
                txtEngineProvider = txtEngineProvider,
                configuration = configuration
            )
        }
}
