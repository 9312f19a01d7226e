/*
 * Runs one upload of a LogCache through a MonitorUploader and reports the outcome to an
 * UploadCallback. run asks the subclass for size, payload and md5, and the uploader then calls
 * onSuccess or onFailure on this object. Network failures are retried by reposting this same
 * runnable, so subclasses keep their payload cached between attempts.
 */
package com.evtanix.android.monitor.uploads.task

import apm.ApmCounter
import app.upload.MonitorUploader
import app.upload.UploadCallback as RequestCallback
import com.evtanix.android.monitor.utils.request.exception.NetErrorException
import java.util.concurrent.TimeoutException
import app.logging.zip.LogCache
import com.evtanix.android.monitor.utils.MonitorLog

/**
 * 网络上传
 */
abstract class UploadTask(
    private val client: MonitorUploader,
    private val config: UploadTaskConfig,
    private val callback: UploadCallback<LogCache>,
    private val log: LogCache
) : Runnable, RequestCallback {

    /**
     * Counts the retries already done; with config.retryCount of 3 it goes from 0 to 3, giving
     * four attempts in all before giving up.
     */
    private var retryCount: Int = 0

    abstract fun getMd5(): String

    abstract fun getSize(): Int

    abstract fun getPayload(): String?

    abstract fun deleteLog()

    override fun run() {
        // An empty cache is reported as a failure without contacting the server.
        if (getSize() == 0) {
            callback.onFailure(log)
            return
        }
        MonitorLog.d(TAG, "FileUploadTask start!")
        try {
            getPayload()?.let {
                client.upload(it, getMd5(), this)
            }
        } catch (outOfMemory: OutOfMemoryError) {
            MonitorLog.e(
                TAG,
                outOfMemory,
                outOfMemory.message
            )
            MonitorLog.w(
                TAG,
                "run, OutOfMemoryError size:${getSize()}"
            )
            // The cache is deleted after an out-of-memory error, so the same oversized payload is
            // not tried again.
            callback.onFailure(log)
            // 删除上传文件
            deleteLog()
        }
    }

    override fun onSuccess() {
        MonitorLog.d(
            TAG,
            "FileUploadTask success! ${log.name()}"
        )
        // 删除上传文件
        deleteLog()
        // 上报处理
        callback.onSuccess(log)
    }

    override fun onFailure(e: Exception) {
        MonitorLog.i(
            TAG,
            "FileUploadTask failed! time:$retryCount, " +
                    " message:${e?.message}"
        )

        if (reachRetryCount(e)) {
            retryCount++
            config.handler.postDelayed(this, config.retryDelay)
            return
        }
        // The entries of a cache that runs out of retries or fails in another way are counted as
        // lost; the cache itself is not deleted here.
        ApmCounter.increase(MONITOR_LOST_COUNT, getSize())
        MonitorLog.d(
            TAG,
            "FileUploadTask onFailure! ${log.name()}"
        )
        // 上报处理
        callback.onFailure(log)
    }

    /**
     * 是否为网络异常且未达到重试次数
     */
    private fun reachRetryCount(e: Exception?): Boolean {
        val inNetworkException = e is NetErrorException || e is TimeoutException
        return inNetworkException && retryCount < config.retryCount
    }


    companion object {
        private const val TAG = "Monitor.UploadTask"
        private const val MONITOR_LOST_COUNT = "apm_client_monitor_lost_count"
    }
}
