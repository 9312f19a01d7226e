/*
 * Maps banner and popup settings from the server config DTO to domain models, and moves banners to
 * and from BannerPref for storage.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.serverconfig.Banner
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.model.pref.BannerPref

/**
 * Missing version bounds become 0 and 99999, so a banner without bounds covers that whole range.
 * id and imgUrl pass through unchanged.
 */
fun ServerConfigsDTO.BannerDTO.toBanner(): Banner {
    return Banner(
        id,
        description.orEmpty(),
        imgUrl,
        link.orEmpty(),
        androidMinVersion ?: 0,
        androidMaxVersion ?: 99999
    )
}

/**
 * Copies all six fields positionally, in the same order that BannerPref.toBanner reads them.
 */
fun Banner.toBannerPref(): BannerPref {
    return BannerPref(
        id,
        description,
        imgUrl,
        link,
        androidMinVersion,
        androidMaxVersion
    )
}

/**
 * All seven fields are passed positionally with no null defaults.
 */
fun ServerConfigsDTO.PopupConfigDTO.toConfig(): PopupConfig {
    return PopupConfig(
        id,
        switch,
        imgUrl,
        description,
        link,
        type,
        buttonTitle
    )
}

fun BannerPref.toBanner(): Banner {
    return Banner(
        id,
        description,
        imgUrl,
        link,
        androidMinVersion,
        androidMaxVersion
    )
}
