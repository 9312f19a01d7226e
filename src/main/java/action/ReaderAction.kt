package action

import org.readium.r2.shared.publication.Locator

/**
 * An action the reader screen asks its view model to carry out; sent on
 * ReaderViewModel.readerActionFlow and handled by ReaderViewModel.dispatchReaderAction.
 */
sealed interface ReaderAction {
    /** Go to a position in the book. */
    data class GoTo(val locator: Locator) : ReaderAction

    /** Open or close the reader menu. */
    data class SetMenuExpanded(val expanded: Boolean) : ReaderAction
}
