/*
 * Saves an image to the device gallery from either a base64 data URI or an http(s) URL. Both paths
 * produce the same bytes-plus-MIME-type pair, and they reject non-image or empty content with
 * IllegalArgumentException. Download failures raise IOException. The bytes are then inserted as a
 * new MediaStore image. Downloads use OkHttp's blocking execute, so saveImage blocks the calling
 * thread.
 */
package com.solviria.app.core.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

object ImageSaver {
    /**
     * One shared client reuses connections across every download.
     */
    private val client = OkHttpClient()

    private data class ImageData(val bytes: ByteArray, val mimeType: String)

    /**
     * 解析 data:image/...;base64,... 格式的图片数据
     */
    private fun decodeDataUri(imageSource: String): ImageData {
        val delimiter = imageSource.indexOf(',')
        // Rejects both a missing comma and a comma at index 0, since the header would be empty.
        require(delimiter > 0) { "data image delimiter is missing" }

        val header = imageSource.substring(0, delimiter)
        // For "data:image/png;base64" this yields "image/png".
        val mimeType = header.substringAfter("data:").substringBefore(';')
        require(mimeType.startsWith("image/", ignoreCase = true)) { "unsupported image mime type" }
        require(header.endsWith(";base64", ignoreCase = true)) { "data image is not base64" }

        val base64Data = imageSource.substring(delimiter + 1)
        // Base64.decode throws IllegalArgumentException on malformed input, which matches the
        // other validation errors.
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
        require(bytes.isNotEmpty()) { "data image is empty" }
        return ImageData(bytes, mimeType)
    }

    /**
     * 下载远程图片（仅支持 http/https）
     */
    private fun downloadImage(imageSource: String): ImageData {
        require(imageSource.startsWith("http://") || imageSource.startsWith("https://")) {
            "image url must use http(s)"
        }
        val request = Request.Builder()
            .url(imageSource)
            .build()

        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("image download failed: ${response.message}")
            }
            val body = response.body ?: throw IllegalArgumentException("image response body is missing")
            val contentType = body.contentType()
            // Rebuilding from type and subtype drops parameters, so "image/png; charset=x" becomes
            // "image/png".
            val mimeType = contentType?.let { "${it.type}/${it.subtype}" }
                ?: throw IllegalArgumentException("image content type is missing")
            require(mimeType.startsWith("image/", ignoreCase = true)) { "response is not an image" }

            val bytes = body.bytes()
            require(bytes.isNotEmpty()) { "downloaded image is empty" }
            return ImageData(bytes, mimeType)
        }
    }

    /**
     * 根据图片来源类型获取图片数据
     */
    private fun fetchImageData(imageSource: String): ImageData {
        // Anything that is not a data image goes to downloadImage, which rejects non-http(s)
        // strings.
        return if (imageSource.startsWith("data:image/", ignoreCase = true)) {
            decodeDataUri(imageSource)
        } else {
            downloadImage(imageSource)
        }
    }

    /**
     * 将图片保存到系统媒体库
     */
    private fun saveToMediaStore(context: Context, image: ImageData) {
        // Falls back to "jpg" when the platform has no extension for the MIME type.
        val extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(image.mimeType)
            ?: "jpg"
        // Millisecond timestamps keep names distinct across separate saves.
        val displayName = "Ralravex_${System.currentTimeMillis()}.$extension"

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, image.mimeType)
            // From Android Q the file goes to Pictures/Ralravex and stays pending, hidden from
            // other apps, until the bytes are written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Ralravex")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val resolver = context.contentResolver
        // On Q and later the row goes to the primary external volume.
        val imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
        } else {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } ?: throw IOException("create media store item failed")

        try {
            // A null stream means the provider could not open the new item.
            resolver.openOutputStream(imageUri)?.use { output ->
                output.write(image.bytes)
            } ?: throw IOException("open media store output stream failed")

            // Clearing IS_PENDING publishes the finished file to other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publishValues = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                resolver.update(imageUri, publishValues, null, null)
            }
        } catch (e: Exception) {
            // Deletes the half-written row on any failure so no empty entry stays in the gallery,
            // then rethrows.
            resolver.delete(imageUri, null, null)
            throw e
        }
    }

    /**
     * 保存图片到手机相册
     */
    fun saveImage(context: Context, imageSource: String) {
        // Fetching comes before any MediaStore row is created, so a bad source leaves nothing
        // behind.
        val image = fetchImageData(imageSource)
        saveToMediaStore(context, image)
    }
}
