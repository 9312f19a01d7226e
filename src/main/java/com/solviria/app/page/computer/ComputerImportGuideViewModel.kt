/*
 * Turns the web-import repository state into one screen state. Every emission of repository.state
 * is mapped by toUiState, which maps each transfer through toTransferUiState and fileIconFor, and
 * the result is exposed as LiveData. The session lasts as long as the view model: it is started in
 * init and closed in onCleared. The copy and refresh actions inside the built state call back into
 * the clipboard and the repository.
 */
package com.solviria.app.page.computer

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.image.source.TextSpec
import app.links.AppLinksConfig
import app.log.ReaderLogger
import app.transfer.ui.ComputerImportGuideUiState
import app.transfer.ui.WebImportTransferUiState
import com.blankj.utilcode.util.ClipboardUtils
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.utils.FileSizeUtils
import com.solviria.app.data.model.domain.webimport.WebImportRepositoryState
import com.solviria.app.data.model.domain.webimport.WebImportSessionState
import com.solviria.app.data.model.domain.webimport.WebImportTransfer
import com.solviria.app.data.model.domain.webimport.WebImportTransferState
import com.solviria.app.data.model.domain.webimport.WebImportType
import com.solviria.app.data.repository.webimport.IWebImportRepository
import kotlinx.coroutines.flow.map
import com.solviria.app.resource.R as ResR

/**
 * Import from a computer: opens a web-import session for the import type, shows the 6-digit
 * pairing code the user types at the computer page (computerAuthUrl), the session status and the
 * files sent over; the session closes with the screen.
 */
