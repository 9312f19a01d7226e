package reader.session

import com.solviria.reader.nativ.legado.model.ReadBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Readies the native engine's holder for the book [initData] opens (called by the reading screen
 * [owner] before it builds the navigator): the previous book's chapters, position and host
 * callback are dropped.
 */
suspend fun ReadBook.prepare(initData: OnlineReadingSource, owner: Any?) {
    withContext(Dispatchers.Main.immediate) {
        clearBookData()
        callBack = null
    }
}
