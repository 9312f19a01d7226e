/*
 * Takes a file that another app shares (SEND) or opens (VIEW), waits until the app container
 * reports it is initialized, and then sorts the file by its name extension and MIME type. Font
 * files go to the font importer, which shows a toast and may open home. Other files first go to
 * the route dispatcher. If the dispatcher does not handle them, they are copied into the cache
 * directory and home is opened with their file Uri. onCreate shows a non-cancelable loading
 * dialog, and each path through handleExternalIntent dismisses it and finishes the activity.
 */
package com.solviria.app.page.external

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.image.source.NavigationLauncher
import app.log.ReaderLogger
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.R
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.uicommon.dialog.vipdialog.DialogAction
import com.solviria.app.core.uicommon.dialog.vipdialog.dismissLoadingDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.showLoadingDialog
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.data.router.RouteRequest
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource
import com.solviria.app.di.AppContainer
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.reader.data.model.FontFileType
import com.solviria.app.reader.usecase.FontImportManager
import com.solviria.app.reader.usecase.FontResult
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

class ShareReceiveActivity: AppCompatActivity() {

    /**
     * Guards against a second run: repeatOnLifecycle restarts collection each time the activity is
     * started again, and the flow may emit true again.
     */
    private var stateInitialized: Boolean = false

