package com.solviria.app.reader.data.model.local

data class VoicePreferenceOwner(
    val userId: String,
    val type: VoicePreferenceOwnerType,
) {
    /**
     * For example, MEMBER with userId "42" gives the key "member:42".
     */
    val key: String = "${type.name.lowercase()}:$userId"

    companion object {
        /** The guest with no user id: the owner assumed before any login (key "guest:"). */
        val Guest = VoicePreferenceOwner("", VoicePreferenceOwnerType.GUEST)
    }
}
