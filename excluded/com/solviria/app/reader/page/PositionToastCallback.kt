/*
 * Exposes the fragment's progression-toast-hidden handler as a plain callback bound to this
 * fragment.
 */
package com.solviria.app.reader.page

internal fun VisualReaderFragment.positionToastHiddenCallback(): () -> Unit =
    this::handleOnProgressionToastHidden
