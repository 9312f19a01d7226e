/*
 * Request body pairing a text passage with its content id, language, position and plan
 * identifiers; sa stays false unless set.
 */
package com.solviria.app.reader.data.multirole.network.request

data class MultiRoleSsmlRequest(
    val contentResourceId: String,
    val lang: String,
    val position: String,
    val text: String,
    val planType: String,
    val planId: String,
    val sa: Boolean = false
)
