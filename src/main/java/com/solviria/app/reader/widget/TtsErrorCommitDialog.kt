/*
 * A bottom-sheet dialog where the reader reports problems with spoken playback for the selected
 * passage. It builds its option list from the view model's tocItems flow, tracks the chosen
 * options plus an optional free-text "other" field, and keeps the Confirm button enabled only
 * while something is chosen. On confirm it sends analytics events with mapped error types, passes
 * the option names, the typed text and the stored locator to the view model, then dismisses
 * itself. initViews must create the adapter before bindViews' collection delivers items.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.event.ClickEvent
import app.gesture.GestureDismissData
import app.log.ReaderLogger
import app.reader.databinding.ErrorOptionsDialogBinding
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.note.SelectionOperateData
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator

class TtsErrorCommitDialog() : BaseBindingDialog<ErrorOptionsDialogBinding>() {
    // The selection's locator rides in the arguments, so a dialog the system recreates still has it.
    constructor(data: SelectionOperateData) : this() {
        arguments = bundleOf(KEY_LOCATOR to data.selectionData.locator)
    }
    private lateinit var adapter: OptionCommitAdapter
    /**
     * Read from the arguments on every access, so it requires an instance built with the
     * SelectionOperateData constructor; the `!!` throws when the key is absent.
     */
    private val locator: Locator get() = requireArguments().getParcelable(KEY_LOCATOR)!!
    private val viewModel: ReaderViewModel by activityViewModels()
    private var config: GestureDismissData = GestureDismissData()
    private var otherText: String = ""
    override fun initWindow() {
        setStyle(DialogFragment.STYLE_NORMAL, com.solviria.app.core.R.style.BottomDialogStyle)
        setCancelable(true)
        // Stored here and returned by getGestureDismissData, so the gesture-dismiss setting comes
        // from the value set in this method.
        config = GestureDismissData(true)
        dialog?.window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun getGestureDismissData() = config

    override fun bindViews() {
        lifecycleScope.launch {
            // Collection runs only while the dialog is resumed and restarts on each resume, so the
            // list is refreshed from the latest flow value after returning.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.tocItems.collect { items ->
                    val errorOptions: List<ErrorOption> = items.map { item ->
                        ErrorOption(item.code,item.name)
                    }
                    // Each emission replaces the whole option list, mapping every item's code to
                    // the option id and its name to the label, then re-checks Confirm.
                    adapter.options = errorOptions
                    checkAndUpdateButtonState()
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.layout_dialog_error_commit

    override fun initViews() {
        binding.rvErrorOptions.layoutManager = LinearLayoutManager(requireContext())
        adapter = OptionCommitAdapter {
            checkAndUpdateButtonState()
        }
        binding.rvErrorOptions.adapter = adapter
        // Start state: the "other" field is hidden and unselected and Confirm is dimmed and
        // disabled until a choice is made.
        binding.etOtherInput.visibility = View.GONE
        binding.llOtherOption.setBackgroundResource(android.R.color.transparent)
        binding.btnConfirm.isEnabled = false
        binding.btnConfirm.alpha = 0.5f
    }

    private fun bindListeners() {
        binding.ivClose.setOnClickListener { dismiss() }
        binding.btnCancel.setOnClickListener { dismiss() }
        binding.btnConfirm.setOnClickListener {
            // The typed text counts only while the field is shown, and surrounding whitespace is
            // trimmed, so an all-space entry becomes empty.
            otherText = if (binding.etOtherInput.visibility == View.VISIBLE) binding.etOtherInput.text.toString().trim() else ""
            submitErrorReport()
        }

        // The field's visibility doubles as the "other" selected state; one tap flips the
        // visibility, check icon, background and selected flag together.
        binding.llOtherOption.setOnClickListener {
            val currentlyVisible = binding.etOtherInput.visibility == View.VISIBLE
            binding.etOtherInput.visibility = if (currentlyVisible) View.GONE else View.VISIBLE
            binding.ivOtherCheckIcon.setImageResource(if (currentlyVisible) R.drawable.ic_not_check else R.drawable.ic_checked)
            binding.llOtherOption.setBackgroundResource(
                if (currentlyVisible) android.R.color.transparent else R.color.reader_tts_error_commit_item_selected_bg
            )
            binding.llOtherOption.isSelected = !currentlyVisible
            checkAndUpdateButtonState()
        }

        binding.etOtherInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                checkAndUpdateButtonState()
            }
        })
    }

    private fun submitErrorReport() {
        // Display names joined by commas, for example two options named "A" and "B" give "A,B".
        val error = adapter.getSelectedOptions().joinToString(",") { it.name }
        val errorDetail = otherText
        // Option ids mapped to the analytics error types
        var errorType = adapter.getSelectedOptions().joinToString(",") {
           // An unknown id maps to an empty string, so it adds an empty entry to the joined list.
           // For example, robotic_sound and skip_word give "mechanical_noise,omission".
           when(it.id) {
               "pronunciation_error" -> "mispronunciation"
               "robotic_sound" -> "mechanical_noise"
               "bad_flow" -> "intonation"
               "skip_word" -> "omission"
               "mismatch" -> "mismatch"
               "other" -> "other_issues"
               else -> ""
           }
        }
        // Non-empty free text adds other_issues, so "mechanical_noise" becomes
        // "mechanical_noise,other_issues" and no selections give just "other_issues".
        if (otherText.isNotEmpty()) {
            if (errorType.isNotEmpty()){
                errorType += ",other_issues"
            } else {
                errorType = "other_issues"
            }
        }
        Reader.emitAnalytics( ClickEvent("Reader_Click_SubmitCorrection",
            mutableMapOf("error_type" to errorType)))
        AnalyticsUtil.trackClick("rdify_ainvest_reader_feedbackModalBar_confirmBtn", mutableMapOf("type" to errorType))
        // Dismissal runs after the submit call returns inside the coroutine, so the dialog stays
        // open while the report is handled.
        lifecycleScope.launch {
            viewModel.submitReaderErrorCollection(error, errorDetail, locator)
            dismiss()
        }
    }

    // Confirm is enabled when an option is selected or the free-text field is shown
    private fun checkAndUpdateButtonState() {
        ReaderLogger.debug(logTag, "checkAndUpdateButtonState")
        val enabled = adapter.getSelectedOptions().isNotEmpty() || binding.etOtherInput.visibility == View.VISIBLE
        binding.btnConfirm.isEnabled = enabled
        // Half alpha dims the button so the disabled state is visible.
        binding.btnConfirm.alpha = if (enabled) 1.0f else 0.5f
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached after super.onViewCreated so the binding views are ready.
        bindListeners()
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume so the bottom-sheet animation applies to the created window.
        dialog?.window?.setWindowAnimations(com.solviria.app.core.R.style.BottomDialogAnimation)
    }

    companion object {
        private const val KEY_LOCATOR = "locator"
    }

    /**
     * The id is matched against the analytics mapping in submitErrorReport, and the name is what
     * gets submitted.
     */
    data class ErrorOption(val id: String, val name: String)
}
