package com.solviria.app.core.utils

import java.text.CollationKey
import java.text.Collator
import java.util.Locale

/** Sort keys that order text the way the user's language does (case and accents count less than letters). */
object StringCollator {
    private val collator: Collator by lazy {
        Collator.getInstance(Locale.getDefault()).apply { strength = Collator.SECONDARY }
    }

    fun sortKey(text: String): CollationKey = synchronized(collator) { collator.getCollationKey(text) }
}
