/*
 * Holds a token and signature; without annotations, JSON keys match the property names.
 */
package com.zenvivo.symevan.net.model.req

data class TrackConfigRequestModel(
    val token: String,
    val sign: String
)
