/*
 * Models the entries of a voice avatar list as a sealed hierarchy: each subclass fixes its
 * avatarType, whose value becomes the ListItem value, and each stores click lambdas that run with
 * the item itself as receiver, so a handler sees the clicked item's data.
 */
package bririvo

import app.ui.binding.ImageResData
import com.solviria.app.ui.list.ListItem
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.presentation.VoiceAvatarType

sealed class VoiceAvatarItem(
    val avatarType: VoiceAvatarType,
) : ListItem {
    /**
     * Read from avatarType once at construction; each subclass passes one fixed type.
     */
    override val value: Int = avatarType.value

    data class AddVoiceAvatar(
        val imageResData: ImageResData = ImageResData(),
        private val onClickAction: AddVoiceAvatar.() -> Unit = {},
    ) : VoiceAvatarItem(
        avatarType = VoiceAvatarType.ADD_VOICE_AVATAR
    ) {
        fun invokeClick() {
            onClickAction()
        }
    }

    /**
     * Handlers default to no-ops; as primary constructor properties they still count in data class
     * equality and copy.
     */
    data class CustomVoiceAvatar(
        val imageResData: ImageResData = ImageResData(),
        val selected: Boolean = false,
        private val onClickItemAction: CustomVoiceAvatar.() -> Unit = {},
        private val onClickDeleteAction: CustomVoiceAvatar.() -> Unit = {},
    ) : VoiceAvatarItem(
        avatarType = VoiceAvatarType.CUSTOM_VOICE_AVATAR
    ) {

        fun invokeDeleteClick() {
            onClickDeleteAction()
        }

        fun invokeItemClick() {
            onClickItemAction()
        }
    }

    data class DefaultVoiceAvatar(
        val imageResData: ImageResData = ImageResData(),
        val accessibilityLabel: String = "",
        val selected: Boolean = false,
        private val onClickAction: DefaultVoiceAvatar.() -> Unit = {},
    ) : VoiceAvatarItem(
        avatarType = VoiceAvatarType.DEFAULT_VOICE_AVATAR
    ) {
        fun invokeClick() {
            onClickAction()
        }
    }
}
