/*
 * Hosts the file-pick step of the clone flow. It opens the system picker for a single audio or
 * video file, with no user tap needed, once observers are set up. The returned Uri, which may be
 * null, goes to MediaFilePickViewModel.handleSelectFile, which does all validation and navigation.
 * The top and bottom bars are hidden, while the back button and loading hint are shown.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.solviria.app.core.utils.FilePickerHelper
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import valnetro.databinding.AbstractPickBinding
import app.log.ReaderLogger

class MediaFilePickFragment : BaseValneTroVMFragment<AbstractPickBinding, MediaFilePickViewModel>(
    layoutId = R.layout.fragment_media_file_pick
) {

    companion object {
        fun newInstance() = MediaFilePickFragment()
    }

    /**
     * Assigned in openFilePicker, not at construction, so it must not be read before that method
     * has run.
     */
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    private val filePickerHelper = FilePickerHelper()

    override fun getBindingVariableId(): Int = BR.mediaFilePickViewModel

    override fun shouldShowTopBar(): Boolean {
        return false
    }

    override fun shouldShowBottomBar(): Boolean {
        return false
    }

    override fun shouldShowBackButton(): Boolean {
        return true
    }

    override fun shouldShowLoadingHint(): Boolean {
        return true
    }

    override fun initObservers() {
        super.initObservers()
        // The picker is opened from observer setup, so it launches each time this setup runs
        // rather than from a button.
        openFilePicker()
    }

    override fun initListeners() {
        super.initListeners()
    }

    private fun openFilePicker() {
        ReaderLogger.debug(logTag, "openFilePicker")
        // The lambda receives the picked Uri, or null, and forwards it straight to the view model.
        filePickerLauncher = filePickerHelper.registerForSingleFile(this) { uri ->
            onFilePicked(uri)
        }
        filePickerHelper.launchSimpleFilePicker(arrayOf("audio/*", "video/*"), filePickerLauncher)
    }

    private fun onFilePicked(uri: Uri?) {
        // requireContext() is used only to read the file's metadata. String lookups in the view
        // model go through its own appContext.
        viewModel.handleSelectFile(requireContext(), uri)
    }
}
