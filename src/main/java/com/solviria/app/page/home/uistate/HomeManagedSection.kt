/*
 * Names home page sections by the string key they are stored under. An unknown key resolves to
 * null.
 */
package com.solviria.app.page.home.uistate

enum class HomeManagedSection(val persistedKey: String) {
    CLASSICS("classics"),
    RESUME_READING("resume_reading"),
    READING_STATS("reading_stats");

    companion object {
        fun fromPersistedKey(key: String): HomeManagedSection? {
            return entries.firstOrNull { it.persistedKey == key }
        }
    }
}
