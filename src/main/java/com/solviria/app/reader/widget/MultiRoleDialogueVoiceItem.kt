/*
 * Immutable row data for a voice choice: optional plan type and id, title, avatar, plus selected
 * and show-more flags.
 */
package com.solviria.app.reader.widget

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.widget.voice.VoiceAvatarImage

data class MultiRoleDialogueVoiceItem(
    val planType: MultiRolePlanType? = null,
    val planId: String? = null,
    val title: String,
    val avatar: VoiceAvatarImage,
    val isSelected: Boolean,
    val isShowMore: Boolean
)
