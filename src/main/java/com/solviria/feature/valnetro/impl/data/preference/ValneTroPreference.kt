/*
 * Keeps one boolean flag, whether the clone usage notice was accepted, in a DataStore file named
 * by the constructor. Both accessors run on the injected dispatcher, which is IO by default, and a
 * flag that was never set reads as false.
 */
package com.solviria.feature.valnetro.impl.data.preference

import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.DataStorePreference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ValneTroPreference(
    name: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : DataStoreOwner(name) {

    private val cloneUsageNoticeAcceptedPref: DataStorePreference<Boolean> by booleanPreference()

    suspend fun hasAcceptedCloneUsageNotice(): Boolean = withContext(ioDispatcher) {
        cloneUsageNoticeAcceptedPref.get() ?: false
    }

    /**
     * This class only ever stores true.
     */
    suspend fun saveCloneUsageNoticeAccepted() = withContext(ioDispatcher) {
        cloneUsageNoticeAcceptedPref.set(true)
    }

    companion object {
        const val PREFERENCE_NAME = "voice_clone_preferences"
    }
}
