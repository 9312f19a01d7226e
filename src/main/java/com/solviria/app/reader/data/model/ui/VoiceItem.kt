/*
 * Models the rows of a voice list as one sealed type: language header rows plus four kinds of
 * selectable voice, namely platform TTS voices, server voices, cloned voices and downloaded
 * offline voices. Each row carries a VoiceItemType tag. BaseVoiceItem gives every selectable voice
 * the same set of ids, name, locale and media links. voiceId, businessVoiceId and playbackVoiceId
 * are the same by default, while server and cloned voices split the playback id from the business
 * id. Most values are getters recomputed on each access; the server and clone locales are built
 * once at construction.
 */
package com.solviria.app.reader.data.model.ui

import android.speech.tts.Voice
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.manager.ResourcePrepareManager
import com.solviria.feature.valnetro.api.model.CloneVoice
import java.util.Locale

/**
 * 语音条目父类型
 */
sealed class VoiceItem(val voiceItemType: VoiceItemType) {

    /**
     * LangLabelItem does not extend this, so header rows carry only a locale.
     */
    abstract class BaseVoiceItem(voiceItemType: VoiceItemType) : VoiceItem(voiceItemType) {
        abstract val voiceId: String
        /**
         * This is nullable in the base but returns non-null values in the remote and clone
         * overrides; local and offline items keep all three ids equal.
         */
        open val businessVoiceId: String?
            get() = voiceId
        open val playbackVoiceId: String
            get() = voiceId
        abstract val voiceName: String
        abstract val countryDisplay: String?
        abstract val locale: Locale
        abstract val remoteAvatarUrl: String?
        abstract val remotePreviewUrl: String?
    }

    /**
     * 语言分隔标签条目
     *
     * @param locale 该语种的语言信息
     */
    data class LangLabelItem(val locale: Locale) : VoiceItem(VoiceItemType.LANG_LABEL)

    /**
     * 本地语音条目
     *
     * @param localVoice 本地 TTS 语音对象
     */
    data class LocalVoiceItem(val localVoice: Voice) : BaseVoiceItem(VoiceItemType.LOCAL_VOICE_ITEM) {
        /**
         * A null platform name becomes an empty id.
         */
        override val voiceId: String
            get() = localVoice.name ?: ""

        override val voiceName: String
            get() = localVoice.name ?: ""

        /**
         * With country "US" this gives "<display name> · US"; with an empty or missing country it
         * falls back to the display name alone.
         */
        override val countryDisplay: String?
            get() = if (localVoice.locale?.country?.isNotEmpty() == true) {
                "${localVoice.locale?.displayName} · ${localVoice.locale?.country}"
            } else {
                localVoice.locale?.displayName
            }

        override val locale: Locale
            get() = localVoice.locale

        /**
         * Local voices have no avatar or preview, so both links are null.
         */
        override val remoteAvatarUrl: String?
            get() = null

        override val remotePreviewUrl: String?
            get() = null
    }

    /**
     * 服务器语音条目
     *
     * @param remoteVoice 远程语音对象
     */
    data class RemoteVoiceItem(val remoteVoice: RemoteVoice) : BaseVoiceItem(VoiceItemType.REMOTE_VOICE_ITEM) {
        /**
         * This is computed once from onlyLang and onlyCountry, while the other properties are
         * re-read on each access.
         */
        override val locale: Locale = Locale(remoteVoice.onlyLang, remoteVoice.onlyCountry)
        override val voiceId: String
            get() = playbackVoiceId
        /**
         * This falls back to voiceEngine when voiceId is null or blank, so a voiceId of "  "
         * yields voiceEngine.
         */
        override val businessVoiceId: String
            get() = remoteVoice.voiceId?.ifBlank { null } ?: remoteVoice.voiceEngine
        override val playbackVoiceId: String
            get() = remoteVoice.voiceEngine
        override val voiceName: String
            get() = remoteVoice.name
        /**
         * This shows the country code, then a middle dot, then the gender.
         */
        override val countryDisplay: String
            get() = "${remoteVoice.onlyCountry} · ${remoteVoice.gender}"

        /**
         * Both links are resolved through ResourcePrepareManager on every access.
         */
        override val remoteAvatarUrl: String?
            get() = ResourcePrepareManager.getImagePath(remoteVoice)

        override val remotePreviewUrl: String?
            get() = ResourcePrepareManager.getVoicePath(remoteVoice)
    }

    /**
     * 复刻音色条目
     *
     * ttsId 作为播放标识，voiceId 作为业务标识。
     */
    data class CloneVoiceItem(val cloneVoice: CloneVoice) : BaseVoiceItem(VoiceItemType.CLONE_VOICE_ITEM) {
        /**
         * Only a language code is used, so the locale has no country.
         */
        override val locale: Locale = Locale(cloneVoice.languageCode)
        /**
         * The list id is the ttsId, while businessVoiceId returns the clone's own voiceId.
         */
        override val voiceId: String
            get() = playbackVoiceId
        override val businessVoiceId: String
            get() = cloneVoice.voiceId
        override val playbackVoiceId: String
            get() = cloneVoice.ttsId
        override val voiceName: String
            get() = cloneVoice.title
        /**
         * An empty string means cloned voices show no country line.
         */
        override val countryDisplay: String
            get() = ""

        override val remoteAvatarUrl: String?
            get() = cloneVoice.portrait

        override val remotePreviewUrl: String?
            get() = cloneVoice.getFirstDemoAudioUrlOrPath()
    }

    /** 离线语音条目 (offline-engine voice of a downloaded model) */
    data class OfflineVoiceItem(val offlineVoice: OfflineVoiceDownloadDTO) : BaseVoiceItem(VoiceItemType.OFFLINE_VOICE_ITEM) {
        override val voiceId: String
            get() = offlineVoice.voiceId
        override val voiceName: String
            get() = offlineVoice.name
        /**
         * The gender is shown in the country slot.
         */
        override val countryDisplay: String
            get() = offlineVoice.gender
        /**
         * The lang string is parsed as a BCP 47 tag on each access, so "en-US" becomes language en
         * with country US.
         */
        override val locale: Locale
            get() = Locale.forLanguageTag(offlineVoice.lang)
        override val remoteAvatarUrl: String?
            get() = offlineVoice.avatar
        override val remotePreviewUrl: String?
            get() = offlineVoice.demoFile
    }
}
