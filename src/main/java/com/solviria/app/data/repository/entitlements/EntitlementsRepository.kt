/*
 * Keeps the signed-in user's entitlements in a StateFlow that is backed by a local cache tied to
 * one user and refreshed from a remote source. loadEntitlementsFromLocal fills memory from the
 * cache only when the cache's userId matches the current login. A refresh fetches remote data,
 * merges it into the in-memory list and writes memory and cache together. One Mutex serializes
 * loading, refreshing and clearing. Validity checks read memory, or first force a refresh of that
 * single code.
 */
package com.solviria.app.data.repository.entitlements

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.entitlements.EntitlementsDataSource
import com.solviria.app.data.datasource.remote.entitlements.api.EntitlementsSource
import com.solviria.app.data.model.domain.Entitlement
import com.solviria.app.data.model.mapper.toEntitlement
import com.solviria.app.data.model.mapper.toEntitlementPref
import com.solviria.app.data.model.pref.EntitlementsCachePref
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EntitlementsRepository(
    private val applicationScope: CoroutineScope,
    private val entitlementsApiDataSource: EntitlementsSource,
    private val entitlementsLocalDataSource: EntitlementsDataSource,
    private val userRepository: IUserRepository
) : IEntitlementsRepository {

    companion object {
        private const val TAG = "EntitlementsRepository"
        private const val MULTI_EMOTION_TTS_CODE = "MULTI_EMOTION_TTS"
        private const val MULTI_ROLE_TTS_CODE = "MULTI_ROLE_TTS"
    }

    /**
     * Every write to this list happens while entitlementsMutex is held, so readers of the flow
     * never see a cache write and a memory write interleaved from two refreshes.
     */
    private val _entitlementsFlow = MutableStateFlow<List<Entitlement>>(emptyList())
    override val entitlementsFlow: StateFlow<List<Entitlement>> = _entitlementsFlow.asStateFlow()
    /**
     * Kotlin's Mutex is not reentrant. Code already inside withLock must call
     * refreshEntitlementsLocked or clearEntitlementsLocked, not the public refreshEntitlementsNow
     * or clearEntitlements, or it would suspend forever on its own lock.
     */
    private val entitlementsMutex = Mutex()

    /**
     * Reads the current snapshot without taking the lock, so during a refresh it returns the list
     * from before that refresh.
     */
    override fun getEntitlements(): List<Entitlement> {
        val entitlements = _entitlementsFlow.value
        ReaderLogger.debug(TAG, "getEntitlements: size=${entitlements.size}")
        return entitlements
    }

    override suspend fun isMultiEmotionTtsValid(forceRefresh: Boolean): Result<Boolean> {
        val result = isEntitlementValid(MULTI_EMOTION_TTS_CODE, forceRefresh)
        return result
    }

    override suspend fun isMultiRoleTtsValid(forceRefresh: Boolean): Result<Boolean> {
        return isEntitlementValid(MULTI_ROLE_TTS_CODE, forceRefresh)
    }

    override suspend fun loadEntitlementsFromLocal() {
        entitlementsMutex.withLock {
            val loginInfo = userRepository.loginInfo
            ReaderLogger.info(TAG, "loadEntitlementsFromLocal: loginType=${loginInfo.loginType}, userId=${loginInfo.userId}")
            // Each early exit empties memory, so entitlements from a previous session never stay
            // visible after logout or when no cache exists.
            if (!loginInfo.isLoggedIn) {
                ReaderLogger.warn(TAG, "loadEntitlementsFromLocal: not logged in, clear in-memory entitlements")
                _entitlementsFlow.value = emptyList()
                return@withLock
            }
            val localEntitlement = entitlementsLocalDataSource.getEntitlementsCache()
            if (localEntitlement == null) {
                ReaderLogger.info(TAG, "loadEntitlementsFromLocal: no local cache")
                _entitlementsFlow.value = emptyList()
                return@withLock
            }
            // A cache saved for another account is deleted rather than just ignored, so a later
            // load cannot pick it up.
            if (localEntitlement.userId != loginInfo.userId) {
                ReaderLogger.warn(TAG, "loadEntitlementsFromLocal: cache user mismatch, clear cache")
                entitlementsLocalDataSource.clearEntitlementsCache()
                _entitlementsFlow.value = emptyList()
                return@withLock
            }
            _entitlementsFlow.value = localEntitlement.entitlements.map { pref -> pref.toEntitlement() }
            ReaderLogger.info(TAG, "loadEntitlementsFromLocal: hit cache, size=${_entitlementsFlow.value.size}")
        }
    }

    /**
     * Fire-and-forget: the refresh runs on applicationScope and onComplete is called once it
     * finishes, whatever the result, so callers cannot tell success from failure through the
     * callback.
     */
    override fun refreshEntitlements(codes: String?, onComplete: (() -> Unit)?) {
        ReaderLogger.info(TAG, "refreshEntitlements: start, codes=$codes")
        applicationScope.launch {
            val result = refreshEntitlementsNow(codes)
            ReaderLogger.info(TAG, "refreshEntitlements: end, result=$result")
            onComplete?.invoke()
        }
    }

    /**
     * codes is a comma-separated list of entitlement codes; null or blank means a full refresh
     * that replaces the whole list.
     */
    override suspend fun refreshEntitlementsNow(codes: String?): Result<List<Entitlement>> {
        return entitlementsMutex.withLock {
            refreshEntitlementsLocked(codes)
        }
    }

    override suspend fun clearEntitlements() {
        entitlementsMutex.withLock {
            ReaderLogger.info(TAG, "clearEntitlements: clear memory and local cache")
            _entitlementsFlow.value = emptyList()
            entitlementsLocalDataSource.clearEntitlementsCache()
        }
    }

    private suspend fun refreshEntitlementsLocked(codes: String?): Result<List<Entitlement>> {
        val loginInfo = userRepository.loginInfo
        ReaderLogger.info(TAG, "refreshEntitlementsNow: loginType=${loginInfo.loginType}, userId=${loginInfo.userId}, codes=$codes")
        if (!loginInfo.isLoggedIn) {
            ReaderLogger.warn(TAG, "refreshEntitlementsNow: not logged in, skip")
            // Returns without touching memory or cache, and the caller receives error code -1.
            return Result.Failed(-1, "not logged in")
        }

        return when (val result = entitlementsApiDataSource.getEntitlements(codes)) {
            is Result.Success -> {
                val map = result.data.map { dto -> dto.toEntitlement() }
                ReaderLogger.info(TAG, "refreshEntitlementsNow: remote success, size=${map.size}")
                val currentEntitlements = _entitlementsFlow.value
                val newEntitlements = mergeEntitlements(currentEntitlements, map, codes)
                // List equality compares the lists element by element with Entitlement.equals;
                // when nothing changed, the StateFlow and the cache write are both skipped.
                if (newEntitlements == currentEntitlements) {
                    ReaderLogger.debug(TAG, "refreshEntitlementsNow: data unchanged, skip cache update")
                    return Result.Success(newEntitlements)
                }
                persistEntitlements(loginInfo.userId, newEntitlements)
                ReaderLogger.info(TAG, "refreshEntitlementsNow: data changed, cache updated")
                Result.Success(newEntitlements)
            }

            is Result.EmptyData -> {
                ReaderLogger.warn(TAG, "refreshEntitlementsNow: remote empty data, codes=$codes")
                // An empty answer for specific codes means those codes are gone. For example, with
                // current [A, B] and codes "A", the merge yields [B], which is stored. With no
                // codes, the user has nothing, so memory and cache are cleared.
                val mergedEmpty = mergeEntitlements(_entitlementsFlow.value, emptyList(), codes)
                if (!codes.isNullOrBlank()) {
                    persistEntitlements(loginInfo.userId, mergedEmpty)
                    Result.Success(mergedEmpty)
                } else {
                    clearEntitlementsLocked()
                    Result.Success(emptyList())
                }
            }

            is Result.Error -> {
                ReaderLogger.error(TAG, "refreshEntitlementsNow: request error", result.exception)
                // Error, Failed and Idle pass through unchanged and leave the current memory and
                // cache as they were.
                result
            }

            is Result.Failed -> {
                ReaderLogger.warn(TAG, "refreshEntitlementsNow: request failed, code=${result.errorCode}, msg=${result.errorMsg}")
                result
            }

            is Result.Idle -> {
                ReaderLogger.debug(TAG, "refreshEntitlementsNow: request returned idle")
                result
            }
        }
    }

    /**
     * Sets memory before writing the cache. The cache stores the userId so that
     * loadEntitlementsFromLocal can reject it for another account.
     */
    private suspend fun persistEntitlements(
        userId: String,
        entitlements: List<Entitlement>
    ) {
        _entitlementsFlow.value = entitlements
        entitlementsLocalDataSource.saveEntitlementsCache(
            EntitlementsCachePref(
                userId = userId,
                entitlements = entitlements.map { it.toEntitlementPref() }
            )
        )
    }

    /**
     * Same as clearEntitlements but without taking the mutex, because its only caller already
     * holds it.
     */
    private suspend fun clearEntitlementsLocked() {
        ReaderLogger.info(TAG, "clearEntitlements: clear memory and local cache")
        _entitlementsFlow.value = emptyList()
        entitlementsLocalDataSource.clearEntitlementsCache()
    }

    /**
     * Looks only at memory. A missing code and a null code both yield null, which callers treat as
     * not valid.
     */
    private fun findEntitlement(entitlementCode: String?): Entitlement? {
        return entitlementsFlow.value.find { it.entitlementCode == entitlementCode }
    }

    private suspend fun isEntitlementValid(entitlementCode: String, forceRefresh: Boolean): Result<Boolean> {
        if (forceRefresh) {
            // A forced check refreshes just this code under the lock. A failed request returns the
            // failure itself instead of falling back to the in-memory value.
            return when (val result = refreshEntitlementsNow(entitlementCode)) {
                is Result.Success -> {
                    val entitlement = result.data.find { it.entitlementCode == entitlementCode }
                    Result.Success(entitlement?.valid == true)
                }
                is Result.EmptyData -> Result.Success(false)
                is Result.Failed -> result
                is Result.Error -> result
                is Result.Idle -> result
            }
        }
        // Without forceRefresh, no network call is made; an entitlement not loaded yet counts as
        // invalid.
        val entitlement = findEntitlement(entitlementCode)
        return Result.Success(entitlement?.valid == true)
    }

    // With requested codes, only those entries are replaced by the refreshed ones; otherwise the refreshed list wins.
    private fun mergeEntitlements(
        currentEntitlements: List<Entitlement>,
        refreshedEntitlements: List<Entitlement>,
        codes: String?
    ): List<Entitlement> {
        // Codes are trimmed and empty pieces dropped, so " A, ,B" becomes {A, B}. Entries kept
        // from memory come first and refreshed ones follow. For example, current [A, C] and
        // refreshed [A'] give [C, A']. A null or blank codes value gives an empty set, so the
        // refreshed list is returned as-is.
        val requestedCodes = codes?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()
        if (requestedCodes.isEmpty()) {
            return refreshedEntitlements
        }
        return currentEntitlements
            .filterNot { requestedCodes.contains(it.entitlementCode) }
            .plus(refreshedEntitlements)
    }
}
