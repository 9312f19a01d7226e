/*
 * Supplies the TXT engine pieces for the Legado-based renderer: reading settings mapped by
 * PreferencesMapper from publication metadata and preferences, an overflow description derived
 * from those settings, a preferences-editor input, and a fragment factory that builds
 * LegadoTxtDocumentFragment from the navigator's fragment input. Construction runs
 * LegadoInitializer.initialize before any of these methods can be called. The same defaults object
 * feeds both the settings mapping and the editor input.
 */
package org.readium.adapter.txtlegado.navigator

import android.content.Context
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.txt.TxtDocumentFragmentInput
import org.readium.r2.navigator.txt.TxtEngineProvider
import org.readium.r2.navigator.util.NavigatorFragmentFactory
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import startup.LegadoInitializer

class LegadoTxtNavigatorFactory(
    private val defaults: LegadoTxtDefaults = LegadoTxtDefaults(),
    listener: Listener? = null,
    private val applicationContext: Context? = null,
) : TxtEngineProvider<LegadoTxtSettings, LegadoTxtPreferences, LegadoTxtNavigatorInput> {

    /**
     * Runs once for each factory instance, at construction. Creating several factories therefore
     * calls the initializer several times.
     */
    init {
        LegadoInitializer.initialize()
    }

    override fun createSettings(metadata: Metadata, preferences: LegadoTxtPreferences): LegadoTxtSettings {
        return PreferencesMapper(metadata, defaults).toSettings(preferences)
    }

    /**
     * A new LegadoTxtPreferences is built on every read, so callers never share one instance
     * through this property.
     */
    override val defaultPreferences: LegadoTxtPreferences
        get() = LegadoTxtPreferences()

    override fun createPreferencesEditor(publication: Publication, initialPreferences: LegadoTxtPreferences): LegadoTxtNavigatorInput {
        val legadoTxtDocument = publication.metadata

        return LegadoTxtNavigatorInput(initialPreferences, legadoTxtDocument, defaults)
    }

    /**
     * The axis follows scroll: scrolling settings give a vertical axis and paged settings give a
     * horizontal one. The other fields are copied from settings unchanged.
     */
    override fun createNavigatorConfiguration(settings: LegadoTxtSettings): OverflowableNavigator.Overflow {
        return LegadoTxtOverflow(
            settings.readingProgression,
            settings.scroll,
            if (settings.scroll) Axis.VERTICAL else Axis.HORIZONTAL,
            settings.oneHandedModeSupported,
            settings.clickToPageSupported,
        )
    }

    /**
     * Each fragment built by the returned factory gets the values held by this input, plus this
     * factory's applicationContext, which may be null.
     */
    override fun createFragmentFactory(input: TxtDocumentFragmentInput<LegadoTxtSettings>): NavigatorFragmentFactory<LegadoTxtDocumentFragment> {
        return NavigatorFragmentFactory(LegadoTxtDocumentFragment::class.java) {
            LegadoTxtDocumentFragment(
                input.publication,
                input.initialTxtDocumentLocator,
                input.fontFamilies,
                input.settings,
                input.contentInsets,
                input.navigatorListener,
                input.inputListener,
                input.selectionListener,
                input.paginationListener,
                this.applicationContext
            )
        }
    }

    interface Listener
}

/** How TXT content overflows, as the settings say. */
private data class LegadoTxtOverflow(
    override val readingProgression: ReadingProgression,
    override val scroll: Boolean,
    val axis: Axis,
    override val isOneHandedModeSupported: Boolean,
    override val isClickToPageSupported: Boolean,
) : OverflowableNavigator.Overflow
