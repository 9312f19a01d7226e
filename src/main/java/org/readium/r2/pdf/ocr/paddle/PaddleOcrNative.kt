/*
 * Bridges to native OCR: first use of the object loads both libraries in order, create returns a
 * Long handle, and that handle is then passed to recognize and finally to destroy.
 */
package org.readium.r2.pdf.ocr.paddle

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
internal object PaddleOcrNative {
    init {
        // 先加载底层运行时，保证 readium_ppocr_jni 动态链接可解析。
        System.loadLibrary("paddle_light_api_shared")
        System.loadLibrary("readium_ppocr_jni")
    }

    external fun create(
        detector: String,
        recognizer: String,
        labels: String,
        threads: Int,
    ): Long

    external fun recognize(
        handle: Long,
        bitmap: Bitmap,
    ): Array<PaddleOcrLine>?

    external fun destroy(handle: Long)
}
