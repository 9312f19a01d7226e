// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a component configured by user preferences and exposing its resulting settings.
package org.readium.r2.navigator.preferences

import kotlinx.coroutines.flow.StateFlow

/** Takes preferences [P], exposes the settings [S] computed from them. */
public interface Configurable<S : Configurable.Settings, P : Configurable.Preferences<P>> {

    /** Settings in force. */
    public interface Settings

    /** User preferences; [plus] layers [other] over these (non-null values of [other] win). */
    public interface Preferences<P : Preferences<P>> {
        public operator fun plus(other: P): P
    }

    public val settings: StateFlow<S>

    public fun submitPreferences(preferences: P)
}

/** Keeps from preferences [P] only the part a store or a navigator should see. */
public fun interface PreferencesFilter<P : Configurable.Preferences<P>> {
    public fun filter(preferences: P): P
}

/** Turns preferences [P] into a string (e.g. JSON) and back. */
public interface PreferencesSerializer<P : Configurable.Preferences<P>> {
    public fun serialize(preferences: P): String
    public fun deserialize(preferences: String): P
}
