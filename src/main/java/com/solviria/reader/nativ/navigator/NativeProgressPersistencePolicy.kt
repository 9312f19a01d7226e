package com.solviria.reader.nativ.navigator

import org.readium.r2.shared.util.cfi.CFIUtil

/**
 * Decides whether saved locations describe a precise position: chapter index and
 * character offset for TXT books, otherwise a parseable CFI whose range parts start with 4.
 */
internal object NativeProgressPersistencePolicy {
    fun hasPrecisePosition(
        isTxtBook: Boolean,
        otherLocations: Map<String, Any?>,
    ): Boolean {
        if (isTxtBook) {
            // Both values must be numbers; strings or nulls under these keys count as imprecise.
            return (otherLocations["chapterIndex"] as? Number) != null &&
                (otherLocations["charOffsetInChapter"] as? Number) != null
        }

        val packagePath = otherLocations["packagePath"] as? String
        val partialCfi = otherLocations["partialCfi"] as? String
        if (packagePath.isNullOrBlank() || partialCfi.isNullOrBlank()) return false

        // The package path and partial CFI are joined into one full CFI before parsing.
        val fullCfi = CFIUtil.buildCfi(packagePath, partialCfi)
        val parsed = CFIUtil.parse(fullCfi) ?: return false
        // Only a CFI whose first range step is 4 counts as precise; an empty step list returns
        // false.
        return parsed.partialRange.start.steps.firstOrNull() == 4
    }
}
