package com.solviria.app.data.repository.serverconfig.handler

import app.log.ReaderLogger
import com.solviria.app.data.model.dto.response.OfflineTtsConfigDTO
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability

/**
 * The offline TTS tier the server opens for this device (BLOCKED, TRIAL, OPEN): a pushed tier is
 * cached and handed to [OfflineTtsDeviceCapability], where it wins over the local device probe;
 * the cached tier is applied at start until the server answers again.
 */
class OfflineTtsConfigHandler(private val appPreference: IAppPreference) {

    /** A config without a known tier changes nothing: the last tier stays. */
    suspend fun update(config: OfflineTtsConfigDTO?) {
        val tier = OfflineTtsDeviceCapability.Tier.fromName(config?.tier) ?: return
        appPreference.saveOfflineTtsCapabilityCache(tier.name)
        OfflineTtsDeviceCapability.updateTier(tier)
    }

    suspend fun loadFromLocal() {
        val cached = appPreference.getOfflineTtsCapabilityCache()
        val tier = OfflineTtsDeviceCapability.Tier.fromName(cached)
        ReaderLogger.debug("OfflineTtsConfigHandler", "loadFromLocal: cached=$cached")
        tier?.let { OfflineTtsDeviceCapability.updateTier(it) }
    }
}
