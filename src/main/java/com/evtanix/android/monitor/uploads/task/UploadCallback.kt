/*
 * Receives the final outcome of uploading one cache of type T.
 */
package com.evtanix.android.monitor.uploads.task

interface UploadCallback<T> {

    fun onSuccess(cache: T)

    fun onFailure(cache: T)

}