class ComputerImportGuideViewModel(
    private val appContext: Context,
    private val appLinksConfig: AppLinksConfig,
    private val repository: IWebImportRepository,
    private val importType: WebImportType,
) : BaseViewModel() {

    val uiState: LiveData<ComputerImportGuideUiState> = repository.state.map(::toUiState).asLiveData()

    init {
        // Runs once per view model, at construction, before anything can observe uiState.
        repository.startSession(importType)
    }

    /** True while files are still on their way: leaving then asks first. */
    fun isLeaveConfirmationRequired(): Boolean = repository.state.value.transfers.any { it.isActive() }

    /**
     * Five of the seven transfer states count as active; only Success and Failed do not, so a
     * transfer in either of those no longer shows progress or blocks leaving.
     */
    private fun WebImportTransfer.isActive(): Boolean = state == WebImportTransferState.Created ||
        state == WebImportTransferState.Uploading || state == WebImportTransferState.Ready ||
        state == WebImportTransferState.Downloading || state == WebImportTransferState.Importing

    private fun toUiState(state: WebImportRepositoryState): ComputerImportGuideUiState {
        val session = state.sessionState
        // A pairing code exists only while waiting for the bind; otherwise the empty string pads
        // to six spaces and every digit is blank. Example: "1234" becomes "1234  ", so digitFive
        // and digitSix trim to empty, and a code longer than six shows only its first six
        // characters.
        val code = (session as? WebImportSessionState.WaitingBind)?.pairingCode.orEmpty().padEnd(6, ' ')
        val paired = session == WebImportSessionState.PairedIdle || session == WebImportSessionState.Transferring
        // The paired and failed sets do not overlap, so exactly one of the waiting, connected and
        // error flags is true; any state in neither set, such as WaitingBind, shows waiting.
        val failed = session is WebImportSessionState.Error || session is WebImportSessionState.Expired ||
            session is WebImportSessionState.Closed
        val isFont = importType == WebImportType.FONT
        // Sorted by createdOrder, so rows keep creation order whatever order the repository lists
        // them in.
        val transfers = state.transfers.sortedBy { it.createdOrder }.map(::toTransferUiState)
        // Font imports swap in font-specific texts. Refresh is offered on failure and while
        // waiting for a bind, not once paired. The refresh lambda captures this state's session,
        // so its log shows the state as it was when this ui state was built.
        return ComputerImportGuideUiState(
            pageTitle = TextSpec.FromResource(if (isFont) ResR.string.str_import_font_title else ResR.string.str_import_title),
            transferTitle = TextSpec.FromResource(if (isFont) ResR.string.str_import_font_transferfiles else ResR.string.str_import_transferfiles),
            emptyHint = TextSpec.FromResource(if (isFont) ResR.string.str_import_font_files_empty else ResR.string.str_import_files_empty),
            computerAuthUrl = TextSpec.FromString(appLinksConfig.computerAuthUrl),
            instructionText = TextSpec.FromFormatResource(if (isFont) ResR.string.str_import_font_text else ResR.string.str_import_text, appLinksConfig.computerAuthUrl),
            digitOne = code[0].toString().trim(),
            digitTwo = code[1].toString().trim(),
            digitThree = code[2].toString().trim(),
            digitFour = code[3].toString().trim(),
            digitFive = code[4].toString().trim(),
            digitSix = code[5].toString().trim(),
            showWaitingStatus = !paired && !failed,
            showConnectedStatus = paired,
            showErrorStatus = failed,
            showRefreshAction = failed || session is WebImportSessionState.WaitingBind,
            showTransferList = transfers.isNotEmpty(),
            showEmptyFiles = transfers.isEmpty(),
            webImportTransferList = transfers,
            onCopyComputerAuthUrlAction = {
                ClipboardUtils.copyText(appLinksConfig.computerAuthUrl)
                showToastResource(ResR.string.str_copied_suc)
            },
            onRefreshAction = {
                ReaderLogger.debug(tag, "refresh session: state=$session")
                repository.refreshOrRestartSession()
            },
        )
    }

    private fun toTransferUiState(transfer: WebImportTransfer): WebImportTransferUiState {
        // Exhaustive over all seven states: queued and uploading files read as waiting, ready and
        // downloading as ready.
        val statusRes = when (transfer.state) {
            WebImportTransferState.Created, WebImportTransferState.Uploading -> ResR.string.str_web_import_file_waiting
            WebImportTransferState.Ready, WebImportTransferState.Downloading -> ResR.string.str_web_import_file_ready
            WebImportTransferState.Importing -> ResR.string.str_web_import_file_importing
            WebImportTransferState.Success -> ResR.string.str_web_import_file_imported
            WebImportTransferState.Failed -> ResR.string.str_web_import_file_failed
        }
        val sizeText = FileSizeUtils.formatFileSize(transfer.fileSize)
        // Progress is clamped to 0..100 (130 shows 100, -5 shows 0), and retry is offered only for
        // a failed transfer.
        return WebImportTransferUiState(
            transferId = transfer.transferId,
            fileIconRes = fileIconFor(transfer),
            fileName = TextSpec.FromString(transfer.fileName),
            fileMeta = TextSpec.FromString("$sizeText · ${appContext.getString(statusRes)}"),
            showProgress = transfer.isActive(),
            progress = transfer.progress.coerceIn(0, 100),
            showSuccessIcon = transfer.state == WebImportTransferState.Success,
            showFailedIcon = transfer.state == WebImportTransferState.Failed,
            canRetry = transfer.state == WebImportTransferState.Failed,
        )
    }

    /**
     * The declared file type wins; without one, the extension after the last dot is used,
     * lowercased. So "Notes.EPUB" picks the epub cover, and a name without a dot falls to the
     * default blue cover.
     */
    private fun fileIconFor(transfer: WebImportTransfer): Int =
        when ((transfer.fileType ?: transfer.fileName.substringAfterLast('.', "")).lowercase()) {
            "pdf" -> R.drawable.ic_book_cover_pdf
            "epub" -> R.drawable.ic_book_cover_epub
            "mobi" -> R.drawable.ic_book_cover_mobi
            "azw", "azw3" -> R.drawable.ic_book_cover_azw
            "doc" -> R.drawable.ic_book_cover_doc
            "docx" -> R.drawable.ic_book_cover_docx
            "txt" -> R.drawable.ic_book_cover_txt
            else -> R.drawable.ic_book_cover_blue
        }

    override fun onCleared() {
        // Closes the session before the base class clears its own state.
        repository.closeSession()
        super.onCleared()
    }
}
