/*
 * A dialog pinned to the bottom of the screen for writing a note on a quoted passage. newInstance
 * packs the quote, any draft text, the chapter title and an optional page number into arguments.
 * readArguments unpacks them, and bindQuote and fillPendingText display them. Every edit passes
 * through a text watcher that caps the note at 2000 characters, refreshes the submit button and
 * forwards the text to the content-changed listener. Submit hands the trimmed text to the submit
 * listener and closes the dialog, while the blank area and cancel just close it.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.resource.R
import app.reader.databinding.InputDialogBinding
import app.gesture.GestureDismissData

class EditNoteDialog : BaseDialog() {

    private var quote: String = ""
    /**
     * Draft text placed into the editor by fillPendingText, so an earlier unsaved note can be
     * resumed.
     */
    private var pendingEditNoteText: String = ""
    private var chapterTitle: String = ""
    /**
     * Null means no page was supplied; bindQuote then leaves the page label untouched.
     */
    private var pagePosition: Int? = null
    private lateinit var binding: InputDialogBinding

    private var submitListener: ((String) -> Unit)? = null
    private var contentChangedListener: ((String) -> Unit)? = null
    private var dialogConfig = GestureDismissData()

    override fun getLayoutId(): Int = com.solviria.app.reader.R.layout.dialog_edit_note
    override fun getGestureDismissData(): GestureDismissData = dialogConfig
    /**
     * Arguments are read first so fillPendingText and bindQuote see the parsed values instead of
     * the empty defaults.
     */
    override fun bindViews() {
        readArguments()
        fillPendingText()
        bindQuote()
    }

    override fun initWindow() {
        setCancelable(true)
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)  // 设置窗口底部弹出，默认在中间
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation) // 设置动画

        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        try {
            // The cast assumes the dialog layout's generated binding is InputDialogBinding; every
            // later method reads this lateinit field.
            binding = DataBindingUtil.bind<ViewDataBinding>(contentView)!! as InputDialogBinding
        } catch (e: Exception) {
            e.printStackTrace()
        }
        addTextWatcher()
        showKeyboardDelayed()
        addListenerController()
    }

    /**
     * Moving the cursor to the end lets typing continue after any restored draft.
     */
    private fun showKeyboardDelayed() {
        //延迟 200ms 后弹出键盘
        binding.noteEt.postDelayed(
            {
                KeyboardUtils.showSoftInput(binding.noteEt)
                //将光标移到最后
                binding.noteEt.setSelection(binding.noteEt.text.toString().length)
            },
            200
        )
    }

    private fun bindQuote() {
        binding.quoteChapterTv.text = chapterTitle
        // Chapter label and its icon are shown or hidden together, based only on whether the title
        // is empty.
        binding.quoteChapterTv.visibility = if (chapterTitle.isNotEmpty()) View.VISIBLE else View.GONE
        binding.quoteIconIv.visibility = if (chapterTitle.isNotEmpty()) View.VISIBLE else View.GONE
        binding.quoteTv.text = quote
        pagePosition?.let {
            // The page number is inserted as text into the format string, for example 12 becomes
            // "12".
            binding.quotePageTv.text = getString(R.string.str_reader_page_number_format, it.toString())
        }
    }

    private fun updateSubmitButton() {
        // Trimmed, so whitespace-only input such as "   " keeps submit disabled.
        val canSubmit = getInputText().isNotEmpty()
        binding.submitNoteTv.isEnabled = canSubmit
        binding.submitNoteTv.setTextColor(
            binding.submitNoteTv.context.resources.getColor(
                if (canSubmit) com.solviria.app.core.R.color.core_color_primary_btn_bg_normal
                else com.solviria.app.core.R.color.core_color_primary_btn_bg_disabled
            )
        )
    }

    private fun getInputText(): String = binding.noteEt.text.toString().trim()

    private fun onInputChanged(newText: String) {
        updateSubmitButton()
        contentChangedListener?.invoke(newText)
    }

    fun setOnContentChangedListener(l: ((String) -> Unit)?) {
        contentChangedListener = l
    }


    private fun readArguments() {
        arguments?.let {
            quote = it.getString("quote") ?: ""
            pendingEditNoteText = it.getString("initPendingEditNoteText") ?: ""
            chapterTitle = it.getString("chapterTitle") ?: ""
            // newInstance stores pagePosition only when non-null, and getInt returns 0 for a
            // missing key. Checking containsKey keeps "no page" as null instead of page 0.
            pagePosition = if (it.containsKey("pagePosition")) {  // page 可以为 null，只有 containsKey 才回收到
                it.getInt("pagePosition")
            } else null
        }
    }

    private fun fillPendingText() {
        binding.noteEt.setText(pendingEditNoteText)
    }


    private fun addTextWatcher() {
        binding.noteEt.addTextChangedListener(object : TextWatcher {
            // Persists across edits. It is set after the first truncation and cleared once the
            // text is back within the limit, so the toast shows once per overflow.
            private var showToast = false
            override fun afterTextChanged(s: Editable?) {
                // 输入超过 2000 字时截断，超限提示只弹一次
                val text = s?.let {
                    if (it.length > 2000) {
                        // The watcher is detached while the text is replaced, so setText does not
                        // re-enter afterTextChanged, and it is reattached afterwards. Pasting 2050
                        // characters keeps the first 2000 and puts the cursor at 2000.
                        binding.noteEt.removeTextChangedListener(this)
                        it.subSequence(0, 2000).toString().also { newText ->
                            binding.noteEt.setText(newText)
                            binding.noteEt.setSelection(newText.length)
                            binding.noteEt.addTextChangedListener(this)
                            if (!showToast) {
                                ToastUtils.showShort(R.string.str_a_maximum_of_characters_can_be_input)
                                showToast = true
                            }
                        }
                    } else {
                        showToast = false
                        it.toString()
                    }
                }
                // The listener gets the untrimmed, capped text, and a null Editable becomes "".
                // Submit, by contrast, sends the trimmed text.
                onInputChanged(text ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        })


    }

    private fun addListenerController() {
        // Tapping outside the form and cancel behave the same way: hide the keyboard and dismiss
        // without calling the submit listener.
        binding.blankView.throttleClick {
            KeyboardUtils.hideSoftInput(binding.noteEt)
            dismiss()
        }
        binding.cancelNoteTv.throttleClick {
            KeyboardUtils.hideSoftInput(binding.noteEt)
            dismiss()
        }

        // Reached only while the button is enabled, which updateSubmitButton allows only for
        // non-empty trimmed input.
        binding.submitNoteTv.throttleClick {
            AnalyticsUtil.trackClick("rdify_ainvest_reader_notesave_elementClick")
            KeyboardUtils.hideSoftInput(binding.noteEt)
            submitListener?.invoke(getInputText())
            dismiss()
        }

    }

    fun setOnSubmitListener(m: ((String) -> Unit)?) {
        submitListener = m
    }

    companion object {
        /**
         * A null chapterTitle is stored as null and read back as "" by readArguments, which hides
         * the chapter row.
         */
        fun newInstance(
            quote: String,
            initPendingEditNoteText: String,
            chapterTitle: String?,
            pagePosition: Int?
        ): EditNoteDialog {
            val fragment = EditNoteDialog()
            val args = Bundle().apply {
                putString("quote", quote)
                putString("initPendingEditNoteText", initPendingEditNoteText)
                putString("chapterTitle", chapterTitle)
                pagePosition?.let {
                    putInt("pagePosition", it)
                }
            }
            fragment.arguments = args
            return fragment
        }
    }
}
