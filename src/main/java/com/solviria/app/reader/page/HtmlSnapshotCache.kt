package com.solviria.app.reader.page

import com.solviria.reader.nativ.online.HtmlChapter

// Holds at most five parsed chapters; the oldest entry is dropped first.
internal class HtmlSnapshotCache : LinkedHashMap<String, HtmlChapter>() {
    /**
     * Called after each insert; returning true once size passes five evicts the eldest, keeping
     * five.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, HtmlChapter>?): Boolean {
        return size > 5
    }
}
