/*
 * Email account states keyed by their string values.
 */
package com.solviria.app.data.model.enums

enum class EmailState(val value: String) {
    NEW_USER("NEW_USER"),
    OAUTH_USER("OAUTH_USER"),
    REGISTERED_USER("REGISTERED_USER");

    companion object {
        /**
         * Exact string match; null or unmatched input returns null, with no default.
         */
        fun from(value: String?): EmailState? = entries.find { it.value == value }
    }
}
