/*
 * Marker type tying settings, preferences and a covariant editor type together; it declares no
 * members.
 */
package reader

import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor

interface EngineProvider<S : Configurable.Settings, P : Configurable.Preferences<P>, out E : PreferencesEditor<P>>
