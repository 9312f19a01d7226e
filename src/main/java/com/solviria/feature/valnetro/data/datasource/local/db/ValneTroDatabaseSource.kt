/*
 * Wraps a CloneVoiceDao obtained from a supplier lambda and keeps the current DAO in a
 * MutableStateFlow. Each one-shot operation goes through runDbOperation, which reads the current
 * DAO and turns a missing DAO or a thrown exception into null. Reads then fall back to an empty
 * list or null, and writes silently do nothing. observeAllCloneVoices follows daoState, so
 * clearDao and refreshDao switch any active collectors to an empty stream or to the new DAO's
 * stream.
 */
package com.solviria.feature.valnetro.data.datasource.local.db

import app.log.ReaderLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import valnetro.db.CloneVoiceDao
import valnetro.model.CloneVoiceEntity

class ValneTroDatabaseSource(
    private val getCloneVoiceDao: () -> CloneVoiceDao?,
) : ValneTroDataSource {
    /**
     * Seeded by calling the supplier once at construction. Because StateFlow ignores equal values,
     * a refresh that returns the same DAO does not restart observers.
     */
    private val daoState = MutableStateFlow<CloneVoiceDao?>(getCloneVoiceDao())

    /**
     * An empty list here can mean an empty table, no DAO, or a failed query.
     */
    override suspend fun getAll(): List<CloneVoiceEntity> = runDbOperation { it.getAll() } ?: emptyList()

    override suspend fun upsertAll(list: List<CloneVoiceEntity>) {
        // An empty list skips the DAO call entirely.
        if (list.isNotEmpty()) runDbOperation { it.upsertAll(list) }
    }

    /**
     * The elvis to Unit keeps the return type Unit when runDbOperation yields null.
     */
    override suspend fun deleteByVoiceIds(ids: List<String>) = runDbOperation { it.deleteByVoiceIds(ids) } ?: Unit

    override suspend fun update(entity: CloneVoiceEntity) = runDbOperation { it.update(entity) } ?: Unit

    override suspend fun getByVoiceId(voiceId: String): CloneVoiceEntity? = runDbOperation { it.getByVoiceId(voiceId) }

    override suspend fun insert(entity: CloneVoiceEntity) = runDbOperation { it.insert(entity) } ?: Unit

    override suspend fun deleteByVoiceId(voiceId: String) = runDbOperation { it.deleteByVoiceId(voiceId) } ?: Unit

    override fun clearDao() {
        ReaderLogger.debug(LOG_TAG, "refreshDaoToNull")
        daoState.value = null
    }

    override fun refreshDao() {
        ReaderLogger.debug(LOG_TAG, "refreshDao")
        daoState.value = getCloneVoiceDao()
    }

    override fun observeAllCloneVoices(): Flow<List<CloneVoiceEntity>> {
        // flatMapLatest cancels the previous DAO's stream whenever daoState changes.
        return daoState.flatMapLatest { dao ->
            if (dao == null) {
                flowOf(emptyList())
            } else {
                dao.observeAll()
                    .catch { e ->
                        ReaderLogger.error(LOG_TAG, "observeAllCloneVoices error", e)
                        // After an error, this inner stream completes with an empty list, which
                        // stays until daoState changes.
                        emit(emptyList())
                    }
            }
        }
    }

    // Runs the block on the current DAO; yields null when no DAO is set or the operation fails.
    private inline fun <T> runDbOperation(block: (CloneVoiceDao) -> T): T? {
        // The DAO is read once, so the block uses one instance even if clearDao runs meanwhile.
        val dao = daoState.value ?: return null
        return try {
            block(dao)
        } catch (e: IllegalStateException) {
            // An IllegalStateException is logged as a warning without its stack trace.
            ReaderLogger.warn(LOG_TAG, "DB operation failed: " + e.message)
            null
        } catch (e: Exception) {
            ReaderLogger.error(LOG_TAG, "DB operation error", e)
            null
        }
    }

    companion object {
        private const val LOG_TAG = "ValneTroDatabaseSource"
    }
}
