/*
 * Buffers log items of type T and drives their upload on the shared upload background thread.
 * addLog posts each item onto that thread, so the buffer from createLogBuffer is filled only
 * there. startUpload, flush and resume arm SchedulerUploadTask, which checks the buffer size and,
 * when it is non-empty, posts one flush of the buffer. pause only cancels that scheduled check.
 */
package com.evtanix.android.monitor.uploads.service

import android.os.Handler
import android.os.Message
import com.evtanix.android.monitor.uploads.buffer.LogBuffer as ILogBuffer
import config.UploadConfig
import java.lang.ref.WeakReference
import thread.monitor.BackgroundThreads
import thread.monitor.MonitorHandler as HandlerThreadScheduler

import com.evtanix.android.monitor.utils.MonitorLog

abstract class BaseUploadService<T>(config: UploadConfig) : UploadService<T>, Handler.Callback {

    private val uploadInterval = config.uploadInterval

    /**
     * Lazy so that createLogBuffer runs after subclass constructors have set their own properties;
     * calling it during base-class initialization would see them uninitialized.
     */
    private val logBuffer: ILogBuffer<T> by lazy { createLogBuffer() }

    private val schedulerUploadTask: SchedulerUploadTask<T> by lazy { SchedulerUploadTask(this) }

    val handlerThreadScheduler by lazy {
        HandlerThreadScheduler(BackgroundThreads.getUploadThread(), this)
    }

    private val uploadTask by lazy {
        Runnable {
            logBuffer.flush()
        }
    }

    override fun addLog(log: T) {
        handlerThreadScheduler.post {
            logBuffer.addMessage(log)
        }
    }

    override fun startUpload(immediately: Boolean) {
        // Each start cancels any pending check before scheduling a new one, so repeated calls
        // replace the scheduled check rather than stack it.
        logBuffer.scheduleCleanup()
        handlerThreadScheduler.cancel(schedulerUploadTask)
        handlerThreadScheduler.schedule(schedulerUploadTask, uploadInterval, immediately)
    }

    override fun flush() {
        handlerThreadScheduler.cancel(schedulerUploadTask)
        handlerThreadScheduler.schedule(schedulerUploadTask, uploadInterval, true)
    }

    /**
     * Messages sent to this callback are only logged and reported as handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        MonitorLog.d(TAG, "handleMessage = $msg")
        return true
    }

    abstract fun createLogBuffer(): ILogBuffer<T>

    companion object {
        private const val TAG = "Monitor.Upload"
    }


    /**
     * 定时上传任务
     */
    private class SchedulerUploadTask<T>(service: BaseUploadService<T>) : Runnable {

        /**
         * Weak reference so a scheduled task does not keep the service alive; once the service is
         * collected the size reads as 0 and run returns early.
         */
        private val serviceRef: WeakReference<BaseUploadService<T>> = WeakReference(service)

        override fun run() {
            val size = serviceRef.get()?.logBuffer?.getSize() ?: 0
            MonitorLog.d(
                TAG,
                "${serviceRef.get()?.javaClass?.simpleName},size=$size"
            )
            if (size == 0) {
                return
            }

            serviceRef.get()?.rescheduleUpload()
        }
    }

    /**
     * 暂停上传
     */
    override fun pause() {
        MonitorLog.d(TAG, "upload service pause!")
        handlerThreadScheduler.cancel(schedulerUploadTask)
    }

    /**
     * 恢复上传
     */
    override fun resume() {
        MonitorLog.d(TAG, "upload service resume!")
        handlerThreadScheduler.cancel(schedulerUploadTask)
        handlerThreadScheduler.schedule(schedulerUploadTask, uploadInterval, false)
    }

    private fun rescheduleUpload() {
        // Removing before posting avoids queuing a second flush when the check fires again before
        // the first flush has run.
        handlerThreadScheduler.removeCallbacks(uploadTask)
        handlerThreadScheduler.post(uploadTask)
    }

}
