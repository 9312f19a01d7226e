/*
 * Describes one banner: its image, description, link target, and the minimum and maximum Android
 * versions it applies to.
 */
package com.solviria.app.data.model.domain.serverconfig

data class Banner(
    val id: String,
    val description: String,
    val imgUrl: String,

    /**
     * 跳转链接
     */
    val link: String,

    /**
     * 当前banner最低支持安卓版本
     */
    val androidMinVersion: Int,
    /**
     * 当前banner最高支持安卓版本
     */
    val androidMaxVersion: Int
)
