/*
 * Models the server configuration response that Moshi parses. It covers banners and a banner
 * switch, a popup, TTS player and chunk settings, a multi-role section, background music entries,
 * an access region and offline TTS settings. Nested classes describe the list and object entries,
 * and almost every field is nullable.
 */
package com.solviria.app.data.model.dto.response

import com.squareup.moshi.Json

data class ServerConfigsDTO(
    val bannerList: List<BannerDTO>?,
    val bannerSwitch: Int? = 0,
    @Json(name = "android_tts_player")
    val androidTtsPlayer: String?,

    @Json(name = "android_tts_chunk")
    val androidTtsChunk: Int? = 1,
    val popupConfig: ServerConfigsDTO.PopupConfigDTO?,

    @Json(name = "multiRole")
    val multiRole: com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO? = null,

    val backgroundMusicList: List<ServerConfigsDTO.BackgroundMusicDTO>? = null,

    val accessRegion: String? = null,

    val offlineTts: OfflineTtsConfigDTO? = null,
) {
    /**
     * Each banner needs an id and an image URL, and may set optional androidMinVersion and
     * androidMaxVersion bounds.
     */
    data class BannerDTO(
        val id: String,
        val description: String?,
        val imgUrl: String,
        val link: String?,
        val androidMinVersion: Int?,
        val androidMaxVersion: Int?,
    )

    data class PopupConfigDTO(
        val id: String,
        val type: Int? = 0,
        val switch: Int? = 0,
        val imgUrl: String?,
        val description: String?,
        val link: String?,
        val buttonTitle: String?
    )

    data class BackgroundMusicDTO(
        val id: Long? = null,
        val title: String? = null,
        val icon: BackgroundMusicIconDTO? = null,
        val audio: String? = null,
    )

    data class BackgroundMusicIconDTO(
        val day: String? = null,
        val night: String? = null,
        val selected: String? = null,
    )


}