    /**
     * Set once in onCreate, before the loading dialog is shown, and read only after a font import.
     */
    private var shouldReturnHome: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without any other activity open, return to home after a font import
        shouldReturnHome = ActivityTracker.getTopActivity() == null
        // Not cancelable, so the user cannot dismiss the dialog while the container is still
        // initializing.
        showLoadingDialog(
            DialogAction.ShowLoadingAction(
                cancelable = false
            )
        )
        // Handle the intent once the app container reports it is initialized
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarted when it starts again,
            // so false emissions only log and wait.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val appContainer = BaseApp.getInstance().container
                appContainer.observeInitialized().collect { initialized ->
                    ReaderLogger.debug(TAG, "initState: initialized=$initialized")
                    if (initialized && !stateInitialized) {
                        stateInitialized = true
                        handleExternalIntent()
                    }

                }
            }
        }
    }

    private suspend fun handleExternalIntent() {
        ReaderLogger.debug(TAG, "handleExternalIntent,intent=${intent}")
        // Null when the action is neither VIEW nor SEND or no Uri is attached; there is nothing to
        // process, so the activity closes.
        val uri = getSharedUri(intent) ?: run {
            ReaderLogger.error(TAG, "handleExternalIntent: 未获取到文件")
            dismissLoadingDialog()
            finish()
            return
        }
        try {
            val displayName = getDisplayName(uri)
            // Takes the text after the last dot, for example "Serif.ttf" gives "ttf"; a name
            // without a dot gives an empty string instead of the whole name.
            val extension = displayName?.substringAfterLast('.', "") ?: ""
            val mimeType = contentResolver.getType(uri) ?: ""
            val fileType = FontFileType.resolve(extension, mimeType)
            // A null file type sends the file down the routing path; any resolved type is treated
            // as a font import.
            if (fileType == null) {
                // The callback gets true when the dispatcher handled the Uri, which ends the work.
                // Null (no dispatcher) or false (unsupported) falls through to the copy into the
                // cache.
                routeExternalUri(uri) { handled ->
                    if (handled == true) {
                        return@routeExternalUri
                    }
                    val savedFile = copyUriToCacheFile(uri)
                    ReaderLogger.debug(TAG, "handleExternalIntent: 文件已保存: ${savedFile.name}")
                    handleFileSaved(savedFile)
                }
                // Runs as soon as routeExternalUri returns, whatever the callback received.
                dismissLoadingDialog()
                finish()
            } else {
                handleFontImport(uri)
            }
        } catch(e: Exception) {
            e.printStackTrace()
            ReaderLogger.error(TAG, "handleExternalIntent: 文件处理失败: ${e.message}")
            dismissLoadingDialog()
            finish()
        }

    }

    /**
     * Reports null when the container is not an AppContainer or has no dispatcher; otherwise the
     * dispatcher's callback reports the result.
     */
    private fun routeExternalUri(uri: Uri, onResult: (Boolean?) -> Unit) {
        val container = BaseApp.getInstance().container as? AppContainer
        val dispatcher = container?.routeDispatcher
        if (dispatcher == null) {
            onResult(null)
            return
        }

        dispatcher.dispatch(
            context = this,
            request = RouteRequest(
                url = uri.toString(),
                source = RouteSource.EXTERNAL_SCHEME,
                callback = { result ->
                    notifyRouteResult(onResult, result)
                }
            )
        )
    }

    /**
     * Throws when the resolver gives no stream; handleExternalIntent's catch then closes the
     * activity. An existing cache file with the same name is overwritten.
     */
    private fun copyUriToCacheFile(uri: Uri): File {
        val inputStream = contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法打开 Uri: $uri")
        val displayName = getDisplayName(uri) ?: "shared_${System.currentTimeMillis()}"
        // Keep only the last path segment so the file stays inside the cache directory
        val savedFile = File(cacheDir, File(displayName).name)
        inputStream.use { input ->
            FileOutputStream(savedFile).use { output ->
                input.copyTo(output)
            }
        }
        return savedFile
    }

    private suspend fun handleFontImport(uri: Uri) {
        val result = FontImportManager.importFont(
            context = this,
            uri = uri
        )
        // UnsupportedFormat and Failed share the failure message.
        when (result) {
            is FontResult.Success -> {
                ToastUtils.showShort(R.string.fonts_import_success)
            }
            FontResult.Duplicate -> {
                ToastUtils.showShort(R.string.fonts_import_duplicate)
            }
            FontResult.UnsupportedFormat,
            is FontResult.Failed -> {
                ToastUtils.showShort(R.string.fonts_import_failed)
            }
        }
        this@ShareReceiveActivity.dismissLoadingDialog()
        // Opens home only when no activity was reported on top at creation, so the user is not
        // left without a screen.
        if (shouldReturnHome) {
            NavigationLauncher.startActivity(
                HomeActivity.createRequest(),
                this@ShareReceiveActivity
            )
        }
        finish()
    }

    /**
     * VIEW takes the data Uri. SEND prefers EXTRA_STREAM and falls back to the first ClipData
     * item.
     */
    private fun getSharedUri(intent: Intent): Uri? {
        return when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> {
                val streamUri = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                )
                streamUri ?: intent.clipData?.getItemAt(0)?.uri
            }
            else -> null
        }
    }

    private fun handleFileSaved(savedFile: File) {
        val uri = getFileUri(savedFile) ?: run {
            ReaderLogger.error(TAG, "handleExternalIntent: uri is null")
            return
        }
        NavigationLauncher.startActivity(HomeActivity.createRequest(uri), this)
    }

    /**
     * For content Uris, uses the provider's DISPLAY_NAME when the column exists and a row is
     * present. Otherwise it takes the last path segment, for example "/docs/x.pdf" gives "x.pdf".
     */
    private fun getDisplayName(uri: Uri): String? {
        var name: String? = null
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index != -1 && cursor.moveToFirst()) {
                    name = cursor.getString(index)
                }
            }
        }
        if (name == null) {
            name = uri.path?.substringAfterLast('/')
        }
        return name
    }

    private fun getFileUri(savedFile: File): Uri? {
        return Uri.fromFile(savedFile)
    }

    companion object {
        private const val TAG: String = "ShareReceiveActivity"
        private fun notifyRouteResult(
            onResult: (Boolean?) -> Unit,
            result: RouteResult
        ) {
            // Any result other than UNSUPPORTED counts as handled.
            onResult(result != RouteResult.UNSUPPORTED)
        }
    }
}
