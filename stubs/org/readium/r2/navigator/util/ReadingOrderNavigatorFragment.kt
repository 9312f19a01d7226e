// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; base of the EPUB/PDF navigator stand-ins: keeps the current locator, moves by resource, holds decorations and input listeners, renders no content.
package org.readium.r2.navigator.util

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.HyperlinkNavigator
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.InputObservable
import org.readium.r2.navigator.input.KeyInterceptorView
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * A navigator without renderer: [currentLocator] starts at the initial locator (or the first
 * resource), [go] moves it, [goForward]/[goBackward] step through the reading order. Decorations
 * are kept per group; taps on the empty view reach the input listeners.
 */
public abstract class ReadingOrderNavigatorFragment(
    publication: Publication,
    initialLocator: Locator?,
    private val navigatorListener: Navigator.Listener?,
) : NavigatorFragment(publication), OverflowableNavigator, DecorableNavigator, SelectableNavigator, HyperlinkNavigator {

    protected val locatorState: MutableStateFlow<Locator> = MutableStateFlow(
        initialLocator
            ?: publication.readingOrder.firstOrNull()?.let { publication.locatorFromLink(it) }
            ?: Locator(Url("#")!!, MediaType.BINARY),
    )

    override val currentLocator: StateFlow<Locator> get() = locatorState.asStateFlow()

    private val inputListeners = InputObservable()
    private val decorations = mutableMapOf<String, List<Decoration>>()
    private val decorationListeners = mutableMapOf<String, MutableList<DecorableNavigator.Listener>>()

    /** Decorations last applied to [group]. */
    public fun decorations(group: String): List<Decoration> = decorations[group].orEmpty()

    /** Called after each move, with the index of the resource and the resource count. */
    protected open fun onLocatorChanged(locator: Locator, resourceIndex: Int, resourceCount: Int) {}

    private fun resourceIndex(locator: Locator): Int =
        publication.readingOrder.indexOfFirst { it.url().removeFragment().isEquivalent(locator.href.removeFragment()) }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        navigatorListener?.onJumpToLocator(locator)
        locatorState.value = locator
        onLocatorChanged(locator, resourceIndex(locator), publication.readingOrder.size)
        return true
    }

    override fun go(link: Link, animated: Boolean): Boolean =
        publication.locatorFromLink(link)?.let { go(it, animated) } ?: false

    private fun step(delta: Int): Boolean {
        val target = resourceIndex(locatorState.value) + delta
        val link = publication.readingOrder.getOrNull(target) ?: return false
        val locator = publication.locatorFromLink(link)?.copyWithLocations(progression = if (delta > 0) 0.0 else 1.0) ?: return false
        locatorState.value = locator
        onLocatorChanged(locator, target, publication.readingOrder.size)
        return true
    }

    override fun goForward(animated: Boolean): Boolean = step(1)
    override fun goBackward(animated: Boolean): Boolean = step(-1)

    override val publicationView: View get() = requireView()

    override fun addInputListener(listener: InputListener) { inputListeners.addInputListener(listener) }
    override fun removeInputListener(listener: InputListener) { inputListeners.removeInputListener(listener) }

    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) { this.decorations[group] = decorations }
    override fun <T : Decoration.Style> supportsDecorationStyle(style: KClass<T>): Boolean = true
    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        decorationListeners.getOrPut(group) { mutableListOf() }.add(listener)
    }
    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        decorationListeners.values.forEach { it.remove(listener) }
    }

    /** Sends the activation of decoration [id] of [group] to its listeners; true when one handled it. */
    public fun activateDecoration(id: String, group: String): Boolean {
        val decoration = decorations[group]?.firstOrNull { it.id == id } ?: return false
        val event = DecorableNavigator.OnActivatedEvent(decoration, group)
        return decorationListeners[group].orEmpty().any { it.onDecorationActivated(event) }
    }

    override suspend fun currentSelection(): Selection? = null
    override fun clearSelection() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = FrameLayout(inflater.context)
        content.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()
                inputListeners.onTap(TapEvent(PointF(event.x, event.y)))
            }
            true
        }
        return KeyInterceptorView(content, inputListeners)
    }
}

/** A FragmentFactory giving [make]'s fragment for [fragmentClass], the default one for other classes. */
public class NavigatorFragmentFactory<T : androidx.fragment.app.Fragment>(
    private val fragmentClass: Class<T>,
    private val make: () -> T,
) : androidx.fragment.app.FragmentFactory() {
    public fun create(): T = make()

    override fun instantiate(classLoader: ClassLoader, className: String): androidx.fragment.app.Fragment =
        if (className == fragmentClass.name) make() else super.instantiate(classLoader, className)
}
