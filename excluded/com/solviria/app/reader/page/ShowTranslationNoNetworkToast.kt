/*
 * Shows the no-network toast through the fragment's action, and does no network check of its own.
 */
package com.solviria.app.reader.page

internal fun NativeReaderFragment.showTranslationNoNetworkToast() {
    showNoNetworkToastAction()
}
