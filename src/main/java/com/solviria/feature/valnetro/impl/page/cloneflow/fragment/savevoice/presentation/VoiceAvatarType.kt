/*
 * Avatar kinds for a saved voice, each carrying a fixed integer code.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.presentation

enum class VoiceAvatarType(val value: Int) {
    DEFAULT_VOICE_AVATAR(100),
    ADD_VOICE_AVATAR(200),
    CUSTOM_VOICE_AVATAR(300),
}
