/*
 * Serializable holder for upgrade details; every field is nullable and defaults to 0 or an empty
 * string, so an instance can be built with no arguments.
 */
package com.solviria.app.data.model.pref

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class UpgradeInfoPref (
    val forceUpdate: Int? = 0,
    val innerVersion: Int? = 0,
    val needUpdate: Int? = 0,
    val showUpgradePopup: Int? = 0,
    val publishTime: String? = "",
    val content: String? = "",
    val version: String? = ""
) : Serializable {
    companion object {
        private const val serialVersionUID = 876871922051279117L
    }
}
