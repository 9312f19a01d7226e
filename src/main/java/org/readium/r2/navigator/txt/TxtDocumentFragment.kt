/*
 * Declares what a fragment showing one text document must provide: applying settings, decorations
 * and insets, reporting and refining locators, and moving between pages. Location is exposed three
 * ways: the current locator, the visible locator, and a StateFlow of TxtDocumentLocator updates
 * for observers.
 */
package org.readium.r2.navigator.txt

import androidx.fragment.app.Fragment
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.navigator.preferences.Configurable

/**
 * S ties applySettings to the single Configurable.Settings subtype chosen by each subclass.
 */
public abstract class TxtDocumentFragment<S : Configurable.Settings> : Fragment() {
    public abstract fun applySettings(settings: S)

    public abstract fun resetView()

    public abstract fun applyDecorations(decorations: List<Decoration>, group: String)

    /**
     * Returns null when the given locator cannot be refined.
     */
    public abstract fun refineLocator(locator: Locator): Locator?

    public abstract fun currentLocator(): Locator?

    public abstract fun observeLocator(): StateFlow<TxtDocumentLocator>

    public abstract fun visibleLocator(): Locator?

    public abstract fun goToTxtDocumentLocator(locator: TxtDocumentLocator, animated: Boolean): Boolean

    public abstract fun isLocatorVisible(locator: Locator): Boolean

    public abstract fun goForward(animated: Boolean): Boolean

    public abstract fun goBackward(animated: Boolean): Boolean

    public abstract fun addDecorationListener(group: String, listener: DecorableNavigator.Listener)

    public abstract fun removeDecorationListener(listener: DecorableNavigator.Listener)

    /**
     * Open with an empty body, so subclasses that do not handle insets need not override it.
     */
    public open fun setContentInsets(insets: TxtContentInsetsPx) {}
}
