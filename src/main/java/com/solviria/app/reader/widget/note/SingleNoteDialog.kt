/*
 * Shows one note and its quoted text in a blurred dialog that can be dragged away. newInstance
 * stores both texts in the arguments bundle, and initContent reads them back into the two text
 * views. An edit callback set through setEditAction runs when the edit icon is tapped. The edit,
 * slide-close and close icons and the accessibility dismiss action each close the dialog.
 */
package com.solviria.app.reader.widget.note

import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.solviria.app.core.extensions.throttleClick
import app.gesture.GestureDismissData
import com.solviria.app.reader.R
import app.reader.databinding.BlurDragDialogBinding
import eightbitlab.com.blurview.BlurView

class SingleNoteDialog : BaseNoteDialog<BlurDragDialogBinding>(
    R.layout.dialog_single_note,
) {
    /**
     * Held only as a field, unlike the texts kept in arguments; when null, tapping edit just
     * dismisses.
     */
    private var editAction: (() -> Unit)? = null

    companion object Factory {
        fun newInstance(
            noteText: String,
            quoteText: String,
        ): SingleNoteDialog {
            val dialog = SingleNoteDialog()
            val args = Bundle().apply {
                // These keys must match the ones initContent reads.
                putString("note_text", noteText)
                putString("quote_text", quoteText)
            }
            dialog.arguments = args
            return dialog
        }
    }

    override fun getBlurView(): BlurView = binding.blurView

    override fun getDragConfig(): GestureDismissData {
        return GestureDismissData(
            enabled = true,
            gestureRootViewResId = R.id.gestureRootView,
            scrollableViewIdRes = listOf(R.id.noteScroll, R.id.quoteScroll),
        )
    }

    override fun initContent() {
        // Without arguments the text views are left as the layout sets them.
        val arguments = arguments ?: return
        val noteText = arguments.getString("note_text").orEmpty()
        val quoteText = arguments.getString("quote_text").orEmpty()

        binding.noteTv.text = noteText
        binding.quoteTv.text = quoteText
    }

    override fun initViews() {
        super.initViews()
        ViewCompat.replaceAccessibilityAction(
            binding.gestureRootView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_DISMISS,
            getString(R.string.str_a11y_close_note),
        ) { _, _ ->
            dismiss()
            // Returning true reports the dismiss action as handled.
            true
        }
        binding.editIv.throttleClick {
            // The edit callback runs before the dialog is dismissed.
            editAction?.invoke()
            dismiss()
        }
        binding.slideCloseIv.throttleClick {
            dismiss()
        }
        binding.closeIv.throttleClick {
            dismiss()
        }
    }

    fun setEditAction(editAction: (() -> Unit)?) {
        this.editAction = editAction
    }
}
