/*
 * Demo clip source: a required remote URL plus an optional local file path.
 */
package com.solviria.feature.valnetro.api.model

data class DemoAudio(
    val remoteUrl: String,
    val localPath: String? = null
)
