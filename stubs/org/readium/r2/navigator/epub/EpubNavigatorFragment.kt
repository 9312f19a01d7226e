// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the EPUB navigator fragment and its factory, without renderer: locator, settings and decorations are kept, nothing is drawn.
package org.readium.r2.navigator.epub

import androidx.fragment.app.FragmentFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.navigator.HyperlinkNavigator
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.epub.css.FontFamilyDeclaration
import org.readium.r2.navigator.epub.css.MutableFontFamilyDeclaration
import org.readium.r2.navigator.epub.css.RsProperties
import org.readium.r2.navigator.html.HtmlDecorationTemplates
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.util.NavigatorFragmentFactory
import org.readium.r2.navigator.util.ReadingOrderNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.epub.EpubLayout

/** EPUB navigator (stand-in: keeps state, renders nothing). */
public class EpubNavigatorFragment internal constructor(
    publication: Publication,
    initialLocator: Locator?,
    initialPreferences: EpubPreferences,
    private val listener: Listener?,
    private val paginationListener: PaginationListener?,
    private val defaults: EpubPreferences,
    public val configuration: Configuration,
) : ReadingOrderNavigatorFragment(publication, initialLocator, listener), Configurable<EpubSettings, EpubPreferences> {

    public interface Listener : OverflowableNavigator.Listener, HyperlinkNavigator.Listener

    /** Page events of the reflowable content. */
    public interface PaginationListener {
        public fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) {}
        public fun onPageLoaded() {}
        public fun onPageSelected(pageIndex: Int, totalPages: Int) {}
    }

    /** Navigator options: CSS, fonts, served assets, decoration templates. */
    public data class Configuration(
        var shouldApplyInsetsPadding: Boolean? = true,
        var decorationTemplates: HtmlDecorationTemplates = HtmlDecorationTemplates(),
        var readiumCssRsProperties: RsProperties = RsProperties(),
        var servedAssets: List<String> = emptyList(),
        val fontFamilyDeclarations: MutableList<FontFamilyDeclaration> = mutableListOf(),
    ) {
        /** Declares [fontFamily] (with [alternates]) and its faces. */
        public fun addFontFamilyDeclaration(
            fontFamily: FontFamily,
            alternates: List<FontFamily> = emptyList(),
            builderAction: MutableFontFamilyDeclaration.() -> Unit,
        ) {
            fontFamilyDeclarations.add(MutableFontFamilyDeclaration(fontFamily, alternates).apply(builderAction).toFontFamilyDeclaration())
        }

        public companion object {
            public operator fun invoke(builder: Configuration.() -> Unit): Configuration = Configuration().apply(builder)
        }
    }

    private val settingsState = MutableStateFlow(EpubSettings.from(initialPreferences, publication.metadata, defaults))
    override val settings: StateFlow<EpubSettings> get() = settingsState.asStateFlow()

    override fun submitPreferences(preferences: EpubPreferences) {
        settingsState.value = EpubSettings.from(preferences, publication.metadata, defaults)
    }

    private data class EpubOverflow(override val readingProgression: ReadingProgression, override val scroll: Boolean) : OverflowableNavigator.Overflow

    private val overflowState = MutableStateFlow<OverflowableNavigator.Overflow>(EpubOverflow(settingsState.value.readingProgression, settingsState.value.scroll))
    override val overflow: StateFlow<OverflowableNavigator.Overflow>
        get() = overflowState.also { it.value = EpubOverflow(settingsState.value.readingProgression, settingsState.value.scroll) }.asStateFlow()

    override fun onLocatorChanged(locator: Locator, resourceIndex: Int, resourceCount: Int) {
        paginationListener?.onPageChanged(resourceIndex.coerceAtLeast(0), resourceCount, locator)
    }

    override fun onResume() {
        super.onResume()
        paginationListener?.onPageLoaded()
    }

    public companion object {
        /** Factory of a fragment for a publication without content, for system re-creation before the real factory is set. */
        public fun createDummyFactory(): FragmentFactory = NavigatorFragmentFactory(EpubNavigatorFragment::class.java) {
            EpubNavigatorFragment(
                Publication(Manifest(metadata = Metadata(identifier = "readium:dummy"))),
                null, EpubPreferences(), null, null, EpubPreferences(), Configuration(),
            )
        }
    }
}

/** Builds EPUB navigator fragments and preference editors for [publication]. */
public class EpubNavigatorFactory(
    private val publication: Publication,
    private val configuration: EpubNavigatorFragment.Configuration = EpubNavigatorFragment.Configuration(),
    private val defaults: EpubPreferences = EpubPreferences(),
) {
    private val layout: EpubLayout
        get() = (publication.metadata.otherMetadata["presentation"] as? Map<*, *>)?.get("layout")?.toString()
            ?.let { EpubLayout(it) } ?: EpubLayout.REFLOWABLE

    public fun createFragmentFactory(
        initialLocator: Locator?,
        initialPreferences: EpubPreferences = EpubPreferences(),
        listener: EpubNavigatorFragment.Listener? = null,
        paginationListener: EpubNavigatorFragment.PaginationListener? = null,
        configuration: EpubNavigatorFragment.Configuration = this.configuration,
    ): FragmentFactory = NavigatorFragmentFactory(EpubNavigatorFragment::class.java) {
        EpubNavigatorFragment(publication, initialLocator, initialPreferences, listener, paginationListener, defaults, configuration)
    }

    public fun createPreferencesEditor(currentPreferences: EpubPreferences): EpubPreferencesEditor =
        EpubPreferencesEditor(currentPreferences, publication.metadata, layout, defaults)
}
