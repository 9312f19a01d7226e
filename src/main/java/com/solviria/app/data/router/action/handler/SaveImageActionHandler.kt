/*
 * On "saveImage", checks for a non-blank url and a live FragmentActivity, then asks for
 * SaveImagePermission through PermissionManager. When permission is granted, the image is saved
 * with ImageSaver on the IO dispatcher inside applicationScope, and the mapped result goes back
 * through the callback. When it is denied, the callback gets PERMISSION_DENIED.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.log.ReaderLogger
import app.permission.PermissionManager
import com.solviria.app.core.permission.permissionimpls.SaveImagePermission
import com.solviria.app.core.utils.ImageSaver
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Save image to system album.
 */
class SaveImageActionHandler(
    private val applicationScope: CoroutineScope,
) : ActionHandler {
    override fun canHandle(action: String): Boolean {
        return action == "saveImage"
    }

    override fun handle(context: Context, request: ActionRequest) {
        // Only blank values are rejected here; ImageSaver decides later whether the source is
        // usable.
        val imageSource = request.params["url"]
        if (imageSource.isNullOrBlank()) {
            request.callback?.invoke(RouteResult.PARAM_ERROR)
            return
        }

        val hostActivity = context as? FragmentActivity
        // A finishing or destroyed activity cannot host the permission request, so the handler
        // fails early with EXECUTE_FAILED.
        if (hostActivity == null || hostActivity.isFinishing || hostActivity.isDestroyed) {
            ReaderLogger.error(TAG, "handle: activity is unavailable")
            request.callback?.invoke(RouteResult.EXECUTE_FAILED)
            return
        }

        PermissionManager.requestPermission(
            hostActivity,
            SaveImagePermission(),
            onGranted = {
                applicationScope.launch {
                    // The save runs on Dispatchers.IO and uses the application context, not the
                    // activity.
                    val result = withContext(Dispatchers.IO) {
                        saveImageToAlbum(
                            context = hostActivity.applicationContext,
                            imageSource = imageSource,
                        )
                    }
                    // The callback gets whatever saveImageToAlbum mapped, after the IO work has
                    // finished.
                    request.callback?.invoke(result)
                }
            },
            onDenied = {
                request.callback?.invoke(RouteResult.PERMISSION_DENIED)
            },
        )
    }

    /**
     * Turns ImageSaver failures into route results: IllegalArgumentException becomes PARAM_ERROR
     * and any other Exception becomes EXECUTE_FAILED. The narrower catch must come first so it is
     * the one chosen, and Throwables that are not Exceptions still propagate.
     */
    private fun saveImageToAlbum(
        context: Context,
        imageSource: String,
    ): RouteResult {
        return try {
            ImageSaver.saveImage(context, imageSource)
            RouteResult.SUCCESS
        } catch (throwable: IllegalArgumentException) {
            ReaderLogger.error(TAG, "saveImageToAlbum: invalid image source", throwable)
            RouteResult.PARAM_ERROR
        } catch (throwable: Exception) {
            ReaderLogger.error(TAG, "saveImageToAlbum: write image failed", throwable)
            RouteResult.EXECUTE_FAILED
        }
    }

    companion object {
        private const val TAG = "SaveImageActionHandler"
    }
}
