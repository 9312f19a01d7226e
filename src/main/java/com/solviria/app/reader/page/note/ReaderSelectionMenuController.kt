/*
 * Owns the text-selection popup on the reader page, which is created lazily, and sends each menu
 * action either to the view model or to the callbacks the host passes in. The popup reports taps
 * through one listener object, and most handlers log, forward the data and hand over
 * hideSelectionUI so the host can close the menu and selection when it is done. Showing and
 * dismissing the popup sets and clears the SELECTION intervention source on the listen/read sync
 * manager. The translate flow does the same with TRANSLATION around a bottom sheet whose layout,
 * touch and hide requests are fed back into the same popup.
 */
package com.solviria.app.reader.page.note

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.event.ClickEvent
import app.log.ReaderLogger
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.InterventionSource
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.utils.HighlightSentenceExtractor
import com.solviria.app.reader.utils.extensions.resolveLanguage
import com.solviria.app.reader.utils.extensions.trimHighlightToFirstSentence
import com.solviria.app.reader.widget.TtsErrorCommitDialog
import com.solviria.app.resource.R
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator
import rn.translate.TranslateBottomSheetLauncher
import translatemodel.TranslateSheetArgs

internal class ReaderSelectionMenuController(
    private val context: Context,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val parentView: View,
    private val fragmentManager: FragmentManager,
    private val translateFragmentManager: FragmentManager,
    private val activityViewModel: ReaderViewModel,
    private val bookLang: String?,
    private val clearSelection: () -> Unit,
    private val onUnderline: (SelectionOperateData, () -> Unit) -> Unit = { _, _ -> },
    private val onCancelUnderline: (SelectionOperateData, () -> Unit) -> Unit = { _, _ -> },
    private val onAddNote: (SelectionOperateData) -> Unit = {},
    private val onModifyNote: (SelectionOperateData) -> Unit = {},
    private val onClickNoteText: (SelectionOperateData, () -> Unit) -> Unit = { _, _ -> },
    private val onAiConversation: (SelectionOperateData, () -> Unit) -> Unit = { _, _ -> },
    private val onHideSelectionUi: () -> Unit = {},
    private val tag: String = "ReaderSelectionMenuController"
) {
    // Created on the first showSelectionMenu call and reused after that. While it is null, every
    // public method here does nothing to a menu, and handleTouchEvent returns true.
    private var selectionMenu: SelectionMenuPopup? = null

    private fun trackAction(action: String) {
        Reader.emitAnalytics(ClickEvent(action))
    }

    // Handlers either act directly (copy, listen, report, translate) or delegate to the
    // constructor callbacks. Callbacks that take a second argument receive hideSelectionUI, so the
    // host decides when the menu and selection go away; onAddNote and onModifyNote get no such
    // hook.
    private fun createPopupListener(): SelectionMenuPopup.SelectionMenuListener {
        return object : SelectionMenuPopup.SelectionMenuListener {
            override fun onCopy(selectionText: String) {
                ReaderLogger.debug(tag, "onCopy")
                activityViewModel.handleCopySelectionText(selectionText)
                // Copy closes the menu and clears the selection at once, before the analytics
                // event is sent.
                hideSelectionUI()
                trackAction("ReaderBubble_Click_Copy")
            }

            override fun onTts(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onPlayThis")
                trackAction("ReaderBubble_Click_ListenHere")
                // The UI is hidden before the locator is resolved, so the selection is already
                // cleared when playFromTargetLocator starts.
                hideSelectionUI()
                // The locator is chosen in this order: the explicit play-this locator, then the
                // sentence nearest the selection start, then the selection locator trimmed to its
                // first sentence using the current reading source.
                val locator = data.playThisLocator
                    ?: data.selectionData.original.selectStartNearestSentenceLocator
                    ?: run {
                        val fallback = data.selectionData.locator.trimHighlightToFirstSentence(
                            activityViewModel.resolveReadingSource()
                        )
                        ReaderLogger.warn(
                            tag,
                            "onPlayThis: selectStartNearestSentenceLocator is null, " +
                                "fallback to selectionData.locator.firstUtterance"
                        )
                        fallback
                    }
                activityViewModel.playFromTargetLocator(locator)
            }

            override fun onCorrection(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onCorrect")
                // The report dialog opens over the menu, and this handler neither hides the menu
                // nor clears the selection.
                TtsErrorCommitDialog(data).show(fragmentManager, "tts_error_commit")
                trackAction("ReaderBubble_Click_ReportAudio")
            }

            override fun onEditNote(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onClickNoteText")
                this@ReaderSelectionMenuController.onClickNoteText(data, ::hideSelectionUI)
            }

            override fun onHighlight(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onUnderline")
                this@ReaderSelectionMenuController.onUnderline(data, ::hideSelectionUI)
            }

            override fun onAskAi(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onAiConversation")
                this@ReaderSelectionMenuController.onAiConversation(data, ::hideSelectionUI)
            }

            override fun onCancelHighlight(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onCancelUnderline")
                this@ReaderSelectionMenuController.onCancelUnderline(data, ::hideSelectionUI)
            }

            override fun onAddNote(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onAddNote")
                this@ReaderSelectionMenuController.onAddNote(data)
            }

            /**
             * Sets the SELECTION intervention flag, and onDismissed clears it again, so each show
             * needs a matching dismissal callback to reset the flag.
             */
            override fun onShown() {
                ReaderLogger.debug(tag, "onShow")
                activityViewModel.listenReadSyncManager.updateInterventionSource(InterventionSource.SELECTION, true)
            }

            override fun onModifyHighlight(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onModifyNote")
                this@ReaderSelectionMenuController.onModifyNote(data)
            }

            override fun onTranslate(data: SelectionOperateData) {
                ReaderLogger.debug(tag, "onTranslate")
                // The menu is dismissed before the sheet opens. While the sheet is up, it drives
                // the same popup through setSheetTop, handleTouchEvent and hideSelectionMenu.
                dismissSelectionMenu()
                showTranslateDialog(data)
            }

            override fun onDismissed(isManualDismiss: Boolean) {
                ReaderLogger.debug(tag, "onDismiss: isManualDismiss=$isManualDismiss")
                // When isManualDismiss is false, the selection is cleared here; when it is true,
                // the selection is left as it is. The intervention flag is cleared in both cases.
                if (!isManualDismiss) {
                    clearSelection()
                }
                activityViewModel.listenReadSyncManager.updateInterventionSource(InterventionSource.SELECTION, false)
            }
        }
    }

    // Uses the popup's dismiss, unlike hideSelectionMenu, which uses dismissInternal and is the
    // one the translate sheet calls.
    fun dismissSelectionMenu() {
        ReaderLogger.debug(tag, "dismissSelectionMenu")
        selectionMenu?.dismiss()
    }

    fun hideSelectionMenu() {
        selectionMenu?.dismissInternal()
    }

    // With no popup yet, the event is reported as handled (true).
    fun handleTouchEvent(event: MotionEvent): Boolean {
        return selectionMenu?.handleTouch(event) ?: true
    }

    // The order is menu, then selection, then the host hook. If no menu exists, only the last two
    // steps have an effect.
    fun hideSelectionUI() {
        ReaderLogger.debug(tag, "hideSelectionUI: dismiss menu and clear selection")
        dismissSelectionMenu()
        clearSelection()
        onHideSelectionUi()
    }

    fun isSelectionMenuShowing(): Boolean {
        // Comparing with true turns a missing popup into false.
        return selectionMenu?.isShowing() == true
    }

    fun suspendSelectionMenu() {
        selectionMenu?.resetTranslateState()
    }

    // Called from the translate sheet's onDismiss, after hideSelectionUI.
    fun releaseSelectionMenu() {
        selectionMenu?.resetTranslateState()
    }

    fun showSelectionMenu(data: SelectionOperateData) {
        ReaderLogger.debug(
            tag,
            "showSelectionMenu: playThis=${data.enablePlayThis}, copy=${data.enableCopyMenu}, " +
                "underline=${data.enableUnderlineMenu}, note=${data.enableNoteMenu}, " +
                "ttsCorrect=${data.hasTtsService}, askAi=${data.shouldShowAskAi}, " +
                "clickedHighlight=${data.clickedHighlight != null}"
        )
        // The popup and its binding are inflated only once, so the listener is also built once.
        // Later calls just pass new data to show.
        if (selectionMenu == null) {
            selectionMenu = SelectionMenuPopup(
                context = context,
                parentView = parentView,
                bookLang = bookLang,
                listener = createPopupListener()
            ).also { it.inflateBinding() }
        }
        selectionMenu?.show(data)
    }

    fun setSheetTop(sheetTop: Int) {
        // sheetTop comes from the translate sheet's requestLayout, so the popup position follows
        // the top edge of the sheet.
        selectionMenu?.updatePopupPosition(sheetTop)
    }

    // ==================== Translation ====================

    private fun showTranslateDialog(data: SelectionOperateData) {
        val selectedText = data.selectionData.getText().highlight
        // A null or empty highlight ends the flow with a toast. No sheet opens and the TRANSLATION
        // flag is not set, while the menu stays dismissed from onTranslate.
        if (selectedText.isNullOrEmpty()) {
            ReaderLogger.warn(tag, "showTranslateDialog: selection text is empty")
            ToastUtils.showShort(R.string.str_selection_empty)
            return
        }

        val selectionText = data.selectionData.getText().highlight ?: ""
        val prefix = data.selectionData.getText().before ?: ""
        val suffix = data.selectionData.getText().after ?: ""
        // Splits the before, highlight and after text into a word and its sentence. The result may
        // be null, in which case every field derived from it below becomes null.
        val result = HighlightSentenceExtractor.extractHighlight(
            prefix = prefix,
            highlightText = selectionText,
            suffix = suffix
        )
        ReaderLogger.debug(tag, "HighlightSentenceResult = $result")

        val translateWord = result?.word
        // The note's translation context is only used when a single word is selected
        var translationContext: TranslationSelectionContext? = null
        if (result?.isWord == true && !translateWord.isNullOrEmpty()) {
            translationContext = data.translationContext
        }
        // A sentence and word start taken from the note are used only when both a context and a
        // word exist. Otherwise the extractor's fullSentence and wordStartIndexInSentence are
        // sent. For example, a multi-word selection sends the extractor's sentence even if the
        // note carries a context.
        val noteTranslationText: ResolvedTranslationText? = translationContext?.let { context ->
            translateWord?.let { word -> context.resolveTranslationText(parsedWord = word) }
        }

        // Set before the sheet opens and cleared in onDismiss. That handler also closes the
        // selection, resets the translate state and launches catchUpToPlaybackPosition in the
        // lifecycle scope, so it is cancelled along with that scope.
        activityViewModel.listenReadSyncManager.updateInterventionSource(InterventionSource.TRANSLATION, true)
        TranslateBottomSheetLauncher.showTranslateSheet(
            fragmentManager = translateFragmentManager,
            args = TranslateSheetArgs(
                selectionText = result?.word,
                noteSentence = noteTranslationText?.sentence ?: result?.fullSentence,
                contentLanguageCode = activityViewModel.resolveReadingSource()?.resolveLanguage(),
                wordStartIndex = noteTranslationText?.wordStartIndex ?: result?.wordStartIndexInSentence
            ),
            requestLayout = { sheetTop -> setSheetTop(sheetTop) },
            dispatchTouchEvent = { event -> handleTouchEvent(event) },
            hideSheet = { hideSelectionMenu() },
            onDismiss = {
                ReaderLogger.debug(tag, "showTranslateDialog: dialog dismissed")
                hideSelectionUI()
                releaseSelectionMenu()
                activityViewModel.listenReadSyncManager.updateInterventionSource(InterventionSource.TRANSLATION, false)
                lifecycleScope.launch { activityViewModel.listenReadSyncManager.catchUpToPlaybackPosition() }
            },
            onSwipe = ::onTranslatePopupSwipe
        )
    }

    // Only reports analytics; other swipe types are ignored here.
    private fun onTranslatePopupSwipe(swipeType: Int) {
        // 3 is the swipe-up gesture
        if (swipeType == 3) {
            AnalyticsUtil.trackClick("rdify_ainvest_reader_trans_transPopupSwipeUp")
        }
    }
}
