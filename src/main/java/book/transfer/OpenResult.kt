/*
 * Models the outcome of opening a book: a direct open carrying a converted Uri, one of four
 * data-free indirect outcomes, or unavailable.
 */
package book.transfer

import android.net.Uri

sealed class OpenResult {
    sealed class IndirectOpen : OpenResult() {
        object RetriedOpen : IndirectOpen()
        object FallbackOpen : IndirectOpen()
        object PendingOpen : IndirectOpen()
        object SkippedOpen : IndirectOpen()
    }
    data class DirectOpen(val convertedUri: Uri) : OpenResult()
    object UnavailableOpen : OpenResult()
}
