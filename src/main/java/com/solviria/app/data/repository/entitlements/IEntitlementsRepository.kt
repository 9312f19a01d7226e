package com.solviria.app.data.repository.entitlements

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.Entitlement
import kotlinx.coroutines.flow.StateFlow

/**
 * The user's server entitlements (e.g. MULTI_ROLE_TTS, MULTI_EMOTION_TTS, ULTRA_HD_TTS): fetched from the server and cached; nothing here grants one.
 */
interface IEntitlementsRepository {
    val entitlementsFlow: StateFlow<List<Entitlement>>
    fun getEntitlements(): List<Entitlement>
    suspend fun isMultiEmotionTtsValid(forceRefresh: Boolean): Result<Boolean>
    suspend fun isMultiRoleTtsValid(forceRefresh: Boolean): Result<Boolean>
    suspend fun loadEntitlementsFromLocal()
    fun refreshEntitlements(codes: String? = null, onComplete: (() -> Unit)? = null)
    suspend fun refreshEntitlementsNow(codes: String?): Result<List<Entitlement>>
    suspend fun clearEntitlements()
}

