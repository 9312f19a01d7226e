/*
 * Gives data-layer access to clone voice records through a DAO supplier that may return null. The
 * current DAO is held in a state flow, so each suspend call goes to whichever DAO was fetched
 * last. When there is no DAO, writes do nothing, reads return an empty list or null, and observers
 * get one empty list. Calling refresh() asks the supplier again.
 */
package com.solviria.feature.valnetro.impl.data.datasource.local.db

import com.solviria.feature.valnetro.impl.data.model.entity.CloneVoiceEntity
import dao.CloneVoiceDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest

class ValneTroDatabaseSource(
    private val getCloneVoiceDao: () -> CloneVoiceDao?
) : ValneTroDataSource {
    
    /**
     * The supplier runs once here, so a DAO that becomes available later is only used after
     * refresh().
     */
    private val daoFlow = MutableStateFlow(getCloneVoiceDao())
    
    override suspend fun getAll(): List<CloneVoiceEntity> {
        return daoFlow.value?.getAll() ?: emptyList()
    }
    
    override suspend fun insert(entity: CloneVoiceEntity) {
        daoFlow.value?.insert(entity)
    }
    
    override suspend fun update(entity: CloneVoiceEntity) {
        daoFlow.value?.update(entity)
    }
    
    override suspend fun deleteByIds(ids: List<String>) {
        daoFlow.value?.deleteByIds(ids)
    }
    
    override suspend fun deleteById(voiceId: String) {
        daoFlow.value?.deleteById(voiceId)
    }
    
    override suspend fun getById(voiceId: String): CloneVoiceEntity? {
        return daoFlow.value?.getById(voiceId)
    }
    
    override suspend fun insertAll(list: List<CloneVoiceEntity>) {
        // An empty list skips the DAO call entirely.
        if (list.isNotEmpty()) {
            daoFlow.value?.insertAll(list)
        }
    }
    
    override fun refresh() {
        // Assigning a new DAO makes observeAllCloneVoices drop the old stream and switch to the
        // new one. A state flow ignores an equal value, so getting the same DAO back causes no
        // re-subscription.
        daoFlow.value = getCloneVoiceDao()
    }
    
    override fun observeAllCloneVoices(): Flow<List<CloneVoiceEntity>> {
        // With a null DAO this emits a single empty list and then completes until the DAO changes.
        return daoFlow.flatMapLatest { dao ->
            dao?.observeAll() ?: kotlinx.coroutines.flow.flowOf(emptyList())
        }
    }
}
