/*
 * Provides a screen for typing or pasting up to 200000 characters and saving them as a book
 * through TextImportViewModel, then opening that book in the reader and closing. Edits refresh the
 * title-bar save action, and the action hands the text to the view model. The view model's saving
 * flag locks the editor and shows the count view, and the saved book id opens the reader. An id
 * that arrives while the screen is not resumed is picked up in onResume. Editor text and selection
 * are kept in the view model's snapshot fields between onSaveInstanceState and the next
 * setupListeners.
 */
package com.solviria.app.page.textimport

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import androidx.lifecycle.Lifecycle
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.uicommon.dialog.vipdialog.showCommonDialog
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import app.binding3.TextImportBinding
import app.log.ReaderLogger
import ui.titlebar.TextActionBtn
import app.image.source.ButtonState
import app.image.source.DialogUiState
import app.image.source.NavigationUiState
import app.image.source.TextSpec
import app.image.source.TextStyle

class TextImportActivity :
    BaseVMActivity<TextImportBinding, TextImportViewModel>(R.layout.activity_text_import) {
    /**
     * Assigned in initViews, which must run before setupListeners or the text watcher calls
     * updateSaveAction, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var saveAction: TextActionBtn
    /**
     * Set when the discard dialog opens and cleared by its onDismiss, so repeated back presses do
     * not stack dialogs.
     */
    private var discardDialogShown = false

    override fun getBindingVariableId(): Int = -1

    override fun setupListeners() {
        // Restores a snapshot left by onSaveInstanceState; the selection is clamped because the
        // restored text may be shorter than the saved offsets, and the snapshot is cleared so it
        // is applied only once.
        viewModel.snapshotText?.let {
            binding.editor.setText(it)
            binding.editor.setSelection(
                viewModel.selectionStart.coerceIn(0, it.length),
                viewModel.selectionEnd.coerceIn(0, it.length)
            )
            ReaderLogger.info(logTag, "restore text snapshot: length=${it.length}, selection=${binding.editor.selectionStart}-${binding.editor.selectionEnd}")
            viewModel.snapshotText = null
        }
        binding.editor.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) = updateSaveAction()
            }
        )
        viewModel.savingLiveData.observe(this) { setSavingState(it == true) }
        // Opens the book only when resumed; an id posted while paused is handled by onResume
        // instead.
        viewModel.savedBookIdLiveData.observe(this) { bookId ->
            if (bookId != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                openSavedBook(bookId)
            }
        }
        updateSaveAction()
        // Posted so the keyboard request runs on a later message-queue pass, and skipped if a save
        // started or finished meanwhile.
        binding.editor.post { showKeyboardIfIdle() }
    }

    /**
     * Returning true consumes back: always while saving, and while unsaved non-blank text would
     * otherwise be lost. Blank text or an already saved book returns false so back proceeds.
     */
    override fun isBackIntercepted(): Boolean {
        if (viewModel.savingLiveData.value == true) {
            ReaderLogger.debug(logTag, "back ignored while saving")
        } else {
            val hasSavedBook = viewModel.savedBookIdLiveData.value != null
            val hasText = !hasSavedBook && !binding.editor.text.isNullOrBlank()
            if (!hasText) return false
            // The tag lookup also catches a dialog that is still attached, for example after
            // recreation when the flag starts false again.
            if (!discardDialogShown && supportFragmentManager.findFragmentByTag("text_import_discard_dialog") == null) {
                ReaderLogger.info(logTag, "show discard dialog: length=${binding.editor.length()}")
                discardDialogShown = true
                showCommonDialog(
                    context = this,
                    dialogData = DialogUiState.ShowDialogUiState(
                        dialogId = "text_import_discard_dialog",
                        title = TextStyle.primaryStyle.copy(text = TextSpec.FromResource(com.solviria.app.resource.R.string.text_import_discard_title)),
                        description = TextStyle.secondaryStyle.copy(text = TextSpec.FromResource(com.solviria.app.resource.R.string.text_import_discard_message)),
                        positiveBtnUiState = ButtonState.warning.copy(text = TextSpec.FromResource(com.solviria.app.resource.R.string.text_import_discard), onClick = { finish() }),
                        negativeBtnUiState = ButtonState.negative.copy(text = TextSpec.FromResource(com.solviria.app.resource.R.string.text_import_continue_editing)),
                        onDismiss = { discardDialogShown = false }
                    )
                )
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Reaching resume means no recreation used the snapshot, so it is dropped rather than
        // applied later.
        viewModel.snapshotText = null
        viewModel.savedBookIdLiveData.value?.let(::openSavedBook)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored in the view model instead of outState, so the text survives only while that view
        // model instance survives.
        viewModel.snapshotText = binding.editor.text.toString()
        viewModel.selectionStart = binding.editor.selectionStart
        viewModel.selectionEnd = binding.editor.selectionEnd
        ReaderLogger.info(logTag, "save text snapshot: length=${binding.editor.length()}, selection=${binding.editor.selectionStart}-${binding.editor.selectionEnd}")
        super.onSaveInstanceState(outState)
    }

    override fun initViews() {
        titleBar.setTitleText(com.solviria.app.resource.R.string.text_import_short)
        binding.editor.filters =
            arrayOf(
                // Only shows the limit hint; the LengthFilter below does the truncation.
                InputFilter { source, start, end, dest, dstart, dend ->
                    if (dest.length - (dend - dstart) + (end - start) > 200000) {
                        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).setDurationIsLong(true).show(com.solviria.app.resource.R.string.text_import_limit_hint)
                    }
                    // Null accepts the input unchanged at this step.
                    null
                },
                InputFilter.LengthFilter(200000)
            )
        val primary = getColor(R.color.core_color_primary)
        val auxiliary = getColor(com.solviria.app.core.R.color.core_color_text_auxiliary_2)
        saveAction =
            object : TextActionBtn(this, com.solviria.app.resource.R.string.text_import_save, primary) {
                override fun handleClick(view: View) = saveText()
            }.apply {
                // Starts disabled because the editor is empty until text is entered or restored.
                setActiveWithColor(false, auxiliary)
                setEnabled(false)
            }
        titleBar.addAction(ActionDirection.RIGHT, saveAction)
    }

    private fun setSavingState(saving: Boolean) {
        // The editor stays locked after a successful save as well, not only during it.
        binding.editor.isEnabled = !saving && viewModel.savedBookIdLiveData.value == null
        binding.countText.visibility = if (saving) View.VISIBLE else View.GONE
        updateSaveAction()
    }

    private fun updateSaveAction() {
        // Saving is allowed only when idle, not yet saved, and the text has a non-whitespace
        // character.
        val canSave =
            viewModel.savingLiveData.value != true &&
                viewModel.savedBookIdLiveData.value == null &&
                !binding.editor.text.isNullOrBlank()
        saveAction.setEnabled(canSave)
        saveAction.setActive(canSave)
    }

    private fun saveText() {
        // Repeats the checks behind updateSaveAction so a click that slips past a stale button
        // state does nothing.
        if (viewModel.savingLiveData.value == true || viewModel.savedBookIdLiveData.value != null || binding.editor.text.isNullOrBlank()) {
            return
        }
        binding.editor.clearFocus()
        KeyboardUtils.hideSoftInput(binding.editor)
        viewModel.saveText(binding.editor.text.toString())
    }

    private fun openSavedBook(bookId: String) {
        ReaderLogger.info(logTag, "open saved book: bookId=$bookId")
        viewModel.openBook(this, bookId)
        // Finishes after launching the reader so this screen is not left behind it.
        finish()
    }

    private fun showKeyboardIfIdle() {
        if (viewModel.savedBookIdLiveData.value != null) return
        if (viewModel.savingLiveData.value == true) return
        KeyboardUtils.showSoftInput(binding.editor)
    }

    companion object {
        fun buildRoute(): NavigationUiState {
            return NavigationUiState(activityClass = TextImportActivity::class.java)
        }
    }
}
