/*
 * Stores one banner's text, image, link and Android version bounds.
 */
package com.solviria.app.data.model.pref

data class BannerPref(
    val id: String,
    val description: String,
    val imgUrl: String,
    val link: String,
    val androidMinVersion: Int,
    val androidMaxVersion: Int,
)
