/*
 * Hosts a text-publication navigator that hands rendering to a child TxtDocumentFragment, built by
 * the engine provider's fragment factory, and keeps locator and settings state in a
 * TxtNavigatorViewModel. Navigation, visibility and decoration calls are forwarded to the child.
 * Decoration and inset calls made while the child isn't added are queued in pendingActions and
 * replayed once onViewCreated has found the child. While the view is started, the child's locator
 * stream is converted to Readium locators and pushed into the view model, and the view model's
 * settings stream is applied back to the child. Submitted preferences go to the view model, which
 * produces the settings.
 */
package org.readium.r2.navigator.txt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import org.readium.r2.navigator.util.NavigatorFragmentFactory
import org.readium.adapter.txtlegado.navigator.FontFamilyEntry
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.InputObservable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.AppLog
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import com.solviria.app.R
import org.readium.r2.navigator.RestorationNotSupportedException
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.extensions.normalizeLocator
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.dummyPublication
import org.readium.r2.navigator.input.KeyInterceptorView
import org.readium.r2.shared.extensions.mapStateIn
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.toReadiumLocator
import org.readium.r2.shared.publication.txt.toTxtDocumentLocator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.navigator.preferences.Configurable
import selection.SelectionListener

/**
 * S is the settings type the engine renders with, and P is the preferences type callers submit.
 * initialLocator, initialPreferences and configuration reach the view model through its factory,
 * which runs only when no view model exists yet for this fragment.
 */
