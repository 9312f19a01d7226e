/*
 * Popup settings: only id is non-null, every other field is nullable, and switch and type default
 * to 0.
 */
package com.solviria.app.data.model.domain.serverconfig

data class PopupConfig(
    val id: String,
    val switch: Int? = 0,
    val imgUrl: String?,
    val description: String?,
    val link: String?,
    val type: Int? = 0,
    val buttonTitle: String?
)
