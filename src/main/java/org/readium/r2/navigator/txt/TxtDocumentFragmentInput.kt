/*
 * Bundles everything a TXT navigator fragment needs into one immutable value, which is passed to
 * TxtEngineProvider.createFragmentFactory with the same settings type S that createSettings
 * produces.
 */
package org.readium.r2.navigator.txt

import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.preferences.Configurable
import selection.SelectionListener
import org.readium.adapter.txtlegado.navigator.FontFamilyEntry
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.txt.TxtDocumentLocator

/**
 * Only publication, fontFamilies, settings and the navigator and input listeners must be given;
 * the locator and the selection and pagination listeners default to null, and insets default to
 * TxtContentInsetsPx().
 */
public data class TxtDocumentFragmentInput<S : Configurable.Settings>(
    val publication: Publication,
    val initialTxtDocumentLocator: TxtDocumentLocator? = null,
    val fontFamilies: List<FontFamilyEntry>,
    val settings: S,
    val contentInsets: TxtContentInsetsPx = TxtContentInsetsPx(),
    val navigatorListener: Navigator.Listener?,
    val inputListener: InputListener?,
    val selectionListener: SelectionListener? = null,
    val paginationListener: PageChangeListener? = null,
)
