/*
 * Downloads HTTP files to disk through a DownloadScheduler that limits how many run at once, and
 * publishes progress, completion and failure events on one shared flow per uniqueId. download
 * registers the flow and tag, then submits a task in the background; the scheduler later runs
 * performDownload. That method validates the parameters, can probe and cache range support, and
 * retries with a growing delay, writing into a ".tmp" file that is renamed on success. Live OkHttp
 * calls, flows and tags are keyed by uniqueId and dropped when the scheduler reports a task
 * finished or when cancelByTagAndJoin ends.
 */
package com.solviria.app.core.handler.download

import app.log.ReaderLogger
import com.solviria.app.core.extensions.await
import com.solviria.app.core.handler.download.IDownloader.DownloadEvent
import com.solviria.app.core.handler.download.IDownloader.DownloadParams
import com.solviria.app.core.handler.download.IDownloader.DownloadTask
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class Downloader(
    private val client: OkHttpClient,
    maxConcurrentDownloads: Int = 10,
    rangeSupportCacheCapacity: Int = 0,
) : IDownloader {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * execute runs a whole download for one task. onTaskFinishedCallback clears that id's call,
     * flow and tag mappings but leaves submissions alone, since download removes those itself.
     */
    private val scheduler = DownloadScheduler(
        scope = scope,
        maxConcurrent = maxConcurrentDownloads,
        execute = { task -> performDownload(task.params, task.flow) },
        onTaskFinishedCallback = { task ->
            val id = task.params.uniqueId
            ReaderLogger.debug("Downloader", "onTaskFinished cleanup: id=$id")
            activeCalls.remove(id)
            activeFlows.remove(id)
            uniqueIdToTag.remove(id)
        }
    )
    /**
     * One flow per uniqueId, so a repeated download with the same id shares the existing flow
     * instead of creating a new one.
     */
    private val activeFlows = ConcurrentHashMap<String, MutableSharedFlow<DownloadEvent>>()
    private val activeCalls = ConcurrentHashMap<String, Call>()
    // Tracks submission pipeline per uniqueId so cancelByTagAndJoin can await it
    private val submissions = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    // Maps uniqueId -> tag for cancellation by tag
    private val uniqueIdToTag = ConcurrentHashMap<String, String>()

    /**
     * A negative capacity becomes 0, and 0 turns the range cache off: rangeSupportCache is then
     * null and every range check goes to the network.
     */
    private val rangeSupportCapacity = rangeSupportCacheCapacity.coerceAtLeast(0)
    private val rangeSupportCache: LinkedHashMap<String, Boolean>? =
        if (rangeSupportCapacity > 0) {
            // The third constructor argument, true, orders entries by access, so removeEldestEntry
            // drops the least recently used URL. For example, with capacity 2: add A, add B, read
            // A, then add C, and B is evicted.
            object : LinkedHashMap<String, Boolean>(
                rangeSupportCapacity,
                0.75f,
                true
            ) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean =
                    size > rangeSupportCapacity
            }
        } else {
            null
        }
    /**
     * This mutex is shared by all URLs, so range probes run one at a time even for different URLs.
     */
    private val mutex = Mutex()

    override fun download(downloadParams: DownloadParams): Flow<DownloadEvent> {
        val uniqueId = downloadParams.uniqueId
        // replay = 1 lets a collector that subscribes late still get the most recent event, such
        // as Completed.
        val flow = activeFlows.getOrPut(uniqueId) {
            MutableSharedFlow(replay = 1, extraBufferCapacity = 16)
        }
        downloadParams.tag?.let { uniqueIdToTag[uniqueId] = it }
        val task = DownloadTask(
            params = downloadParams,
            flow = flow,
            priority = downloadParams.priority
        )
        // submissions holds only the newest deferred for each id. remove(key, value) in the
        // finally block removes an entry only if a later download call has not replaced it.
        val submissionDone = CompletableDeferred<Unit>()
        submissions[uniqueId] = submissionDone
        // Submission runs inside scope, so download returns the flow without waiting for the
        // scheduler.
        scope.launch {
            try {
                scheduler.submit(task)
            } finally {
                submissionDone.complete(Unit)
                // keep only the latest
                submissions.remove(uniqueId, submissionDone)
            }
        }
        return flow.asSharedFlow()
    }

    override fun cancelByTag(tag: String) {
        ReaderLogger.info("Downloader", "cancelByTag: $tag")
        // The matching ids are copied into a list first, so cancelById works on a fixed set rather
        // than on the live map.
        uniqueIdToTag.filter { it.value == tag }.keys.toList().forEach { cancelById(it) }
    }

    /**
     * The call is cancelled at once, but the scheduler's cancel runs in a coroutine, so this
     * returns before the task has stopped. The mappings are removed later by the scheduler's
     * finish callback.
     */
    override fun cancelById(uniqueId: String) {
        ReaderLogger.info("Downloader", "cancelDownload: $uniqueId")
        // cancel okhttp call if any
        activeCalls[uniqueId]?.cancel()
        // ask scheduler to cancel the task (non-blocking)
        scope.launch { scheduler.cancel(uniqueId) }
    }

    /**
     * Cancels all tasks for [tag] and waits for them to fully terminate.
     * Use this instead of [cancelByTag] when the caller needs a completion guarantee.
     */
    suspend fun cancelByTagAndJoin(tag: String) {
        // The order matters. Joining the pending submissions first makes sure a task that is still
        // being submitted has reached the scheduler before cancelAndJoin. Otherwise that task
        // could be queued after the cancel and still run.
        val ids = uniqueIdToTag.filter { it.value == tag }.keys.toList()
        ids.forEach { activeCalls[it]?.cancel() }
        // Wait for any in-flight submission pipeline to register the queued job
        ids.mapNotNull { submissions[it] }.forEach { it.join() }
        // Join all scheduler jobs
        ids.forEach { scheduler.cancelAndJoin(it) }
        ids.forEach { id ->
            activeCalls.remove(id)
            activeFlows.remove(id)
            uniqueIdToTag.remove(id)
        }
    }

    /**
     * Reports support when the reply is 206 or Accept-Ranges starts with "bytes". Any other
     * status, or any exception, gives false. use closes the response either way.
     */
    private suspend fun checkRangeSupport(request: Request): Boolean {
        return try {
            client.newCall(request).await().use { response ->
                val is206 = response.code == 206
                val hasAcceptRanges =
                    response.header("Accept-Ranges")?.startsWith("bytes", ignoreCase = true) ?: false
                is206 || hasAcceptRanges
            }
        } catch (e: Exception) {
            ReaderLogger.warn("Downloader", "Range check failed: ${e.message}")
            false
        }
    }

    private fun getCachedRangeSupport(url: String): Boolean? {
        val cache = rangeSupportCache ?: return null
        return synchronized(cache) { cache[url] }
    }

    /**
     * The cache is checked twice: once without the lock as a fast path, and again inside the lock
     * so that a probe which finished while this call waited is reused. A GET probe is tried first
     * and a HEAD probe only if the GET says no. The result, true or false, is cached.
     */
    private suspend fun isRangeSupported(url: String): Boolean {
        getCachedRangeSupport(url)?.let { return it }
        return mutex.withLock {
            getCachedRangeSupport(url)?.let { return@withLock it }
            val supported = checkRangeSupport(
                Request.Builder()
                    .url(url)
                    .header("Range", "bytes=0-0")
                    .get()
                    .build()
            ) || checkRangeSupport(
                Request.Builder()
                    .url(url)
                    .header("Range", "bytes=0-0")
                    .head()
                    .build()
            )
            cacheRangeSupport(url, supported)
            supported
        }
    }

    private fun cacheRangeSupport(url: String, supported: Boolean) {
        rangeSupportCache?.let { synchronized(it) { it.put(url, supported) } }
    }

    /**
     * Cancellation is rethrown so the scheduler sees it. Any other exception that escapes becomes
     * a Failed event instead of propagating.
     */
    private suspend fun performDownload(
        params: DownloadParams,
        flow: MutableSharedFlow<DownloadEvent>
    ) {
        try {
            realPerformDownload(params, flow)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ReaderLogger.error("Downloader", "Download fatal error: ${e.message}", e)
            flow.emit(DownloadEvent.Failed("Unexpected error: ${e.message}"))
        }
    }

    private suspend fun realPerformDownload(
        params: DownloadParams,
        flow: MutableSharedFlow<DownloadEvent>
    ) {
        val uniqueId = params.uniqueId
        val fileUrl = params.fileUrl
        val fileName = params.downloadFileName
        // Blank parameters or a scheme other than http/https fail at once, without retries.
        if (fileUrl.isBlank() || fileName.isBlank()) {
            flow.emit(DownloadEvent.Failed("Invalid download params: fileUrl or fileName is empty (uniqueId=$uniqueId)"))
            return
        }
        if (!fileUrl.startsWith("http://") && !fileUrl.startsWith("https://")) {
            flow.emit(DownloadEvent.Failed("Invalid url: $fileUrl (must start with http/https)"))
            return
        }
        val targetFile = File(params.downloadDir, fileName)
        val tempFile = File(targetFile.absolutePath + ".tmp")
        // An existing target file counts as done; its size and content are not checked.
        if (targetFile.exists()) {
            ReaderLogger.debug("Downloader", "File already exists: $targetFile")
            flow.emit(DownloadEvent.Completed(targetFile.absolutePath))
            return
        }
        val rangeSupported = if (params.useRangeDownload) {
            isRangeSupported(fileUrl)
        } else {
            false
        }
        // There are maxRetryCount attempts in total. With 0 attempts, Failed is emitted without
        // any request.
        for (i in 0 until params.maxRetryCount) {
            try {
                val request: Request
                val startByte: Long

                if (rangeSupported) {
                    // A resumed download starts at the temp file's length. For example, a
                    // 4000-byte partial file sends "bytes=4000-".
                    startByte = if (tempFile.exists()) tempFile.length() else 0L
                    request = Request.Builder()
                        .url(fileUrl)
                        .header("Range", "bytes=$startByte-")
                        .build()
                } else {
                    // Without range support, any partial file is discarded so writing starts from
                    // byte 0.
                    if (tempFile.exists()) tempFile.delete()
                    startByte = 0L
                    request = Request.Builder().url(fileUrl).build()
                }
                val call = client.newCall(request)
                // The call is registered so cancelById and cancelByTagAndJoin can cancel it while
                // it is in flight.
                activeCalls[uniqueId] = call
                val response = call.await()
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("HTTP ${response.code} ${response.message} url=${response.request.url}")
                }
                // A server can ignore Range and answer 200 with the full body. The offset then
                // falls back to 0 and the partial file is deleted. For example, a 4000-byte temp
                // file with a 200 reply is deleted and the body is written from the start.
                val offset = if (response.code == 206) startByte else 0L
                if (offset == 0L && startByte > 0L) tempFile.delete()
                val body = response.body ?: throw IOException("Empty response body")
                // A missing or non-numeric Content-Length gives -1, meaning the total is unknown.
                val contentLength = response.header("Content-Length")?.toLongOrNull() ?: -1L
                saveToFile(
                    body,
                    tempFile,
                    offset,
                    contentLength,
                    flow
                )
                tempFile.renameTo(targetFile)
                flow.emit(DownloadEvent.Completed(targetFile.absolutePath))
                return
            } catch (e: CancellationException) {
                ReaderLogger.info("Downloader", "Download cancelled: $uniqueId")
                throw e
            } catch (e: Exception) {
                ReaderLogger.warn("Downloader", "Download retry ${i + 1} failed: ", e)
                // The delay grows linearly: 1 s, 2 s, 3 s and so on. It also runs after the last
                // attempt, before Failed is emitted.
                delay((i + 1) * 1000L)
            } finally {
                // cleanup call mapping
                activeCalls.remove(uniqueId)
            }
        }
        flow.emit(DownloadEvent.Failed("Download failed after ${params.maxRetryCount} retries"))
    }

    /**
     * Writes the body into tempFile starting at startByte through a RandomAccessFile seek, so
     * resumed bytes land after the existing data. Progress reports the bytes written so far,
     * including the resumed offset.
     */
    private suspend fun saveToFile(
        body: ResponseBody,
        tempFile: File,
        startByte: Long,
        expectedLength: Long,
        flow: MutableSharedFlow<DownloadEvent>
    ) {
        val buffer = ByteArray(64 * 1024)
        // Content-Length of a range response covers only the remaining bytes, so the resumed
        // offset is added. Example: startByte 4000 and length 6000 give total 10000. With no
        // Content-Length, total is -1 until the body ends and then becomes the bytes written.
        var total = if (expectedLength >= 0) startByte + expectedLength else -1L
        var written = startByte
        var lastEmitTime = System.currentTimeMillis()
        var lastEmittedBytes = written
        var speed = 0L
        tempFile.parentFile?.let {
            if (!it.exists()) it.mkdirs()
        }
        body.byteStream().use { inputStream ->
            RandomAccessFile(tempFile, "rw").use { raf ->
                raf.seek(startByte)
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read == -1) break
                    raf.write(buffer, 0, read)
                    written += read
                    val now = System.currentTimeMillis()
                    // Progress is throttled to about one event every 100 ms. Speed is in bytes per
                    // second: for example, 524288 bytes in 200 ms gives 524288 * 1000 / 200 =
                    // 2621440.
                    if (now - lastEmitTime > 100) {
                        val elapsed = now - lastEmitTime
                        val bytesDiff = written - lastEmittedBytes
                        speed = ((bytesDiff * 1000L) / elapsed).coerceAtLeast(0)
                        flow.emit(DownloadEvent.Progress(written, total, speed))
                        lastEmitTime = now
                        lastEmittedBytes = written
                    }
                }
                // final progress emit
                if (expectedLength < 0) total = written
                val now = System.currentTimeMillis()
                val elapsed = now - lastEmitTime
                // The last speed covers only the bytes since the previous event, and it is
                // recomputed only if time has passed and bytes were added.
                if (elapsed > 0 && total > lastEmittedBytes) {
                    speed = (((total - lastEmittedBytes) * 1000L) / elapsed).coerceAtLeast(0)
                }
                // The final event always reports written equal to total, even when the stream
                // ended before the expected length.
                flow.emit(DownloadEvent.Progress(total, total, speed))
            }
        }
    }

    companion object
}
