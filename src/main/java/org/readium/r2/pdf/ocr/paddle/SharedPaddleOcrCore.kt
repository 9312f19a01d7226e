/*
 * Lazily creates one native OCR engine for the process and runs bitmap recognition through it. The
 * first recognize call gets the model files on the IO dispatcher, creates the engine and stores
 * its handle, and later calls reuse that handle. The handle is read and written only under a plain
 * lock, while two coroutine mutexes serialize initialization and recognition separately.
 */
package org.readium.r2.pdf.ocr.paddle

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import logging.AppLog

internal object SharedPaddleOcrCore {
    private val lock = Any()
    private val initMutex = Mutex()
    private val recognizeMutex = Mutex()
    private var nativeHandle: Long = 0L

    /**
     * The check runs before and after taking initMutex, so concurrent first callers create the
     * engine once and later callers skip the mutex.
     */
    private suspend fun initializeIfNeeded(context: Context) {
        if (isInitialized()) return

        initMutex.withLock {
            if (isInitialized()) return
            val modelFiles = withContext(Dispatchers.IO) {
                PaddleModelInstaller.getModelFiles(context.applicationContext)
            }
            // NonCancellable lets native creation finish even if the caller is cancelled, so the
            // handle it returns is still stored.
            val handle = withContext(Dispatchers.Default + NonCancellable) {
                PaddleOcrNative.create(
                    modelFiles.detector.absolutePath,
                    modelFiles.recognizer.absolutePath,
                    modelFiles.labels.absolutePath,
                    1
                )
            }
            // A zero handle means creation failed and nothing is stored, so the next call tries
            // again.
            if (handle == 0L) {
                error("PP-OCRv5 native engine initialization failed")
            }
            synchronized(lock) {
                if (nativeHandle != 0L) {
                    error("PP-OCR native engine was initialized unexpectedly")
                }
                nativeHandle = handle
            }
            AppLog.info(
                "SharedPaddleOcrCore: initialized version=ppocr-v5-mobile-paddle-lite-r28.2-2 " +
                    "threads=1"
            )
        }
    }

    private fun isInitialized(): Boolean = synchronized(lock) { nativeHandle != 0L }

    suspend fun recognize(context: Context, bitmap: Bitmap): List<PaddleOcrLine> {
        val applicationContext = context.applicationContext
        initializeIfNeeded(applicationContext)
        return withContext(Dispatchers.Default) {
            // Only one native recognize call runs at a time on the shared handle.
            recognizeMutex.withLock {
                val handle = synchronized(lock) {
                    check(nativeHandle != 0L) { "PP-OCR native engine is unavailable" }
                    nativeHandle
                }
                val output = PaddleOcrNative.recognize(handle, bitmap)
                    ?: error("PP-OCR native recognition failed")
                output.toList()
            }
        }
    }
}
