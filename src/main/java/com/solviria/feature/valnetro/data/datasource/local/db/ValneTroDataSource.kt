/*
 * Defines the local store for clone-voice entities: suspend reads and writes, a Flow of all rows,
 * and clearDao/refreshDao to change which DAO backs the other calls.
 */
package com.solviria.feature.valnetro.data.datasource.local.db

import kotlinx.coroutines.flow.Flow
import valnetro.model.CloneVoiceEntity

interface ValneTroDataSource {
    suspend fun getAll(): List<CloneVoiceEntity>

    suspend fun upsertAll(list: List<CloneVoiceEntity>)

    suspend fun deleteByVoiceIds(ids: List<String>)

    suspend fun update(entity: CloneVoiceEntity)

    suspend fun getByVoiceId(voiceId: String): CloneVoiceEntity?

    suspend fun insert(entity: CloneVoiceEntity)

    suspend fun deleteByVoiceId(voiceId: String)

    /**
     * In the database-backed implementation, this drops the current DAO, so later calls return
     * empty results or do nothing.
     */
    fun clearDao()

    fun refreshDao()

    fun observeAllCloneVoices(): Flow<List<CloneVoiceEntity>>
}
