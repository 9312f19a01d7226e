package com.solviria.app.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Picks an image from the gallery or the camera, scales it down to [Options] (and crops it to the
 * aspect ratio when one is given), writes it as a JPEG in the cache and hands its file uri to the
 * callback. Must be created while the activity is being created, before it is started.
 */
class ImagePickerHelper(
    private val activity: ComponentActivity,
    lifecycleOwner: LifecycleOwner,
    private val callback: Callback,
    private val options: Options = Options(),
) {

    interface Callback {
        fun onSuccess(uri: Uri)
        fun onError(message: String)
    }

    /** Output limits; aspectWidth:aspectHeight, when both are set, is the crop ratio. */
    data class Options(
        val outputMaxWidth: Int = 1080,
        val outputMaxHeight: Int = 1080,
        val outputQuality: Int = 90,
        val aspectWidth: Float = 0f,
        val aspectHeight: Float = 0f,
    )

    private val galleryLauncher: ActivityResultLauncher<String> = activity.activityResultRegistry.register(
        "image_picker_gallery_" + UUID.randomUUID(), lifecycleOwner, ActivityResultContracts.GetContent()
    ) { uri -> if (uri == null) callback.onError("cancelled") else deliver { decodeUri(uri) } }

    private val cameraLauncher: ActivityResultLauncher<Void?> = activity.activityResultRegistry.register(
        "image_picker_camera_" + UUID.randomUUID(), lifecycleOwner, ActivityResultContracts.TakePicturePreview()
    ) { bitmap -> if (bitmap == null) callback.onError("cancelled") else deliver { bitmap } }

    /** Opens the gallery. */
    fun open() = pickFromGallery()

    fun pickFromGallery() {
        galleryLauncher.launch("image/*")
    }

    fun takePhoto() {
        cameraLauncher.launch(null)
    }

    private fun deliver(source: () -> Bitmap?) {
        val result = runCatching {
            val bitmap = source() ?: error("unreadable image")
            val out = File(activity.cacheDir, "picked_${System.currentTimeMillis()}.jpg")
            FileOutputStream(out).use { scale(bitmap).compress(Bitmap.CompressFormat.JPEG, options.outputQuality, it) }
            Uri.fromFile(out)
        }
        result.onSuccess(callback::onSuccess).onFailure { callback.onError(it.message ?: "image error") }
    }

    private fun decodeUri(uri: Uri): Bitmap? =
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    /** Crops to the aspect ratio (centered) when set, then fits inside the maximum size. */
    internal fun scale(bitmap: Bitmap): Bitmap {
        var source = bitmap
        if (options.aspectWidth > 0f && options.aspectHeight > 0f) {
            val ratio = options.aspectWidth / options.aspectHeight
            val width = source.width
            val height = source.height
            if (width.toFloat() / height > ratio) {
                val newWidth = (height * ratio).toInt().coerceAtLeast(1)
                source = Bitmap.createBitmap(source, (width - newWidth) / 2, 0, newWidth, height)
            } else {
                val newHeight = (width / ratio).toInt().coerceAtLeast(1)
                source = Bitmap.createBitmap(source, 0, (height - newHeight) / 2, width, newHeight)
            }
        }
        val factor = minOf(1f, options.outputMaxWidth.toFloat() / source.width, options.outputMaxHeight.toFloat() / source.height)
        if (factor >= 1f) return source
        return Bitmap.createScaledBitmap(
            source,
            (source.width * factor).toInt().coerceAtLeast(1),
            (source.height * factor).toInt().coerceAtLeast(1),
            true,
        )
    }
}
