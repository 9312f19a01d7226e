/*
 * Turns a CloneVoice into a row state. It derives a status label, a gray flag, visibility flags
 * and a short language tag from the voice's status and language code. It also wraps the caller's
 * callbacks so each one also receives the voice.
 */
package com.solviria.feature.valnetro.api.model

import android.content.Context
import android.view.View
import app.image.source.ImageResource
import app.image.source.TextSpec
import app.ui.binding.ImageResData
import com.solviria.app.resource.R

fun CloneVoice.toMyVoiceItemUiState(
    onClickGoToSaveVoiceBtnAction: ((Context, CloneVoice) -> Unit)? = null,
    onClickDeleteBtnAction: ((CloneVoice) -> Unit)? = null,
    onClickMoreBtnAction: ((View, CloneVoice) -> Unit)? = null,
): MyVoiceItemUiState {
    // UNKNOWN and NORMAL get no label, and IDLE and CLONING share the generating text.
    val voiceStateText: TextSpec? = when (this.status) {
        VoiceState.UNKNOWN,
        VoiceState.NORMAL -> null
        VoiceState.IDLE,
        VoiceState.CLONING -> TextSpec.FromResource(R.string.str_my_voices__generating)
        VoiceState.FAILED -> TextSpec.FromResource(R.string.str_my_voices__clone_failed)
        VoiceState.PENDING_SAVE -> TextSpec.FromResource(R.string.str_my_voices__pending_save)
    }
    // Only CLONING and FAILED rows are grayed. PENDING_SAVE and IDLE keep the normal look.
    val isGray =
        (this.status == VoiceState.CLONING || this.status == VoiceState.FAILED)
    // Unknown language codes fall back to en-US
    val language: String = langMap.get(this.languageCode) ?: "en-US"
    return MyVoiceItemUiState(
        cloneVoice = this,
        avatar = ImageResData(ImageResource.DrawablePath(this.portrait)),
        title = TextSpec.FromString(this.title),
        showVoiceState = !(this.status == VoiceState.NORMAL
                || this.status == VoiceState.UNKNOWN),
        voiceStateText = voiceStateText,
        showLanguage = (this.status == VoiceState.NORMAL),
        languageText = TextSpec.FromString(language.split("-").first()),
        showGotoSaveVoiceBtn = (this.status == VoiceState.PENDING_SAVE),
        showDeleteBtn = (this.status == VoiceState.FAILED),
        showMoreBtn = (this.status == VoiceState.NORMAL),
        isGray = (isGray),
        onClickGoToSaveVoiceBtnAction = {
            onClickGoToSaveVoiceBtnAction?.invoke(it, this)
        },
        onClickDeleteBtnAction = {
            onClickDeleteBtnAction?.invoke(this)
        },
        onClickMoreBtnAction = { anchor ->
            onClickMoreBtnAction?.invoke(anchor, this)
        },
    )
}

/**
 * Maps short language codes to full locale tags. Only the prefix of each tag is ever displayed.
 */
private val langMap = mapOf(
    "en" to "en-US",
    "zh" to "zh-CN",
    "es" to "es-ES",
    "pt" to "pt-BR",
    "de" to "de-DE",
    "fr" to "fr-FR",
    "ja" to "ja-JP",
    "ko" to "ko-KR",
    "tr" to "tr-TR",
    "ru" to "ru-RU",
    "nl" to "nl-NL",
    "cs" to "cs-CZ",
    "ar" to "ar-SA",
    "pl" to "pl-PL",
    "el" to "el-GR",
    "vi" to "vi-VN",
    "id" to "id-ID",
    "ms" to "ms-MY",
    "th" to "th-TH",
    "hi" to "hi-IN",
)
