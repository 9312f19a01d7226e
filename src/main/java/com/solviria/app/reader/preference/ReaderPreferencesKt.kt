/*
 * Declares the reader settings DataStore and the typed keys kept in it, and adds list helpers for
 * voice ids that never touch the store. The helpers split ids with OfflineVoiceId.isPlaybackId.
 * combineVoiceIds and mergeVoiceIdsLimited join local ids that pass that check with remote ids
 * that fail it. transferVoicePreferences moves passing ids from one account of a
 * VoicePreferenceStoreState to another and orders them with sortByAddedAt.
 */
package com.solviria.app.reader.preference

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.solviria.app.reader.data.model.OfflineVoiceId
import com.solviria.app.reader.data.model.local.VoicePreferenceAccountState
import com.solviria.app.reader.data.model.local.VoicePreferenceStoreState

/**
 * Keeping the delegate as a single top-level val means every Context reads one DataStore for the
 * reader_prefs file. The library does not allow two active DataStores on the same file in one
 * process.
 */
private val readerPreferenceDelegate = preferencesDataStore(name = "reader_prefs")
val Context.readerPreference by readerPreferenceDelegate

val recentVoiceId = stringPreferencesKey("recent_voice_id")
val favoriteVoiceId = stringPreferencesKey("favorite_voice_id")
val pendingRecentVoices = stringPreferencesKey("pending_recent_voices")
val pendingFavoriteVoiceOperations = stringPreferencesKey("pending_favorite_voice_operations")
/**
 * Each key's type is fixed by its factory function, so reading a stored name through a key of
 * another type will not match what was written.
 */
val voicePreferenceStoreV2 = stringPreferencesKey("voice_preference_store_v2")
val recentVoiceMigrationVersion = intPreferencesKey("recent_voice_migration_version")
val remoteVoiceList = stringPreferencesKey("remote_voice_list")

val colorMode = intPreferencesKey("color_mode")
val colorModeInNight = intPreferencesKey("color_mode_in_night")

val backgroundImageHref = stringPreferencesKey("background_image_href")
val customBackgroundColorActive = booleanPreferencesKey("custom_background_color_active")
val customBackgroundColor = intPreferencesKey("custom_background_color")
// 区分模式的自定义背景色
val customBackgroundColorActiveInLight = booleanPreferencesKey("custom_background_color_active_in_light")
val customBackgroundColorActiveInNight = booleanPreferencesKey("custom_background_color_active_in_night")
val customBackgroundColorInLight = intPreferencesKey("custom_background_color_in_light")
val customBackgroundColorInNight = intPreferencesKey("custom_background_color_in_night")
// 最近使用的自定义背景色
val recentCustomBackgroundColors = stringPreferencesKey("recent_custom_background_colors")
// 自定义背景图片状态
val customBackgroundImageState = stringPreferencesKey("custom_background_image_state")
// 最近使用的自定义背景图片
val recentCustomBackgroundImages = stringPreferencesKey("recent_custom_background_images")
// 字体颜色自动跟随
val fontColorAuto = booleanPreferencesKey("font_color_auto")
val fontColor = intPreferencesKey("font_color")
val recentFontColors = stringPreferencesKey("recent_font_colors")
val recentTtsHighlightColors = stringPreferencesKey("recent_tts_highlight_colors")
val ttsDisplaySettings = stringPreferencesKey("tts_display_settings")
val isNightMode = booleanPreferencesKey("is_night_mode")
/**
 * The trailing underscore is part of the stored name, so this key and any key built from this name
 * plus a suffix are separate entries.
 */
val pdfOpenMode = stringPreferencesKey("pdf_open_mode_")
val bookVoice = stringPreferencesKey("book_voice_")
val bookVoiceUpdateTime = stringPreferencesKey("book_voice_update_time_")

val convertRemind = booleanPreferencesKey("convert_remind")
val shareDisclaimerRemind = booleanPreferencesKey("share_disclaimer_remind")
val pdfConvertBalloonShown = booleanPreferencesKey("pdf_convert_balloon_shown")
val fontPreference = stringPreferencesKey("font_preference")
val fontConfigList = stringPreferencesKey("font_config_list")
val importedFontList = stringPreferencesKey("imported_font_list")

val isRequestedIgnoreBatteryOptimizations =
    booleanPreferencesKey("is_requested_ignore_battery_optimizations")

val lastReadingMode = intPreferencesKey("last_reading_mode")

val convertBeginTime = stringPreferencesKey("convert_begin_time_")

val aiLayoutRemind = booleanPreferencesKey("ai_layout_remind")
val switchAiLayoutRemind = booleanPreferencesKey("switch_ai_layout_remind")
val switchOriginLayoutRemind = booleanPreferencesKey("switch_origin_layout_remind")
val aiLayoutBalloonShown = booleanPreferencesKey("ai_layout_balloon_shown")
val aiLayoutFinishTipShown = booleanPreferencesKey("ai_layout_finish_tip_shown_")
// PDF 转换完成提示是否已展示
val pdfConvertFinishTipShown = booleanPreferencesKey("pdf_convert_finish_tip_shown_")
val errorBarClose = booleanPreferencesKey("error_bar_close_")

