package org.readium.adapter.txtlegado.navigator

import android.content.Context
import fragment.TypedFragmentFactory
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.t_2
import org.readium.r2.navigator.txt.c_2
import org.readium.r2.navigator.txt.d_2
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import startup.LegadoInitializer

class LegadoTxtNavigatorFactory(
    private val defaults: LegadoTxtDefaults = LegadoTxtDefaults(),
    listener: Listener? = null,
    private val applicationContext: Context? = null,
) : d_2<LegadoTxtSettings, LegadoTxtPreferences, LegadoTxtNavigatorInput> {

    /**
     * LegadoInitializer.initialize() runs each time a factory instance is created, before any
     * navigator method can be called.
     */
    init {
        LegadoInitializer.initialize()
    }

    override fun c(metadata: Metadata, preferences: LegadoTxtPreferences): LegadoTxtSettings {
        return PreferencesMapper(metadata, defaults).toSettings(preferences)
    }

    override fun a(): LegadoTxtPreferences {
        return LegadoTxtPreferences()
    }

    override fun b(publication: Publication, initialPreferences: LegadoTxtPreferences): LegadoTxtNavigatorInput {
        val legadoTxtDocument = publication.o()

        return LegadoTxtNavigatorInput(initialPreferences, legadoTxtDocument, defaults)
    }

    override fun d(settings: LegadoTxtSettings): org.readium.r2.navigator.h_2.c_2 {
        return t_2(
            settings.readingProgression,
            settings.scroll,
            if (settings.scroll) Axis.VERTICAL else Axis.HORIZONTAL,
            settings.oneHandedModeSupported,
            settings.clickToPageSupported,
        )
    }

    override fun e(input: c_2<LegadoTxtSettings>): TypedFragmentFactory<LegadoTxtDocumentFragment> {
        // The fragment is built from the input's values at creation time. The factory's
        // applicationContext is appended as the last argument, and it may be null.
        return TypedFragmentFactory(LegadoTxtDocumentFragment::class.java) {
            LegadoTxtDocumentFragment(
                input.g(),
                input.c(),
                input.b(),
                input.i(),
                input.a(),
                input.e(),
                input.d(),
                input.h(),
                input.f(),
                this.applicationContext
            )
        }
    }

    interface Listener
}
