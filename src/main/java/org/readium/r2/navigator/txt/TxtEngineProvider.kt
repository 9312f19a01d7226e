/*
 * Defines the pluggable engine behind the TXT navigator: it turns a publication and preferences P
 * into an editor E, derives settings S from metadata plus preferences, maps S to an overflow
 * configuration, and builds a fragment factory from an input carrying that same S.
 */
package org.readium.r2.navigator.txt

import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.util.NavigatorFragmentFactory
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication

public interface TxtEngineProvider<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>> {

    /** Provides a preferences editor for this engine. */
    public fun createPreferencesEditor(
        publication: Publication,
        initialPreferences: P,
    ): E

    public fun createSettings(
        metadata: Metadata,
        preferences: P,
    ): S

    public fun createNavigatorConfiguration(settings: S): OverflowableNavigator.Overflow

    public fun createFragmentFactory(
        input: TxtDocumentFragmentInput<S>,
    ): NavigatorFragmentFactory<*>

    /**
     * TxtNavigatorFactory falls back to this value when no initial preferences are supplied.
     */
    public val defaultPreferences: P
}