/**
 * Listening time is kept under a string key, while readingTime further down uses a long key.
 */
val listeningTime = stringPreferencesKey("listening_time")

// 待展示的评分提示
val reviewRatingPromptPending = stringPreferencesKey("review_rating_prompt_pending")
// 评分提示是否已展示
val reviewRatingPromptShown = booleanPreferencesKey("review_rating_prompt_shown")

val emotionEnhancementEnabled = booleanPreferencesKey("emotion_enhancement_enabled")
val ttsHighAudioQualitySelected = booleanPreferencesKey("tts_high_audio_quality_selected")

val readingTime = longPreferencesKey("reading_time")

// RAG
val globalRagOpenKey = booleanPreferencesKey("global_rag_open_key")
val ragOpenSuccessBalloonShown = booleanPreferencesKey("rag_open_success_balloon_shown")

//阅读配置项
val nativeTextSize = intPreferencesKey("native_text_size")
val nativeLineSpacingExtra = intPreferencesKey("native_line_spacing_extra")
val nativeParagraphSpacing = intPreferencesKey("native_paragraph_spacing")
/**
 * Letter spacing is the only native_ setting stored as a string; the others use int or boolean
 * keys.
 */
val nativeLetterSpacing = stringPreferencesKey("native_letter_spacing")
val nativePaddingLr = intPreferencesKey("native_padding_lr")
val nativeTextFullJustify = booleanPreferencesKey("native_text_full_justify")
val nativeTextFont = stringPreferencesKey("native_text_font")
val nativePageAnim = intPreferencesKey("native_page_anim")
val nativeClickToPage = booleanPreferencesKey("native_click_to_page")
val nativeOneHandedMode = booleanPreferencesKey("native_one_handed_mode")

// 首行缩进偏好 key。
val firstLineIndentEnabled = booleanPreferencesKey("first_line_indent_enabled")
val tapPageTurnEnabled = booleanPreferencesKey("tap_page_turn_enabled")
val oneHandModeEnabled = booleanPreferencesKey("one_hand_mode_enabled")
val volumeKeyPageTurnEnabled = booleanPreferencesKey("volume_key_page_turn_enabled")
val lockScreenTimeoutMinutes = intPreferencesKey("lock_screen_timeout_minutes")
val showChapterTitleEnabled = booleanPreferencesKey("show_chapter_title_enabled")
val timeBatteryEnabled = booleanPreferencesKey("time_battery_enabled")
val progressDisplayRange = intPreferencesKey("progress_display_range")
val progressInfoFormat = intPreferencesKey("progress_info_format")

// 背景音偏好 key。
val backgroundMusicSource = stringPreferencesKey("background_music_source")
val backgroundMusicSoundId = stringPreferencesKey("background_music_sound_id")
val backgroundMusicSoundName = stringPreferencesKey("background_music_sound_name")
val backgroundMusicAudioUrl = stringPreferencesKey("background_music_audio_url")
val backgroundMusicVolume = intPreferencesKey("background_music_volume")

// 全局翻译偏好。
val globalTranslationTargetLanguage = stringPreferencesKey("global_translation_target_language")
val globalTranslationDisplayMode = intPreferencesKey("global_translation_display_mode")

fun combineVoiceIds(localIds: List<String>, remoteIds: List<String>): List<String> {
    // Only local ids that pass isPlaybackId are kept, and only remote ids that fail it, so each id
    // is taken from one side only. For example, with p-ids passing, local [p1, r9] and remote [p2,
    // r1, r1] give [p1, r1]. distinct keeps the first copy, so local ids come first.
    val local = localIds.filter(OfflineVoiceId::isPlaybackId)
    val remote = remoteIds.filterNot(OfflineVoiceId::isPlaybackId)
    return (local + remote).distinct()
}

fun mergeVoiceIdsLimited(
    localIds: List<String>,
    remoteIds: List<String>,
    limit: Int,
): List<String> {
    // The remote side is filtered and de-duplicated once and read through a single iterator, so
    // each remote id fills at most one slot.
    val remote = remoteIds.filterNot(OfflineVoiceId::isPlaybackId).distinct().iterator()
    val merged = mutableListOf<String>()

    // Local order sets the layout: a playback id keeps its slot, and every other local slot takes
    // the next remote id instead of the local one. A non-playback local id is therefore never kept
    // itself. If the remote ids run out, the leftover slots are dropped. For example, local [r1,
    // p1, r2] and remote [r5, r6, r7] become [r5, p1, r6].
    localIds.forEach { id ->
        if (OfflineVoiceId.isPlaybackId(id)) {
            merged += id
        } else if (remote.hasNext()) {
            merged += remote.next()
        }
    }
    // Any remote ids left after all local slots are used go on the end. In the example above this
    // appends r7, giving [r5, p1, r6, r7].
    while (remote.hasNext()) {
        merged += remote.next()
    }

    // distinct runs before take, so duplicate playback ids do not use up the limit. With limit 3
    // the example gives [r5, p1, r6]. A negative limit makes take throw IllegalArgumentException.
    return merged.distinct().take(limit)
}

