package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.local.PendingFavoriteVoiceOperation
import com.solviria.app.reader.data.model.local.PendingRecentVoice
import com.solviria.app.reader.data.model.local.PendingVoicePreferenceBatch
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.local.VoicePreferenceOwnerType
import com.solviria.app.reader.data.model.local.VoicePreferenceReference
import com.solviria.app.reader.data.model.local.pendingOwnerKeys
import config.ReaderConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 阅读器相关偏好存储（DataStore）
 *
 * 承载：
 * - 阅读器偏好（进度条展示格式等）
 * - 阅读器运行期缓存（如进度条显示区间、PDF 转换气泡/提示状态等）
 * - 音色偏好的待同步队列
 */
object ReaderPreference {
    private var readerConfig: ReaderConfig? = null
    private var cachedBooleanValue: Boolean? = null
    private var cachedDoubleValue: Double? = null
    private val readerEntryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")
    private val json = Json { configureJson(this) }
    private val voicePreferenceOwnerFlow = MutableStateFlow<VoicePreferenceOwner?>(null)
    private val voicePreferenceLock = Mutex()
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    /**
     * 按播放音色 id 将旧的最近音色记录改写为对应的音色引用。
     */
    internal suspend fun resolveLegacyRecentVoices(referencesByPlaybackId: Map<String, VoicePreferenceReference>) {
        // An empty map returns before taking the lock, so nothing is read or written.
        if (referencesByPlaybackId.isEmpty()) return
        // Holding voicePreferenceLock keeps this rewrite from interleaving with other
        // voice-preference edits that use the same Mutex.
        voicePreferenceLock.withLock {
            BaseApp.getInstance().readerPreference2.edit { preferences ->
                val key = preferences[QuickStartRecentVoicesKey]
                // The legacy key is read only when the current key decodes to an empty list. The
                // result is always written to the current key, and the legacy entry is left in
                // place.
                val items = if (json.decodeIfNeeded(key, "QuickStart recent voices").isEmpty()) {
                    json.decodeIfNeeded(
                        preferences[LegacyQuickStartRecentVoicesKey],
                        "legacy QuickStart recent voices"
                    )
                } else {
                    json.decodeIfNeeded(key, "QuickStart recent voices")
                }
                // If no stored item has a matching playback id, nothing is written back.
                if (items.isEmpty()) return@edit
                if (items.none { it.rawPlaybackVoiceId in referencesByPlaybackId }) return@edit
                preferences[QuickStartRecentVoicesKey] =
                    json.encodeToString<List<QuickStartVoiceOption>>(
                        items.mapNotNull { item ->
                            val reference = referencesByPlaybackId[item.rawPlaybackVoiceId]
                            // Unmatched items are kept unchanged and in their original order. A
                            // matched item is dropped when its new local voice id is empty.
                            if (reference == null) item else item.copy(
                                voiceId = reference.toLocalVoiceId(),
                                strategyId = reference.strategyId
                            ).takeIf { it.voiceId.isNotEmpty() }
                        }
                    )
            }
        }
    }

    /** 获取 PdfConvert Balloon Shown */
    suspend fun getPdfConvertBalloonShown(): Boolean =
        BaseApp.getInstance().readerPreference2.data.first()[pdfConvertBalloonShownKey] ?: false

    /** 保存 PdfConvert Balloon Shown */
    suspend fun savePdfConvertBalloonShown(shown: Boolean) {
        BaseApp.getInstance().readerPreference2.edit { it[pdfConvertBalloonShownKey] = shown }
    }

    /** 获取 PdfConvert Finish Tip Shown */
    suspend fun getPdfConvertFinishTipShown(uriString: String): Boolean {
        val app = BaseApp.getInstance()
        // Each URI gets its own flag. The key is the base key name followed directly by the URI
        // string, with no separator, so the save path must build it the same way.
        val key = booleanPreferencesKey(pdfConvertFinishTipShownKey.name + uriString)
        return app.readerPreference2.data.first()[key] ?: false
    }

