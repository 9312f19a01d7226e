/*
 * Retry policy for UploadTask; defaults of zero mean no retries.
 */
package com.evtanix.android.monitor.uploads.task

import android.os.Handler

interface UploadTaskConfig {
    val retryCount: Int
        get() = 0
    val retryDelay: Long
        get() = 0
    val handler: Handler
}
