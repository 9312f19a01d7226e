/*
 * Holds what one voice row needs to render: the voice, its avatar and texts, which labels and
 * buttons show, and the click callbacks.
 */
package com.solviria.feature.valnetro.api.model

import android.content.Context
import android.view.View
import app.image.source.TextSpec
import app.ui.binding.ImageResData

/**
 * The toMyVoiceItemUiState mapper always fills all three callbacks.
 */
data class MyVoiceItemUiState(
    val cloneVoice: CloneVoice,
    val avatar: ImageResData,
    val title: TextSpec,
    val showVoiceState: Boolean,
    val voiceStateText: TextSpec?,
    val showLanguage: Boolean,
    val languageText: TextSpec?,
    val showGotoSaveVoiceBtn: Boolean, //转存音色
    val showDeleteBtn: Boolean,
    val showMoreBtn: Boolean,
    val isGray: Boolean, //变成灰色
    val onClickGoToSaveVoiceBtnAction: ((Context) -> Unit)? = null,
    val onClickDeleteBtnAction: ((Context) -> Unit)? = null,
    val onClickMoreBtnAction: ((View) -> Unit)? = null,
)
