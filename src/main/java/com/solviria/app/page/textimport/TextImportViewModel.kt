/*
 * Holds the import screen's saving state and, after one successful repository save, the new book
 * id, both exposed read-only as LiveData. saveText rejects calls while a save runs or once an id
 * exists, because nothing in this class resets savedBookId. The save runs in viewModelScope and
 * always clears the saving flag on exit. snapshotText and the selection fields are only stored
 * here for the activity to restore.
 */
package com.solviria.app.page.textimport

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import app.log.ReaderLogger

class TextImportViewModel(
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderLauncher
) : BaseViewModel() {
    private val isSaving = MutableLiveData(false)
    private val savedBookId = MutableLiveData<String?>(null)
    var snapshotText: String? = null
    var selectionStart: Int = 0
    var selectionEnd: Int = 0

    val savingLiveData: LiveData<Boolean> = isSaving

    val savedBookIdLiveData: LiveData<String?> = savedBookId

    fun openBook(context: Context, bookId: String) {
        readerModuleAccessor.launch(
            context = context,
            param = ReaderLauncher.ReaderLaunchParam(
                bookId = bookId,
                fadeInOutToReaderPage = true
            )
        )
    }

    fun saveText(text: String) {
        if (isSaving.value == true || savedBookId.value != null) {
            ReaderLogger.debug(tag, "save ignored: saving=${isSaving.value == true}, hasSavedBook=${savedBookId.value != null}")
            return
        }
        ReaderLogger.info(tag, "save started: length=${text.length}")
        isSaving.value = true
        // viewModelScope runs on the main dispatcher, so setting LiveData values directly inside
        // is allowed.
        viewModelScope.launch {
            try {
                bookRepository.saveTextAsBook(text).also {
                    ReaderLogger.info(tag, "save succeeded: bookId=$it")
                    savedBookId.value = it
                }
            } catch (error: CancellationException) {
                ReaderLogger.info(tag, "save cancelled: length=${text.length}")
                throw error
            } catch (error: Exception) {
                ReaderLogger.error(tag, "save failed: length=${text.length}", error)
                // A failure leaves savedBookId null, so the user can try saving again.
                showToastResource(R.string.text_import_save_failed)
            } finally {
                isSaving.value = false
            }
        }
    }
}
