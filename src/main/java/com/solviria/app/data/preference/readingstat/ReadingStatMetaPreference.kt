/*
 * Keeps two guest reading-stat values in a DataStore whose name is passed through
 * getNameWithEnvPrefix. Clearing writes 0 instead of removing the key. The getters treat 0 as
 * unset, so a cleared value reads back as null. Reads switch to ioDispatcher, while writes call
 * set on the caller's context.
 */
package com.solviria.app.data.preference.readingstat

import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import com.solviria.app.env.EnvConfig
import app.env.EnvConfigSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReadingStatMetaPreference(
    envManager: EnvConfigSource<EnvConfig>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : IDataStoreOwner by DataStoreOwner(envManager.getNameWithEnvPrefix("reading_stat_meta_pref")), IReadingStatMetaPreference {

    private val guestUseStatisticFunTimePref by longPreference()
    private val guestTargetReadingTimeUpdatedAtPref by longPreference()

    override suspend fun clearGuestReadingStatMeta() {
        clearGuestUseStatisticFunTime()
        clearGuestTargetReadingTimeUpdatedAt()
    }

    override suspend fun clearGuestUseStatisticFunTime() {
        // After this, getGuestUseStatisticFunTime returns null, because takeIf keeps only values
        // above 0.
        guestUseStatisticFunTimePref.set(0)
    }

    override suspend fun clearGuestTargetReadingTimeUpdatedAt() {
        guestTargetReadingTimeUpdatedAtPref.set(0)
    }

    // A stored value of 0 or less counts as unset
    override suspend fun getGuestUseStatisticFunTime(): Long? = withContext(ioDispatcher) {
        guestUseStatisticFunTimePref.get()?.takeIf { it > 0 }
    }

    override suspend fun saveGuestUseStatisticFunTime(timeSeconds: Long) {
        // Saving 0 or a negative number acts like clearing, because the getter returns null for
        // it.
        guestUseStatisticFunTimePref.set(timeSeconds)
    }

    override suspend fun getGuestTargetReadingTimeUpdatedAt(): Long? = withContext(ioDispatcher) {
        guestTargetReadingTimeUpdatedAtPref.get()?.takeIf { it > 0 }
    }

    override suspend fun saveGuestTargetReadingTimeUpdatedAt(timeSeconds: Long) {
        guestTargetReadingTimeUpdatedAtPref.set(timeSeconds)
    }
}
