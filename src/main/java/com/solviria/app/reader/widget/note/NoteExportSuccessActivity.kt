/*
 * Shows the result of a note export: the file name, its size in KB and a cover, with buttons to
 * save a copy or share the file. Callers go through start(), which packs a State into Intent
 * extras, and initViews rebuilds that State with parseState and renders it. Saving asks the system
 * document picker for a target Uri and then copies the exported file into it off the main thread.
 * Sharing hands the same file to other apps through a FileProvider content Uri. The night mode
 * chosen by the caller is applied in isPreCheckPassed.
 */
package com.solviria.app.reader.widget.note

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.base.ReaderBaseVMActivity
import com.solviria.app.reader.utils.defaultCoverFor
import app.reader.databinding.AbstractFileCardBinding
import app.image.source.ImageResource
import app.ui.binding.ImageResData
import app.log.ReaderLogger
import java.io.File
import java.io.FileInputStream
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteExportSuccessActivity :
    ReaderBaseVMActivity<AbstractFileCardBinding, NoteViewModel>(R.layout.dialog_note_export_success) {

    /**
     * Travels field by field as Intent extras rather than as a Parcelable. A resource id of 0
     * means the cover default derived from fileName is used.
     */
    data class State(
        val filePath: String,
        val fileName: String,
        val fileSizeBytes: Long,
        val coverPath: String = "",
        /**
         * 封面在加载过程中展示的占位图对应的颜色值/颜色资源值，
         */
        val coverPlaceholderResId: Int = 0,
        /**
         * 封面加载失败对应的颜色值/颜色资源值，
         */
        val coverErrorResId: Int = 0
    )

    /**
     * Stays null until initViews parses the launch Intent, and every handler returns early while
     * it is null.
     */
    private var exportState: State? = null

    companion object {
        private const val EXTRA_FILE_PATH = "file_path"
        private const val EXTRA_FILE_NAME = "file_name"
        private const val EXTRA_FILE_SIZE_BYTES = "file_size_bytes"
        private const val EXTRA_COVER_PATH = "cover_path"
        private const val EXTRA_COVER_PLACEHOLDER_RES_ID = "cover_placeholder_res_id"
        private const val EXTRA_COVER_ERROR_RES_ID = "cover_error_res_id"
        private const val EXTRA_READER_IS_NIGHT = "extra_reader_is_night"

        fun start(context: Context, state: State, isNight: Boolean) {
            val intent = Intent(context, NoteExportSuccessActivity::class.java).apply {
                putStateExtras(state)
                putExtra(EXTRA_READER_IS_NIGHT, isNight)
                // Starting an activity from a context that is not an Activity needs NEW_TASK,
                // otherwise startActivity throws.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        }

        private fun Intent.putStateExtras(state: State) {
            putExtra(EXTRA_FILE_PATH, state.filePath)
            putExtra(EXTRA_FILE_NAME, state.fileName)
            putExtra(EXTRA_FILE_SIZE_BYTES, state.fileSizeBytes)
            putExtra(EXTRA_COVER_PATH, state.coverPath)
            putExtra(EXTRA_COVER_PLACEHOLDER_RES_ID, state.coverPlaceholderResId)
            putExtra(EXTRA_COVER_ERROR_RES_ID, state.coverErrorResId)
        }
    }

    /**
     * Must be registered at construction time, because registerForActivityResult is only allowed
     * before the activity reaches STARTED. The launch input is the suggested document name, and
     * the callback receives null when the user cancels.
     */
    private val saveFileLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
            onFileSaveLocationPicked(uri)
        }

    override fun isPreCheckPassed(): Boolean {
        // Applied from the caller's flag before the pre-check passes. The check itself always
        // succeeds.
        setNightMode(intent.getBooleanExtra(EXTRA_READER_IS_NIGHT, false))
        return true
    }

    override fun getBindingVariableId() = -1

    private fun preInitViewBinding() {
        // Parsing must come first, because updateViews does nothing while exportState is null.
        exportState = parseState(intent)
        updateViews()
    }

    override fun isImmersiveMode(): Boolean = true

    override fun initViews() {
        preInitViewBinding()
        titleBar.visibility = View.GONE
        // 取消强制阻断系统在导航栏滑动时覆盖蒙层，仅 API 29+ 生效
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        binding.backIv.throttleClick {
            finish()
        }
        binding.btnSaveFile.throttleClick {
            // The exported file's name is offered to the picker as the default title of the new
            // document.
            val currentState = exportState ?: return@throttleClick
            saveFileLauncher.launch(currentState.fileName)
        }
        binding.btnShare.throttleClick {
            shareFile()
        }
    }

    private fun updateViews() {
        val currentState = exportState ?: return
        binding.tvFileName.text = currentState.fileName

        binding.tvFileDesc.text = getString(
            com.solviria.app.resource.R.string.str_note_list_export_success_file_desc,
            formatFileSize(currentState.fileSizeBytes)
        )

        setupRoundedCorners()
        loadCover()
    }

    private fun formatFileSize(sizeBytes: Long): String {
        // Sizes are floored at 1 KB and shown with at most one decimal: 1536 bytes gives "1.5",
        // 2048 gives "2", and 100 bytes (about 0.1 KB) gives "1".
        val sizeKb = (sizeBytes / 1024.0).coerceAtLeast(1.0)
        val formattedSize = DecimalFormat("#.#").format(sizeKb)
        return getString(com.solviria.app.resource.R.string.str_note_list_export_success_file_size_kb, formattedSize)
    }

    /**
     * The file-info panel is a blur view over its parent, and clipping to its background outline
     * makes the blur follow the background's shape. If the parent is not a ViewGroup, none of this
     * is set up.
     */
    private fun setupRoundedCorners() {
        (binding.fileInfoLayout.parent as? ViewGroup)?.let { parent ->
            binding.fileInfoLayout.setupWith(parent)
                .setBlurRadius(5f)
                .setFrameClearDrawable(binding.rootLayout.background)
            binding.fileInfoLayout.clipToOutline = true
            binding.fileInfoLayout.outlineProvider = ViewOutlineProvider.BACKGROUND
        }
    }

    /**
     * Missing extras become empty strings or 0, so a bare Intent still yields a State whose
     * resource ids fall back to the default cover.
     */
    private fun parseState(intent: Intent): State {
        return State(
            filePath = intent.getStringExtra(EXTRA_FILE_PATH).orEmpty(),
            fileName = intent.getStringExtra(EXTRA_FILE_NAME).orEmpty(),
            fileSizeBytes = intent.getLongExtra(EXTRA_FILE_SIZE_BYTES, 0L),
            coverPath = intent.getStringExtra(EXTRA_COVER_PATH).orEmpty(),
            coverPlaceholderResId = intent.getIntExtra(EXTRA_COVER_PLACEHOLDER_RES_ID, 0),
            coverErrorResId = intent.getIntExtra(EXTRA_COVER_ERROR_RES_ID, 0)
        )
    }

    private fun loadCover() {
        val currentState = exportState ?: return
        val defaultCover = currentState.fileName.defaultCoverFor()
        // For example, a State built with the default coverPlaceholderResId of 0 gets the
        // file-name-based default as its placeholder color.
        val placeholderRes = currentState.coverPlaceholderResId.takeIf { it != 0 } ?: defaultCover
        val errorRes = currentState.coverErrorResId.takeIf { it != 0 } ?: defaultCover
        val imageData = ImageResData(
            imageRes = ImageResource.DrawablePath(currentState.coverPath),
            placeholder = ImageResource.ColorSource(placeholderRes),
            error = ImageResource.ColorSource(errorRes)
        )

        GlideImageLoader.loadImage(
            context = this,
            imageResource = imageData.imageRes,
            imageView = binding.ivCover,
            placeholder = imageData.placeholder,
            error = imageData.error
        )
    }

    private fun onFileSaveLocationPicked(uri: Uri?) {
        if (uri == null) return

        writeFileToUri(uri)
    }

    /**
     * Any exception is caught by runCatching and shows the failure toast: a null output stream, a
     * missing source file or a failed copy. The use blocks close both streams whether the copy
     * succeeds or fails.
     */
    private fun writeFileToUri(uri: Uri) {
        val currentState = exportState ?: return
        lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val file = File(currentState.filePath)
                    val outputStream = contentResolver.openOutputStream(uri)
                        ?: throw IllegalStateException("Unable to open output stream")
                    outputStream.use { output ->
                        FileInputStream(file).use { input ->
                            input.copyTo(output)
                        }
                    }
                }
            }

            ToastUtils.showShort(
                if (result.isSuccess) com.solviria.app.resource.R.string.str_note_list_export_txt_save_success
                else com.solviria.app.resource.R.string.str_change_cover_save_failed
            )
        }
    }

    private fun shareFile() {
        val currentState = exportState ?: return
        val file = File(currentState.filePath)
        if (!file.exists()) {
            ReaderLogger.error(logTag, "share file failed, file not exist")
            return
        }
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants the chosen app temporary read access to the content Uri, which it could not
            // open otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(com.solviria.app.resource.R.string.str_note_list_export_txt_share_title)
            )
        )
    }
}
