/*
 * Opens the system document picker through activity-result launchers and hands the chosen Uris to
 * caller callbacks. A register method must run first, while the fragment or activity is being set
 * up, because activity-result registration has to happen before the lifecycle starts. Each
 * register method maps the result intent to a Uri or a list and records a null-delivering failure
 * callback keyed by the returned launcher. The launch methods build an ACTION_OPEN_DOCUMENT
 * intent. If launching throws, they look that launcher up, so callers get null for a cancelled
 * pick and for a launch failure alike.
 */
package com.solviria.app.core.utils

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.log.ReaderLogger

class FilePickerHelper {
    private var onFileSelected: ((Uri?) -> Unit)? = null
    private var onFilesSelected: ((List<Uri>?) -> Unit)? = null
    /**
     * Keyed by the launcher object, with one entry added per register call and none removed. Each
     * entry calls its callback with null.
     */
    private val launchFailureCallbacks = HashMap<ActivityResultLauncher<Intent>, () -> Unit>()

    fun registerForSingleFile(
        fragment: Fragment,
        onFileSelected: (Uri?) -> Unit
    ): ActivityResultLauncher<Intent> {
        this.onFileSelected = onFileSelected
        // Only the result intent's data Uri is read. A cancelled pick or a missing result intent
        // gives null.
        return fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onFileSelected(result.data?.data)
        }.also { launchFailureCallbacks[it] = { onFileSelected(null) } }
    }

    fun registerForFiles(
        context: ComponentActivity,
        onFilesSelected: (List<Uri>?) -> Unit
    ): ActivityResultLauncher<Intent> {
        this.onFilesSelected = onFilesSelected
        return context.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            // Multiple selections arrive as clip data, a single one as the intent data.
            val uris = result.data?.clipData?.let { clip ->
                (0 until clip.itemCount).map { index -> clip.getItemAt(index).uri }
            } ?: result.data?.data?.let { listOf(it) }
            // Clip data wins when present. For example, three picked items give a list of three, a
            // single pick with only data gives a one-item list, and no result intent gives null.
            onFilesSelected(uris)
        }.also { launchFailureCallbacks[it] = { onFilesSelected(null) } }
    }

    /**
     * Same result mapping as registerForFiles, but registered on a Fragment.
     */
    fun registerForFilesInFragment(
        fragment: Fragment,
        onFilesSelected: (List<Uri>?) -> Unit
    ): ActivityResultLauncher<Intent> {
        this.onFilesSelected = onFilesSelected
        return fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val uris = result.data?.clipData?.let { clip ->
                (0 until clip.itemCount).map { index -> clip.getItemAt(index).uri }
            } ?: result.data?.data?.let { listOf(it) }
            onFilesSelected(uris)
        }.also { launchFailureCallbacks[it] = { onFilesSelected(null) } }
    }


    fun launchSimpleFilePicker(
        fileTypes: Array<String>?,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            // CATEGORY_OPENABLE restricts results to documents that can be opened as streams.
            addCategory(Intent.CATEGORY_OPENABLE)
            if (fileTypes.isNullOrEmpty()) {
                type = "*/*"
            } else {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, fileTypes)
            }
        }
        try {
            launcher.launch(intent)
        } catch (e: Exception) {
            // A launch failure, such as having no document picker, reaches the launcher's
            // callback as null.
            e.printStackTrace()
            // A launcher not created by this helper has no entry, so its caller gets no callback
            // on failure.
            launchFailureCallbacks[launcher]?.invoke()
        }
    }

    fun launchMultipleFilePicker(
        fileTypes: Array<String>?,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        // The try also covers building the intent.
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                if (fileTypes.isNullOrEmpty()) {
                    type = "*/*"
                } else {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, fileTypes)
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            launcher.launch(intent)
        } catch (e: Exception) {
            ReaderLogger.error("FilePickerHelper", "openMultipleFilePicker:exception!", e)
            // Retries on the same launcher with the single-selection intent. If that also fails,
            // the failure callback delivers null once.
            launchSimpleFilePicker(fileTypes, launcher)
        }
    }

    companion object {
        private val IMAGE_TYPES = arrayOf("image/*")
        private val VIDEO_TYPES = arrayOf("video/*")
        private val AUDIO_TYPES = arrayOf("audio/*")
        private val DOCUMENT_TYPES = arrayOf(
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain"
        )
        private val PDF_TYPES = arrayOf("application/pdf")
        private val ANY_TYPES = arrayOf("*/*")
    }
}
