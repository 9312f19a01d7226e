/*
 * Turns a possibly null string into one of three receiver kinds.
 */
package com.solviria.app.data.model.domain.webimport

enum class WebImportReceiverType {
    USER,
    GUEST,
    UNKNOWN;

    companion object {
        fun fromValue(value: String?): WebImportReceiverType {
            // Uppercasing makes "guest" match GUEST; null or unmatched text gives UNKNOWN.
            return when (value?.uppercase()) {
                "USER" -> USER
                "GUEST" -> GUEST
                else -> UNKNOWN
            }
        }
    }
}
