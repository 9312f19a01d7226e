/*
 * Shows a centered confirmation dialog whose title, body and confirm label come from string
 * resource ids stored in its arguments by newInstance, plus a flag that picks night or day colors.
 * onViewCreated binds the inflated content view, then setupViews reads those arguments, applies
 * text and colors, and wires the buttons. The checkbox writes its state into confirmChecked, which
 * the confirm button hands to the confirm listener before dismissing, while cancel calls its own
 * listener and dismisses. Listeners live in plain fields rather than in the arguments bundle, so
 * they must be set on the instance that is shown.
 */
package com.solviria.app.reader.widget

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import com.solviria.app.core.extensions.debounceClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.reader.R
import app.reader.databinding.DialogConfirmBinding
import app.gesture.GestureDismissData

class RemindConfirmDialog : BaseDialog() {
    companion object {
        /**
         * The keys written here must match the ones read back in setupViews; every value except
         * night_mode is an int resource id that is resolved later with resources.getText.
         */
        fun newInstance(
            titleRes: Int,
            contentRes: Int,
            sureRes: Int,
            isNightMode: Boolean,
        ) = RemindConfirmDialog().apply {
            arguments = bundleOf(
                "title" to titleRes,
                "content" to contentRes,
                "sure_txt" to sureRes,
                "night_mode" to isNightMode,
            )
        }
    }

    /**
     * Assigned in onViewCreated; touching it before then throws, because it is lateinit.
     */
    private lateinit var binding: DialogConfirmBinding
    private var onCancelListener: (() -> Unit)? = null
    /**
     * Receives the value of confirmChecked at the moment confirm is tapped.
     */
    private var onConfirmListener: ((Boolean) -> Unit)? = null

    // Checkbox state handed to the confirm listener
    private var confirmChecked = false

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // The !! makes a missing binding fail here instead of at the first view access in
        // setupViews.
        binding = DataBindingUtil.bind<DialogConfirmBinding>(contentView)!!
        // This must run after binding is assigned, since it reads every bound view.
        setupViews()
    }

    private fun setupViews() {
        // requireArguments throws if the dialog was built without arguments, and getInt returns 0
        // for a missing key, which resources.getText cannot resolve.
        val title = requireArguments().getInt("title")
        val content = requireArguments().getInt("content")
        val sureTxt = requireArguments().getInt("sure_txt")
        val isNight = requireArguments().getBoolean("night_mode")

        binding.tvTitle.setText(resources.getText(title))
        binding.tvContent.setText(resources.getText(content))
        binding.btnConfirm.setText(resources.getText(sureTxt))

        // When context is null, every color step is skipped and the layout's own colors stay, but
        // the text and click listeners are still set.
        val context = getContext()

        if (context != null) {
            // The night and day branches style the same views in the same order, differing only in
            // colors and the checkbox drawable.
            if (isNight) {
                binding.dialogCardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_27272A
                    )
                )
                binding.tvTitle.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_white
                    )
                )
                binding.tvContent.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_A1A1AA
                    )
                )
                binding.cbDontRemind.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_white
                    )
                )
                binding.cbDontRemind.setButtonDrawable(R.drawable.btn_remind_check_night)

                binding.btnCancel.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_white
                    )
                )
                // backgroundTintList recolors the button background without replacing its
                // drawable.
                binding.btnCancel.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_52525B
                    )
                )
                binding.btnConfirm.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_752BDA
                    )
                )
            } else {
                binding.dialogCardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_white
                    )
                )
                binding.tvTitle.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_text_1
                    )
                )
                binding.tvContent.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_text_2
                    )
                )
                binding.cbDontRemind.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_text_1
                    )
                )
                binding.cbDontRemind.setButtonDrawable(R.drawable.btn_remind_check_day)

                binding.btnCancel.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_text_1
                    )
                )
                binding.btnCancel.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_F5F5FA
                    )
                )
                binding.btnConfirm.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        com.solviria.app.core.R.color.core_color_8731ff
                    )
                )
            }
        }

        // The listener runs first, then the dialog dismisses; with a null listener the button only
        // dismisses.
        binding.btnCancel.debounceClick {
            onCancelListener?.invoke()
            dismiss()
        }

        binding.btnConfirm.debounceClick {
            // Example: ticking and then unticking the box leaves confirmChecked false, so the
            // listener gets false, because only the last change counts.
            onConfirmListener?.invoke(confirmChecked)
            dismiss()
        }

        // confirmChecked changes only when the user toggles the box, so it stays false until then.
        binding.cbDontRemind.setOnCheckedChangeListener { _, isChecked ->
            confirmChecked = isChecked
        }
    }

    /**
     * Passing null removes any listener; in this class only the cancel button invokes it.
     */
    fun setOnCancelListener(listener: (() -> Unit)?) {
        onCancelListener = listener
    }

    fun setOnConfirmListener(listener: ((Boolean) -> Unit)?) {
        onConfirmListener = listener
    }

    override fun initWindow() {
        // The back press can close the dialog but outside touches cannot, and neither path calls
        // onCancelListener.
        isCancelable = true
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun setupSize() {
        super.setupSize()
        // Writing the attributes back makes the window apply the new size: full width, with the
        // height fitting the content.
        dialog?.window?.attributes = dialog?.window?.attributes?.apply {
            height = WindowManager.LayoutParams.WRAP_CONTENT
            width = WindowManager.LayoutParams.MATCH_PARENT
        }
    }

    override fun getLayoutId(): Int {
        // This layout must contain the views of DialogConfirmBinding, because onViewCreated binds
        // contentView to that type.
        return R.layout.dialog_pdf_convert_confirm
    }

    override fun getGestureDismissData(): GestureDismissData = GestureDismissData()

    /**
     * Left empty because all view setup happens in setupViews, called from onViewCreated.
     */
    override fun initViews() {}
}
