/*
 * Works by recording the index of every non-whitespace character in each text, rejecting pairs
 * whose counts or characters differ. toCurrent and toLegacy look up a position's rank in one array
 * and return the index at that rank in the other.
 */
package com.solviria.reader.nativ.online

// Maps character offsets between two texts that differ only in whitespace.
class TextPositionMap private constructor(
    private val legacyPositions: IntArray,
    private val currentPositions: IntArray,
    val legacyLength: Int,
    private val currentLength: Int
) {
    fun toCurrent(position: Int): Int {
        return mapPosition(position, legacyPositions, currentPositions, legacyLength, currentLength)
    }

    fun toLegacy(position: Int): Int {
        return mapPosition(position, currentPositions, legacyPositions, currentLength, legacyLength)
    }

    /**
     * Positions at or past the source end map to the target end, and negatives clamp to 0. A
     * whitespace position takes binarySearch's insertion point, the next non-whitespace character.
     * Example: legacy "a b" and current "ab" give [0,2] and [0,1], and toCurrent(1) returns 1.
     */
    private fun mapPosition(
        position: Int,
        source: IntArray,
        target: IntArray,
        sourceLength: Int,
        targetLength: Int
    ): Int {
        if (position >= sourceLength) return targetLength
        var index = source.binarySearch(position.coerceAtLeast(0))
        if (index < 0) {
            index = -index - 1
        }
        // The index equals the array size only for positions after the last non-whitespace
        // character, such as trailing spaces, which map to the target end.
        return if (index in target.indices) target[index] else targetLength
    }

    companion object {
        fun create(legacy: String, current: String): TextPositionMap? {
            val legacyPositions = legacy.indices
                .filter { index -> !legacy[index].isWhitespace() }
                .toIntArray()
            val currentPositions = current.indices
                .filter { index -> !current[index].isWhitespace() }
                .toIntArray()
            // Any difference in non-whitespace characters or their order means no map can be
            // built, so null is returned.
            if (legacyPositions.size != currentPositions.size) return null
            for (index in legacyPositions.indices) {
                if (legacy[legacyPositions[index]] != current[currentPositions[index]]) {
                    return null
                }
            }
            return TextPositionMap(
                legacyPositions = legacyPositions,
                currentPositions = currentPositions,
                legacyLength = legacy.length,
                currentLength = current.length
            )
        }
    }
}