    /** 保存 PdfConvert Finish Tip Shown */
    suspend fun savePdfConvertFinishTipShown(uriString: String, shown: Boolean) {
        val app = BaseApp.getInstance()
        // This key must match the one built in getPdfConvertFinishTipShown, or the saved flag is
        // never read back.
        val key = booleanPreferencesKey(pdfConvertFinishTipShownKey.name + uriString)
        app.readerPreference2.edit { it[key] = shown }
    }

    /**
     * 获取待同步的收藏音色操作批次；仅会员身份有待同步数据。
     */
    internal suspend fun getPendingFavoriteVoiceBatches(): List<PendingVoicePreferenceBatch<PendingFavoriteVoiceOperation>> {
        // With no owner, or an owner that is not a member, this returns an empty list without
        // reading the store.
        val owner = voicePreferenceOwnerFlow.value ?: return emptyList()
        if (owner.type != VoicePreferenceOwnerType.MEMBER) return emptyList()
        val state = readVoicePreferenceStoreState()
        // There is one batch per owner key that has pending favorite operations. Owners with empty
        // lists are skipped.
        return pendingOwnerKeys(state, owner).mapNotNull { ownerKey ->
            state.accounts[ownerKey]?.pendingFavoriteOperations
                ?.takeIf { it.isNotEmpty() }
                ?.let { PendingVoicePreferenceBatch(ownerKey, it) }
        }
    }

    /**
     * 保存进度条显示区间。
     */
    suspend fun saveProgressDisplayRange(range: Int) {
        BaseApp.getInstance().readerPreference2.edit { it[progressDisplayRangeKey] = range }
    }

    /** 将最近使用的音色加入待同步队列 */
    suspend fun addPendingRecentVoice(voice: PendingRecentVoice) {
        updateAccountState { account -> appendPendingRecentVoice(voice, account) }
    }

    /**
     * 获取待同步的最近音色批次；仅会员身份有待同步数据。
     */
    internal suspend fun getPendingRecentVoiceBatches(): List<PendingVoicePreferenceBatch<PendingRecentVoice>> {
        val owner = voicePreferenceOwnerFlow.value ?: return emptyList()
        if (owner.type != VoicePreferenceOwnerType.MEMBER) return emptyList()
        val state = readVoicePreferenceStoreState()
        // Same rule as the favorites batches: each non-empty pending list becomes a batch tagged
        // with its owner key.
        return pendingOwnerKeys(state, owner).mapNotNull { ownerKey ->
            state.accounts[ownerKey]?.pendingRecentVoices
                ?.takeIf { it.isNotEmpty() }
                ?.let { PendingVoicePreferenceBatch(ownerKey, it) }
        }
    }

    /** 保存 Ai Layout Balloon Shown */
    suspend fun saveAiLayoutBalloonShown(shown: Boolean) {
        BaseApp.getInstance().readerPreference2.edit { it[aiLayoutBalloonShownKey] = shown }
    }

    /**
     * 保存进度条展示格式。
     */
    suspend fun saveProgressInfoFormat(format: Int) {
        BaseApp.getInstance().readerPreference2.edit { it[progressInfoFormatKey] = format }
    }

    /** 获取 Progress Display Range */
    suspend fun getProgressDisplayRange(): Int =
        BaseApp.getInstance().readerPreference2.data.first()[progressDisplayRangeKey] ?: 0

    /** 保存 Ai Layout Finish Tip Shown */
    suspend fun saveAiLayoutFinishTipShown(uriString: String, shown: Boolean) {
        val app = BaseApp.getInstance()
        val key = booleanPreferencesKey(aiLayoutFinishTipShownKey.name + uriString)
        app.readerPreference2.edit { it[key] = shown }
    }

    /** 保存 Rag Open Success Balloon Shown */
    suspend fun saveRagOpenSuccessBalloonShown(shown: Boolean) {
        BaseApp.getInstance().readerPreference2.edit { it[ragOpenSuccessBalloonShownKey] = shown }
    }
}