class TxtNavigatorFragment<S : Configurable.Settings, P : Configurable.Preferences<P>>(
    publication: Publication,
    private val initialLocator: Locator? = null,
    private val initialPreferences: P,
    private val listener: Listener?,
    val paginationListener: PaginationListener? = null,
    private val txtEngineProvider: TxtEngineProvider<S, P, *>,
    private val configuration: Configuration,
) : NavigatorFragment(publication),
    OverflowableNavigator,
    Navigator,
    DecorableNavigator,
    Configurable<S, P> {

    /**
     * Adds nothing to OverflowableNavigator.Listener. It is handed to the child as its listener,
     * and go calls onJumpToLocator on it.
     */
    interface Listener: OverflowableNavigator.Listener

    /**
     * The empty default body lets implementers leave the method out. PaginationForwarder relays
     * page changes to this fragment's instance.
     */
    interface PaginationListener {
        /**
         * Called when the page position changes.
         *
         * @param pageIndex current page index
         * @param totalPages total number of pages
         * @param locator the current locator
         */
        fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) {}
    }

    /**
     * The *Now helpers act directly on the child and do nothing while documentFragment is null.
     * The public methods decide whether to call them at once or queue them.
     */
    private fun addDecorationListenerNow(group: String, listener: DecorableNavigator.Listener) {
        documentFragment?.addDecorationListener(group, listener)
    }

    private fun applyDecorationsNow(
        decorations: List<Decoration>,
        group: String
    ) {
        documentFragment?.applyDecorations(decorations, group)
    }

    private fun removeDecorationListenerNow(listener: DecorableNavigator.Listener) {
        documentFragment?.removeDecorationListener(listener)
    }

    private fun applyInsetsNow(insets: TxtContentInsetsPx) {
        documentFragment?.setContentInsets(insets)
    }

    /**
     * SelectionForwarder reads this on every event, so it can be set or replaced at any time,
     * including after the child exists.
     */
    var selectionListener: SelectionListener? = null

    /**
     * Null until onViewCreated finds the child by tag. This class never resets it to null, so the
     * public methods check isAdded rather than null.
     */
    private var documentFragment: TxtDocumentFragment<S>? = null

    /**
     * One observable is handed to both the KeyInterceptorView and the child's input.
     * addInputListener registers here, so a listener added at any time is seen by both.
     */
    private val inputListeners = InputObservable()

    /**
     * Holds calls made while the child isn't added. They run in insertion order and are then
     * cleared.
     */
    private val pendingActions = mutableListOf<() -> Unit>()

    /**
     * Factory for a [TxtNavigatorFragment].
     */
    companion object {

        // The returned factory builds instances through createDefaultFragment, with default
        // preferences, no listeners and a fresh Configuration.
        fun <S : Configurable.Settings, P : Configurable.Preferences<P>> createFactory(
            txtEngineProvider: TxtEngineProvider<S, P, *>
        ): FragmentFactory =
            NavigatorFragmentFactory(TxtNavigatorFragment::class.java) {
                createDefaultFragment(txtEngineProvider)
            }

        // Builds a placeholder navigator with the dummy publication and a "#" locator so the
        // system can re-instantiate the fragment; onResume rejects it.
        private fun <S : Configurable.Settings, P : Configurable.Preferences<P>> createDefaultFragment(
            txtEngineProvider: TxtEngineProvider<S, P, *>
        ): TxtNavigatorFragment<S, P> =
            TxtNavigatorFragment(
                dummyPublication,
                Url("#")!!.let {
                    Locator(
                        href = it,
                        mediaType = MediaType.TEXT
                    )
                },
                txtEngineProvider.defaultPreferences,
                null,
                null,
                txtEngineProvider,
                Configuration()
            )
    }

    /**
     * Created on first access. Its factory calls requireActivity, so the fragment must be attached
     * by then.
     */
    private val viewModel by viewModels<TxtNavigatorViewModel<S, P>>(
        factoryProducer = { createViewModelFactory(publication) }
    )

    private fun createViewModelFactory(publication: Publication): ViewModelProvider.Factory {
        return TxtNavigatorViewModel.createFactory(
            requireActivity().application,
            publication,
            configuration,
            initialLocator,
            initialPreferences,
            txtEngineProvider
        )
    }

    /**
     * First read in onCreate, which also creates the view model. The child's input therefore
     * captures the locator and settings as they stand at that moment; later changes reach the
     * child through the flows collected in onViewCreated.
     */
    private val documentFactory by lazy {
        createDocumentFactory(publication)
    }

    /**
     * toTxtDocumentLocator can return null (go checks for that), and the child then gets no
     * starting locator. The two forwarders wrap this fragment, so selection and pagination events
     * reach listeners assigned after the child was built.
     */
    private fun createDocumentFactory(publication: Publication): NavigatorFragmentFactory<*> =
        txtEngineProvider.createFragmentFactory(TxtDocumentFragmentInput(
            publication,
            viewModel.locatorFlow.value.toTxtDocumentLocator(publication),
            configuration.fontFamilies,
            viewModel.settingsFlow.value,
            configuration.contentInsets,
            listener,
            inputListeners,
            SelectionForwarder(this),
            PaginationForwarder(this)
        ))

    /** Navigate to this [TxtDocumentLocator] in the navigator. */
    private fun goToLocator(locator: TxtDocumentLocator, animated: Boolean): Boolean {
        // Returns false when there is no child yet.
        return documentFragment?.goToTxtDocumentLocator(locator, animated) ?: false
    }

    fun clearSelection() {
        documentFragment?.resetView()
    }

    /**
     * Called from onViewCreated right after documentFragment is set, so each queued helper finds a
     * child.
     */
    private fun runPendingActions() {
        pendingActions.forEach { it() }
        pendingActions.clear()
    }

    /**
     * Each read builds a new StateFlow in lifecycleScope that maps every settings value through
     * the engine provider.
     */
    override val overflow: StateFlow<OverflowableNavigator.Overflow>
        get() = settings.mapStateIn(lifecycleScope) { toOverflowSettings(it) }

    private fun toOverflowSettings(
        settings: S,
    ): OverflowableNavigator.Overflow =
        txtEngineProvider.createNavigatorConfiguration(settings)

    /**
     * Backed by the view model. The collector in onViewCreated updates it from the child's locator
     * stream.
     */
    override val currentLocator: StateFlow<Locator>
        get() = viewModel.locatorFlow

    /**
     * The listener is told before the conversion, so onJumpToLocator fires even when the locator
     * can't be converted or no child exists and go returns false.
     */
    override fun go(locator: Locator, animated: Boolean): Boolean {
        val resolvedLocator = publication.normalizeLocator(locator)
        listener?.onJumpToLocator(resolvedLocator)
        val txtLocator = resolvedLocator.toTxtDocumentLocator(publication)
        return if (txtLocator != null) goToLocator(txtLocator, animated) else false
    }

    /**
     * Returns false when locatorFromLink yields null; otherwise it returns the result of
     * go(locator).
     */
    override fun go(link: Link, animated: Boolean): Boolean =
        publication.locatorFromLink(link)
            ?.let {
                go(
                    locator = it,
                    animated = animated
                )
            } ?: false

    /**
     * Uses the child's current locator, and falls back to the OverflowableNavigator default only
     * when that is null. Whichever locator is found is copied with an extra
     * isFirstVisibleElementLocator=true entry in a copy of otherLocations, so the source locator
     * is left unchanged. Returns null only when both are null.
     */
    override suspend fun firstVisibleElementLocator(): Locator? {
        return (documentFragment?.currentLocator()
            ?.also { AppLog.log("firstVisibleElementLocator: currentPageFirstLocator=${it.toJSON()}") }
            ?: super<OverflowableNavigator>.firstVisibleElementLocator()
                .also { AppLog.log("firstVisibleElementLocator: defaultLocator=${it?.toJSON()}") })
            ?.let {
                it.copy(
                    locations = it.locations.copy(
                        otherLocations = it.locations.otherLocations.toMutableMap().apply {
                            put("isFirstVisibleElementLocator", true)
                        }
                    )
                )
            }
    }

    override suspend fun firstVisibleFullySentenceLocator(): Locator? {
        return documentFragment?.visibleLocator()
    }

    override suspend fun isLocatorVisible(locator: Locator): Boolean {
        // With no child, null == true is false, so nothing counts as visible.
        return documentFragment?.isLocatorVisible(locator) == true
    }

    override fun goForward(animated: Boolean): Boolean {
        return documentFragment?.goForward(animated) ?: false
    }

    override fun goBackward(animated: Boolean): Boolean {
        return documentFragment?.goBackward(animated) ?: false
    }

    /**
     * requireView throws outside the view's lifetime, so this is usable only between onCreateView
     * and onDestroyView.
     */
    override val publicationView: View
        get() = requireView()

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        // Before onViewCreated the child is null, so the call is queued. If the child exists but
        // is no longer added, the call is queued too and replayed only at the next onViewCreated.
        if (documentFragment?.isAdded == true) {
            addDecorationListenerNow(group, listener)
        } else {
            pendingActions.add {
                addDecorationListenerNow(group, listener)
            }
        }
    }

    /**
     * The body never suspends. When the call is queued it returns before the decorations are
     * applied.
     */
    override suspend fun applyDecorations(
        decorations: List<Decoration>,
        group: String
    ) {
        if (documentFragment?.isAdded == true) {
            applyDecorationsNow(decorations, group)
        } else {
            pendingActions.add {
                applyDecorationsNow(decorations, group)
            }
        }
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        // Queued removals keep their order relative to queued adds. An add followed by a remove
        // before the child exists therefore leaves no listener registered.
        if (documentFragment?.isAdded == true) {
            removeDecorationListenerNow(listener)
        } else {
            pendingActions.add {
                removeDecorationListenerNow(listener)
            }
        }
    }

    /**
     * Goes straight to the shared observable, so it needs no queueing whatever state the child is
     * in.
     */
    override fun addInputListener(listener: InputListener) {
        inputListeners.addInputListener(listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, because super restores saved child fragments and needs
        // this factory to re-create the TxtDocumentFragment.
        childFragmentManager.fragmentFactory = documentFactory
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This id must match the container used in the add transaction. KeyInterceptorView wraps
        // the container so that key events reach inputListeners.
        val view = FragmentContainerView(inflater.context)
            .apply { id = R.id.readium_txt_container }
        return KeyInterceptorView(view, inputListeners)
    }

    override fun onResume() {
        super.onResume()
        if (publication == dummyPublication) {
            throw RestorationNotSupportedException
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds the child only on first creation. After a restore, the fragment manager has already
        // re-created the child under the same tag. commitNow makes the child findable on the next
        // line.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().apply {
                add(
                    R.id.readium_txt_container,
                    documentFactory.create(),
                    "documentFragment"
                )
            }.commitNow()
        }

        // The child must exist under this tag by now; if it is missing, the non-null cast throws.
        documentFragment =
            childFragmentManager.findFragmentByTag("documentFragment") as TxtDocumentFragment<S>

        // Runs after documentFragment is set, so queued calls reach the child instead of being
        // dropped by the null-safe helpers.
        runPendingActions()

        // Applies the stored insets after the queue has run. setContentInsets always writes the
        // configuration, so its latest value wins.
        documentFragment?.setContentInsets(configuration.contentInsets)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts each time the view reaches STARTED and is cancelled when it drops
            // below, so locator and settings updates flow only while the view is started.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Locators that fail to convert are skipped. refineLocator is tried on each
                // converted one, and the unrefined locator is kept when there is no child or
                // refineLocator returns null.
                documentFragment?.observeLocator()?.onEach {
                    val currentLocator = it.toReadiumLocator(publication)
                        ?.let { l -> documentFragment?.refineLocator(l) ?: l }
                    if (currentLocator != null) {
                        viewModel.currentLocatorChanged(currentLocator)
                    }
                }?.launchIn(this)
                // A StateFlow emits its current value to each new collector, so the child gets the
                // current settings again every time collection restarts.
                viewModel.settingsFlow.onEach {
                    documentFragment?.applySettings(it)
                }.launchIn(this)
            }
        }
    }

    override val settings: StateFlow<S>
        get() = viewModel.settingsFlow

    /**
     * Settings reach the child only through the collector in onViewCreated, so new preferences are
     * applied only while the view is started.
     */
    override fun submitPreferences(preferences: P) {
        viewModel.submitPreferences(preferences)
    }

    /**
     * The configuration is written even when the call is queued, so the reapply in onViewCreated
     * uses the same value.
     */
    fun setContentInsets(insets: TxtContentInsetsPx) {
        // Save to the configuration first
        if (configuration.contentInsets != insets) {
            configuration.contentInsets = insets
        }

        // Apply immediately if the document fragment is added, else queue it
        if (documentFragment?.isAdded == true) {
            applyInsetsNow(insets)
        } else {
            pendingActions.add { applyInsetsNow(insets) }
        }
    }

    /**
     * TxtNavigatorFragment configuration.
     *
     * @param fontFamilies Font families passed to the text engine.
     * @param contentInsets The insets to apply to the text container.
     */
    class Configuration(
        fontFamilies: List<FontFamilyEntry> = listOf(),
        var contentInsets: TxtContentInsetsPx = TxtContentInsetsPx()
    ) {
        /**
         * Readable by anyone, but only addFontFamily changes it, and it does so by replacing the
         * list rather than mutating it.
         */
        var fontFamilies: List<FontFamilyEntry> = fontFamilies
            private set

        /**
         * Appends without removing duplicates. The child's input reads fontFamilies when
         * documentFactory is first built, so families added after that don't reach it.
         */
        fun addFontFamily(fontFamily: FontFamilyEntry) {
            fontFamilies = fontFamilies + fontFamily
        }

        /**
         * Compares the same two properties that hashCode combines, so equal configurations hash
         * alike.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Configuration) return false
            if (fontFamilies != other.fontFamilies) return false
            if (contentInsets != other.contentInsets) return false
            return true
        }

        override fun hashCode(): Int =
            fontFamilies.hashCode() * 31 + contentInsets.hashCode()

        override fun toString(): String =
            "Configuration(fontFamilies=$fontFamilies, contentInsets=$contentInsets)"

        companion object {

            /**
             * Starts from the defaults, an empty font list and default insets, then applies the
             * builder; for example, build { addFontFamily(f) } yields a configuration with one
             * font family.
             */
            fun build(builder: Configuration.() -> Unit) = Configuration().apply(builder)
        }
    }
}
