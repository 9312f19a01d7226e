/*
 * Shows a centered, full-width confirmation dialog with cancel and confirm buttons and a
 * cbDontRemind checkbox. The checkbox listener stores its state in convertChecked, and confirm
 * passes that value to onConfirm before logging a click event and dismissing. Cancel calls
 * onCancel and dismisses. Callers set onConfirm and onCancel before a button is tapped, and a null
 * callback is skipped.
 */
package com.solviria.app.reader.widget

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.databinding.DataBindingUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import app.reader.databinding.DialogConfirmBinding
import app.event.ClickEvent
import app.event.ShowEvent
import app.gesture.GestureDismissData

class PdfConvertConfirmDialog : BaseDialog() {

    companion object

    private lateinit var binding: DialogConfirmBinding
    /**
     * Mirrors cbDontRemind and stays false unless the box is toggled, so confirming with the box
     * untouched passes false.
     */
    private var convertChecked: Boolean = false

    var onConfirm: ((Boolean) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    override fun getLayoutId() = R.layout.dialog_pdf_convert_confirm

    override fun onDialogAttached() {
        isCancelable = true
        dialog?.window?.setGravity(Gravity.CENTER)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // This must run before bindListeners, which reads the lateinit binding and would throw if
        // it were unset.
        binding = DataBindingUtil.bind<DialogConfirmBinding>(contentView)!!
        bindListeners()
    }

    fun onDismissed() = Unit

    override fun getGestureDismissData() = GestureDismissData()

    override fun initWindow() {
        super.initWindow()
        dialog?.window?.apply {
            attributes = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    private fun bindListeners() {
        binding.btnCancel.throttleClick { handleCancel(it) }
        binding.btnConfirm.throttleClick { handleConfirm(it) }
        binding.cbDontRemind.setOnCheckedChangeListener { button, isChecked ->
            handleCheckedChange(button, isChecked)
        }
    }

    private fun handleCancel(view: View) {
        onCancel?.invoke()
        dismiss()
    }

    private fun handleConfirm(view: View) {
        // Only the two buttons reach the callbacks, so closing the dialog by back press or outside
        // touch (isCancelable) calls neither onConfirm nor onCancel.
        onConfirm?.invoke(convertChecked)
        Reader.emitAnalytics(ClickEvent("Reader_Click_SwitchToPDF"))
        dismiss()
    }

    private fun handleCheckedChange(buttonView: CompoundButton, isChecked: Boolean) {
        convertChecked = isChecked
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so one dialog instance can send the show event more than
        // once.
        Reader.emitAnalytics(ShowEvent("Reader_Show_ConvertConfirm"))
    }
}
