package bririvo

/**
 * 默认音色的本地资源数据。
 */
data class DefaultVoiceAvatarData(
    val id: Int,
    val resId: Int,
    val url: String,
)
