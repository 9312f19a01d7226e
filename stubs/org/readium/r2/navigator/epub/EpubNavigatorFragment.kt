// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the EPUB navigator fragment and its factory, without renderer: locator, settings and decorations are kept, nothing is drawn.
package org.readium.r2.navigator.epub

import android.view.View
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
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.SelectionListener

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

    private data class EpubOverflow(
        override val readingProgression: ReadingProgression,
        override val scroll: Boolean,
        override val isOneHandedModeSupported: Boolean,
        override val isClickToPageSupported: Boolean,
    ) : OverflowableNavigator.Overflow

    private fun EpubSettings.toOverflow() = EpubOverflow(readingProgression, scroll, oneHandMode, clickToPage)

    private val overflowState = MutableStateFlow<OverflowableNavigator.Overflow>(settingsState.value.toOverflow())
    override val overflow: StateFlow<OverflowableNavigator.Overflow>
        get() = overflowState.also { it.value = settingsState.value.toOverflow() }.asStateFlow()

    /** Space (px) kept free above and below the content. */
    public var contentInsets: EpubContentInsetsPx = EpubContentInsetsPx()
        private set

    public fun setContentInsets(insets: EpubContentInsetsPx) {
        contentInsets = insets
        view?.setPadding(0, insets.top, 0, insets.bottom)
    }

    /** The view the content is rendered in (stand-in: the navigator's own view). */
    public val currentWebView: View? get() = view

    /** Told when a text selection shows or clears (stand-in: no selection happens). */
    public var selectionListener: SelectionListener? = null

    /** Locator of the reading-order item an EPUB CFI points into (its spine step), or null. */
    public suspend fun locatorFromCfi(completeCfi: String): Locator? {
        val parsed = CFIUtil.parse(completeCfi) ?: return null
        val link = publication.readingOrder.getOrNull(parsed.packagePath.spineRealIndex) ?: return null
        return publication.locatorFromLink(link)?.copyWithLocations(
            otherLocations = mapOf("packagePath" to parsed.parts.packagePath, "partialCfi" to parsed.parts.partialPath),
        )
    }

    /** EPUB CFI of the element with [id] in the shown document (stand-in: no DOM, so null). */
    public suspend fun cfiFromElementId(id: String): String? = null

    /** Text around an EPUB CFI (stand-in: no rendered text, so null). */
    public suspend fun textFromCfi(completeCfi: String): Locator.Text? = null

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

/** Insets (px) of the EPUB content from the top and bottom of the navigator view. */
public data class EpubContentInsetsPx(val top: Int = 0, val bottom: Int = 0)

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
