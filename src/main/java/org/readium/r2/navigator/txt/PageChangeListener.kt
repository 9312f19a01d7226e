package org.readium.r2.navigator.txt

import org.readium.r2.shared.publication.Locator

/**
 * A listener notified when the viewport moved to a different page.
 */
public interface PageChangeListener {
    /**
     * Called when the current page changes.
     *
     * @param pageIndex Index of the page within document.
     * @param totalPages Total number of pages in the document.
     * @param locator Locator heading to new page
     */
    public fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) {
    }
}
