package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.codec.NativeLocatorCodec
import org.readium.r2.shared.publication.Locator

/**
 * Manages decoration groups (notes, highlights, search results, reading progress)
 * on top of the native reader.
 *
 * Decorations are stored by group.
 * Tap-on-decoration events are routed via [DecorationListener].
 *
 * Invariants:
 * - [applyDecorations] replaces all decorations in the given group.
 * - [clearGroup] removes all decorations in the given group.
 * - [snapshot] returns a copy of all current decorations.
 */
class NativeDecorationLayer(private val codec: NativeLocatorCodec) {

    /** Callback for decoration tap events. */
    var listener: DecorationListener? = null

    // group -> decorations
    private val decorationsByGroup = mutableMapOf<String, List<DecorationEntry>>()

    /**
     * Callback interface for decoration tap events.
     */
    interface DecorationListener {
        fun onDecorationActivated(decorationId: String, locator: Locator)
    }

    /**
     * Decoration entry stored per group.
     */
    data class DecorationEntry(
        val id: String,
        val group: String,
        val chapterIndex: Int,
        val chapterPos: Int,
        val style: String,
    )

    /**
     * A decoration to be applied: a locator + style identifier.
     */
    data class Decoration(
        val id: String,
        val locator: Locator,
        val style: String,
    )

    /**
     * Apply decorations for a specific group. Replaces all existing decorations
     * in the group with the provided [decorations].
     *
     * @param decorations list of decorations to apply.
     * @param group the group identifier (e.g., "notes", "highlights").
     */
    fun applyDecorations(decorations: List<Decoration>, group: String) {
        /**
         * Locators the codec cannot decode are dropped silently, so a group may end up smaller
         * than its input list.
         */
        val entries = decorations.mapNotNull { d ->
            val (ci, cp) = codec.decode(d.locator) ?: return@mapNotNull null
            DecorationEntry(
                id = d.id,
                group = group,
                chapterIndex = ci,
                chapterPos = cp,
                style = d.style,
            )
        }
        /**
         * Assigning replaces the whole group; an empty list keeps the group with no entries.
         */
        decorationsByGroup[group] = entries
        invalidate()
    }

    /** Clear all decorations in a specific group. */
    fun clearGroup(group: String) {
        decorationsByGroup.remove(group)
        invalidate()
    }

    /**
     * Handle a tap at a specific chapter position.
     * Fires [DecorationListener.onDecorationActivated] if there is a decoration
     * at that position.
     */
    fun handleTapAt(chapterIndex: Int, chapterPos: Int) {
        // Search all groups for a decoration at this position
        for (group in listOf("notes", "highlights", "search-results", "reading-progress")) {
            val decorations = decorationsByGroup[group] ?: continue
            val match = decorations.firstOrNull {
                // Only an exact position match counts; a tap inside a decorated range but off its
                // start position finds nothing.
                it.chapterIndex == chapterIndex && it.chapterPos == chapterPos
            }
            if (match != null) {
                // When re-encoding fails, the search moves on to the next group instead of
                // stopping.
                val locator = codec.encode(chapterIndex, chapterPos) ?: continue
                listener?.onDecorationActivated(match.id, locator)
                // Only the first match fires the listener.
                return
            }
        }
    }

    /** Snapshot of all decorations grouped by group name. */
    fun snapshot(): Map<String, List<DecorationEntry>> =
        decorationsByGroup.mapValues { it.value.toList() }

    private fun invalidate() {
        // No-op.
    }
}
