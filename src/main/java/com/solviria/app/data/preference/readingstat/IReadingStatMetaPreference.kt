/*
 * Declares suspend operations to read, save and clear two guest Long values measured in seconds,
 * one at a time or both together.
 */
package com.solviria.app.data.preference.readingstat

interface IReadingStatMetaPreference {
    /**
     * Resets both guest values with a single call.
     */
    suspend fun clearGuestReadingStatMeta()
    suspend fun clearGuestUseStatisticFunTime()
    suspend fun clearGuestTargetReadingTimeUpdatedAt()

    /** 访客使用统计功能的时间（秒） */
    suspend fun getGuestUseStatisticFunTime(): Long?
    suspend fun saveGuestUseStatisticFunTime(timeSeconds: Long)

    suspend fun getGuestTargetReadingTimeUpdatedAt(): Long?
    suspend fun saveGuestTargetReadingTimeUpdatedAt(timeSeconds: Long)
}
