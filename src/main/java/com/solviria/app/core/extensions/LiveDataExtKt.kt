package com.solviria.app.core.extensions

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * LiveData 扩展
 */
fun <T> MutableLiveData<T>.postOrSetValue(newValue: T) {
    // Skips equal values, so observers are not notified when nothing changed.
    if (value == newValue) return
    // Only the main thread may set value directly; other threads must post.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        value = newValue
    } else {
        postValue(newValue)
    }
}

/** Sets [newValue] from any thread: directly on the main thread, posted from others. */
fun <T> MutableLiveData<T>.safeSetValue(newValue: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        value = newValue
    } else {
        postValue(newValue)
    }
}
