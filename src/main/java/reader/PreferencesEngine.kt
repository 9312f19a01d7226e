/*
 * Combines Configurable under fixed settings and preferences type parameters, adding no members.
 */
package reader

import org.readium.r2.navigator.preferences.Configurable

interface PreferencesEngine<S : Configurable.Settings, P : Configurable.Preferences<P>> : Configurable<S, P>