/**
 * 按添加时间倒序排列，没有记录时间的 id 视为 0。
 */
fun sortByAddedAt(
    ids: List<String>,
    addedAt: Map<String, Long>,
): List<String> =
    ids.sortedWith { first, second ->
        compareByDescending<String> { addedAt[it] ?: 0L }
            .compare(first, second)
    }

/**
 * 把源账号中的离线语音（最近使用与收藏）转移到目标账号，按添加时间合并排序；
 * 源账号只保留非离线语音。
 */
fun VoicePreferenceStoreState.transferVoicePreferences(
    sourceOwnerKey: String?,
    targetOwnerKey: String,
    recentLimit: Int,
): VoicePreferenceStoreState {
    // The same-owner case must return early. Otherwise the source entry, written last at the end,
    // would replace the merged target under the same key and strip its playback ids.
    if (sourceOwnerKey == null || sourceOwnerKey == targetOwnerKey) {
        return this
    }

    val source = accounts[sourceOwnerKey] ?: return this
    val sourceRecent = source.recentVoiceIds.filter(OfflineVoiceId::isPlaybackId)
    val sourceFavorite = source.favoriteVoiceIds.filter(OfflineVoiceId::isPlaybackId)
    // When there is nothing to move, the same instance is returned and no target account is
    // created.
    if (sourceRecent.isEmpty() && sourceFavorite.isEmpty()) {
        return this
    }

    // A missing target account starts from a default VoicePreferenceAccountState.
    val target = accounts[targetOwnerKey] ?: VoicePreferenceAccountState()
    // Each moved id keeps the later of its two times, with a missing time counted as 0. For
    // example, target p1 at 100 and source p1 at 250 give 250. Ids only in the target keep their
    // own times.
    val mergedRecentAddedAt = target.recentVoiceAddedAt.toMutableMap()
    sourceRecent.forEach { id ->
        mergedRecentAddedAt[id] = maxOf(
            mergedRecentAddedAt[id] ?: 0L,
            source.recentVoiceAddedAt[id] ?: 0L,
        )
    }
    val mergedFavoriteAddedAt = target.favoriteVoiceAddedAt.toMutableMap()
    sourceFavorite.forEach { id ->
        mergedFavoriteAddedAt[id] = maxOf(
            mergedFavoriteAddedAt[id] ?: 0L,
            source.favoriteVoiceAddedAt[id] ?: 0L,
        )
    }
    // Target ids come before source ids ahead of distinct, and the stable sort keeps that order
    // when times are equal. Only recent ids are cut to recentLimit; favorites keep every merged
    // id.
    val mergedRecent = sortByAddedAt(
        ids = (target.recentVoiceIds + sourceRecent).distinct(),
        addedAt = mergedRecentAddedAt,
    ).take(recentLimit)
    val mergedFavorite = sortByAddedAt(
        ids = (target.favoriteVoiceIds + sourceFavorite).distinct(),
        addedAt = mergedFavoriteAddedAt,
    )
    // The time maps are narrowed to the kept ids, so recent ids dropped by recentLimit also lose
    // their times.
    val mergedTarget = target.copy(
        recentVoiceIds = mergedRecent,
        favoriteVoiceIds = mergedFavorite,
        recentVoiceAddedAt = mergedRecentAddedAt.filterKeys { it in mergedRecent },
        favoriteVoiceAddedAt = mergedFavoriteAddedAt.filterKeys { it in mergedFavorite },
    )

    // The source keeps only ids that fail isPlaybackId, with their times; its other fields are
    // copied unchanged.
    val remainingSource = source.copy(
        recentVoiceIds = source.recentVoiceIds.filterNot(OfflineVoiceId::isPlaybackId),
        favoriteVoiceIds = source.favoriteVoiceIds.filterNot(OfflineVoiceId::isPlaybackId),
        recentVoiceAddedAt = source.recentVoiceAddedAt.filterKeys {
            !OfflineVoiceId.isPlaybackId(it)
        },
        favoriteVoiceAddedAt = source.favoriteVoiceAddedAt.filterKeys {
            !OfflineVoiceId.isPlaybackId(it)
        },
    )
    // The target entry is added before the source entry. The two keys always differ here because
    // of the early return at the top.
    return copy(
        accounts = accounts + (targetOwnerKey to mergedTarget) + (sourceOwnerKey to remainingSource),
    )
}

// Global translation source, switch and remembered pair (saveGlobalTranslationConfig), and the
// per-book translation-model config prefix.
val globalTranslationSourceLanguage = stringPreferencesKey("global_translation_source_language")
val globalTranslationEnabled = booleanPreferencesKey("global_translation_enabled")
val globalTranslationPair = stringPreferencesKey("global_translation_pair")
/**
 * Like the other names ending in an underscore, this fixed name is a separate entry from any name
 * built by adding a suffix to it.
 */
val bookTranslationConfig = stringPreferencesKey("book_translation_config_")
