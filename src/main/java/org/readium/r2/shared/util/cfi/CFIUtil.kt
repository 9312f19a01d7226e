package org.readium.r2.shared.util.cfi

import logging.AppLog
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

object CFIUtil {

    /**
     * Utilities for CFI (Canonical Fragment Identifier) handling in Readium.
     *
     * Parses, compares, and converts CFIs to Locators in a publication.
     */

    data class CfiParts(
        val packagePath: String,
        val partialPath: String
    ) {
        fun isValid(): Boolean =
            packagePath.isNotEmpty() && partialPath.isNotEmpty()

        /**
         * Returns the complete CFI string for this object
         * @see ParsedCfi - A lossless container that guarantees structure
         * @see CfiParts - A temporary container that guarantees only correct CFI splitting
         */
        fun toCfiString(): String {
            val trimmedPartial =
                if (partialPath.startsWith("/")) partialPath else "/$partialPath"
            return "$CFI_PREFIX$packagePath$CFI_SEPARATOR$trimmedPartial$CFI_SUFFIX"
        }
    }


    data class ParsedCfi(
        val raw: String,
        val parts: CfiParts,
        val packagePath: ParsedPackagePath,
        val partialRange: CfiRange
    ) {
        val normalizedPackagePath: String = stripPackagePath(parts.packagePath)

        /**
         * Returns the complete CFI string for this object
         * @see ParsedCfi - A lossless container that guarantees structure
         * @see CfiParts - A temporary container that guarantees only correct CFI splitting
         */
        override fun toString(): String = parts.toCfiString()
    }

    data class ParsedPackagePath(
        val spineCFIIndex: Int,
        val spineRealIndex: Int,
        private val idref: String,
        private val fullPath: String
    ) {
    }

    data class CfiRange(
        val start: CfiPosition,
        val end: CfiPosition
    ) {

        /**
         * True when [start] and [end] are the same position.
         */
        val isPoint: Boolean
            get() = start == end

        /**
         * Computes the longest common prefix (array of identical integer steps) between two step arrays.
         *
         * If all steps are identical, one of them is reduced so that only differences remain.
         *
         *    If the rule hadn’t been applied, the common part would have been:
         *
         *    "6/4/2/2"
         *
         *    After the rule, the last step was removed:
         *    "6/4/2"
         *
         * @param first First step array.
         * @param second Second step array.
         * @return List of identical step indices from the start.
         */
        private fun commonPrefix(first: List<Int>, second: List<Int>): List<Int> {
            val n = minOf(first.size, second.size)
            val out = mutableListOf<Int>()
            for (i in 0 until n) {
                if (first[i] == second[i]) out += first[i] else break
            }
            return if (out.size == n) out.subList(0, out.size - 1) else out
        }

        /**
         * Returns true if the given [point] is contained inside this range.
         *
         * - If this is a point (`isPoint == true`), containment is true **only** when the
         *   position exactly equals the range's position.
         * - Otherwise, the range is considered a half-open interval:
         *   `[start, end)`, meaning the start is inclusive and the end is exclusive.
         *
         * @param point The position to test.
         * @return `true` if [point] lies within the range, `false` otherwise.
         */
        fun contains(point: CfiPosition): Boolean {
            if (isPoint) return start == point // position exact
            // [start, end) interval logic
            return start <= point && point < end
        }

        /**
         * Tells if two [CfiRange] overlap.
         *
         * If [this] is a point, it overlaps when [other] contains it;
         * if [other] is a point, it overlaps when [this] contains it (see [contains]).
         *
         * If both [this] and [other] are real intervals
         * then they overlap when both conditions are true:
         *
         *  1. If `[this].start < [other].end`
         *  2. If `[other].start < [this].end`
         */
        fun overlaps(other: CfiRange): Boolean {
            // Degenerate ranges (points)
            return when {
                isPoint -> other.contains(start)
                other.isPoint -> contains(other.start)
                else -> {
                    val aBeforeB = start < other.end
                    val bBeforeA = other.start < end
                    aBeforeB && bBeforeA
                }
            }
        }

        /**
         * Returns a string for this CfiRange.
         *
         * - If the range is a point (i.e., [start] == [end]), returns its string representation after a "/".
         * - Otherwise, computes the longest common prefix (shared leading steps)
         *   of [start] and [end], joins it with "/" after a leading "/", and appends the differing
         *   trailing steps of start and end.
         *
         * Example:
         * If
         *   start = steps [4, 2, 6], offset 1
         *   end   = steps [4, 2, 8], offset 10
         * will return: "/4/2,/6:1,/8:10"
         */
        override fun toString(): String {
            if (isPoint) return "/$start"

            val prefix = commonPrefix(start.steps, end.steps)
            val prefixStr = if (prefix.isNotEmpty()) {
                "/${prefix.joinToString("/")}"
            } else ""
            val startRest = start.steps.drop(prefix.size)
            val endRest = end.steps.drop(prefix.size)
            val startRestPos = start.copy(steps = startRest).toString()
            val endRestPos = end.copy(steps = endRest).toString()
            return if (prefixStr.isEmpty()) "/$startRestPos,/$endRestPos"
            else "${prefixStr},/$startRestPos,/$endRestPos"
        }
    }

    /**
     * Represents a single position in the **partial CFI path**
     * (the part after the "!" in `package!partial`).
     *
     * Where:
     * - [steps] is a list of integer indices navigating into the XHTML/XML DOM.
     * - [offset] is the offset following the steps.
     *
     * Bracketed assertions of the raw steps are not kept.
     */
    data class CfiPosition(
        val steps: List<Int>,
        val offset: Int
    ) : Comparable<CfiPosition> {

        /**
         * Compares two [CfiPosition] instances.
         *
         * - Compare step-by-step. As soon as one step differs, that one decides.
         * - If one step list is a prefix of the other, the shorter one is smaller.
         * - With equal steps, the larger [offset] is greater.
         *
         * output:
         * | return | description                   |
         * |--------|-------------------------------|
         * | -1     |     this < other              |
         * |  0     |     this == other             |
         * |  1     |     this >       other        |
         *
         * @param other The other CFIPosition to compare to.
         * @return CFI-consistent ordering.
         */
        override fun compareTo(other: CfiPosition): Int {
            val minLen = minOf(steps.size, other.steps.size)
            // Compare [steps].
            for (i in 0 until minLen) {
                val c = steps[i].compareTo(other.steps[i])
                if (c != 0) return c
            }
            // Compare length of [steps]
            if (steps.size != other.steps.size) return steps.size.compareTo(other.steps.size)

            // At this point they are equals, so just compare [offset].
            // For equal steps, larger offset means greater
            return offset.compareTo(other.offset)
        }

        /**
        * Returns the string representation of this position.
        *
       * Example:
       *   "4/2/6:1"
       */
        override fun toString(): String = "${steps.joinToString("/")}:$offset"
    }



    // Constants
    const val CFI_PREFIX = "epubcfi("
    const val CFI_SEPARATOR = "!"
    const val CFI_SUFFIX = ")"

    /**
     * Compare two CFI strings by their package path, then by start position.
     *
     * If one CFI is invalid, it is always considered less than the other,
     * without attempting to parse further information. This does not throw.
     *
     * @param cfi1 The first CFI string.
     * @param cfi2 The second CFI string.
     * @return a negative integer if cfi1 < cfi2, zero if equal, positive if cfi1 > cfi2
     */
    fun compareCfi(cfi1: String, cfi2: String): Int {
        val obj1 = parse(cfi1)

        // If either is invalid, treat this as less than the other
        if (obj1 == null) return -1
        val obj2 = parse(cfi2)
        if (obj2 == null) return 1

        // Compare spine (package path)
        val pkg1 = obj1.normalizedPackagePath
        val pkg2 = obj2.normalizedPackagePath
        return if (pkg1 != pkg2) {
            // Spine steps are numbers: /6/10 comes after /6/4.
            obj1.packagePath.spineCFIIndex.compareTo(obj2.packagePath.spineCFIIndex).takeIf { it != 0 } ?: pkg1.compareTo(pkg2)
        } else {
            // Compare offset(s) if spine is the same
            val start1 = obj1.partialRange.start
            val start2 = obj2.partialRange.start
            start1.compareTo(start2)
        }
    }

    /**
     * Tells how the range of [cfiA] relates to the range of [cfiB].
     */
    fun compareRanges(cfiA: ParsedCfi, cfiB: ParsedCfi): CfiCompareResult {
        if (cfiA.normalizedPackagePath != cfiB.normalizedPackagePath) return CfiCompareResult.DIFFERENT_SPINE
        val aRange = cfiA.partialRange
        val bRange = cfiB.partialRange
        val overlaps = aRange.overlaps(bRange)
        return when {
            aRange.start == bRange.start && aRange.end == bRange.end -> CfiCompareResult.EQUAL
            !overlaps && aRange.end <= bRange.start -> CfiCompareResult.A_BEFORE_B
            !overlaps && aRange.start >= bRange.end -> CfiCompareResult.A_AFTER_B
            aRange.start <= bRange.start && aRange.end >= bRange.end -> CfiCompareResult.A_CONTAINS_B
            bRange.start <= aRange.start && bRange.end >= aRange.end -> CfiCompareResult.B_CONTAINS_A
            overlaps -> CfiCompareResult.OVERLAP
            else -> CfiCompareResult.DIFFERENT_SPINE
        }
    }

    /**
     * Represents the possible results of comparing two EPUB CFI ranges.
     *
     * Used by CFI range comparison functions to indicate the relationship
     * between interval A and interval B along the reading order or containment.
     *
     * Values:
     * - `EQUAL`:
     *     The two ranges are identical — identical start and end positions.
     *
     * - `A_BEFORE_B`:
     *     Range A ends strictly before Range B starts.
     *     Example: A = `[2,3] → 2..3`, B = `[5,8] → 5..8`
     *
     * - `A_AFTER_B`:
     *     Range A starts strictly after Range B ends.
     *     Example: A = `[7,8] → 7..8`, B = `[2,3] → 2..3`
     *
     * - `A_CONTAINS_B`:
     *     Range A fully contains Range B: A.start ≤ B.start && A.end ≥ B.end.
     *     Example: A = `[1,10] → 1..10`, B = `[3,5] → 3..5`
     *
     * - `B_CONTAINS_A`:
     *     Range B fully contains Range A: B.start ≤ A.start && B.end ≥ A.end.
     *     Example: A = `[3,5] → 3..5`, B = `[1,10] → 1..10`
     *
     * - `OVERLAP`:
     *     The two ranges partially overlap.
     *     Example: A = `[2,8] → 2..8`, B = `[5,10] → 5..10`
     *
     * - `DIFFERENT_SPINE`:
     *     Returned when A and B do not refer to the same spine (package path),
     *     and thus cannot be compared meaningfully.
     */
    enum class CfiCompareResult {
        EQUAL,          // A == B
        A_BEFORE_B,     // A ends before B starts
        A_AFTER_B,      // A starts after B ends
        A_CONTAINS_B,   // A fully contains B
        B_CONTAINS_A,   // B fully contains A
        OVERLAP,        // A and B partially overlap
        DIFFERENT_SPINE;// CFIs refer to different spine items

        companion object {
            private val INTERSECTING_RESULTS: List<CfiCompareResult> =
                listOf(
                    EQUAL,
                    A_CONTAINS_B,
                    B_CONTAINS_A,
                    OVERLAP,
                )

            private val NON_INTERSECTING_RESULTS: List<CfiCompareResult> =
                listOf(
                    A_BEFORE_B,
                    A_AFTER_B,
                    DIFFERENT_SPINE
                )

            fun getIntersectingResults(): List<CfiCompareResult> = INTERSECTING_RESULTS

            fun getNonIntersectingResults(): List<CfiCompareResult> = NON_INTERSECTING_RESULTS
        }

    }

    /**
     * Gets an empty return value for [ParsedCfi] in case of failure.
     * */
    fun empty(): ParsedCfi {
        return ParsedCfi(
            raw = "",
            parts = CfiParts("", ""),
            packagePath = ParsedPackagePath(-1, -1, "", ""),
            partialRange = CfiRange(CfiPosition(emptyList(), 0), CfiPosition(emptyList(), 0)))
    }

    /**
     * Trim CFI: removes prefix and suffix, returns only inner contents.
     */
    private fun trimCfi(cfi: String): String {
        var trimmed = cfi.trim()
        if (trimmed.startsWith(CFI_PREFIX)) trimmed =
            trimmed.removePrefix(CFI_PREFIX)
        if (trimmed.endsWith(CFI_SUFFIX)) trimmed = trimmed.removeSuffix(CFI_SUFFIX)
        return trimmed
    }

    fun isSameCfi(cfi1: String, cfi2: String): Boolean {
        val result = trimCfi(cfi1) == trimCfi(cfi2)

        return result
    }

    fun intersects(
        cfi1: String,
        cfi2: String
    ): Boolean {
        val aObj = parse(cfi1) ?: return false
        val bObj = parse(cfi2) ?: return false

        val samePath = aObj.normalizedPackagePath == bObj.normalizedPackagePath
        if (!samePath) return false

        val aRange = aObj.partialRange
        val bRange = bObj.partialRange

        return aRange.overlaps(bRange)
    }


    /**
     * Tries to merge a list of ParsedCfi into a single, continuous ParsedCfi instance.
     * Returns null if:
     *   - Any piece is from a different spine file.
     *   - Any pieces do not overlap.
     */
    fun merge(parsedList: List<ParsedCfi>): ParsedCfi? {
        if (parsedList.isEmpty()) return null
        val first = parsedList.first()
        val spinePath = first.normalizedPackagePath
        // Validate all pieces are from the same spine
        if (parsedList.any { it.normalizedPackagePath != spinePath }) return null
        // Sort by start position in the range
        val sorted = parsedList.sortedWith(PositionComparator())
        var merged = sorted.first().partialRange
        for (next in sorted.drop(1)) {
            // Not overlapping, fail
            if (!merged.overlaps(next.partialRange)) return null
            // Merge
            merged = CfiRange(
                minOf(merged.start, next.partialRange.start),
                maxOf(merged.end, next.partialRange.end)
            )
        }
        val mergedParts = CfiParts(packagePath = first.parts.packagePath,
            partialPath = merged.toString())
        return ParsedCfi(
            raw = mergedParts.toCfiString(),
            parts = mergedParts,
            packagePath = first.packagePath,
            partialRange = merged
        )
    }

    /**
     * Create a Locator for a given CFI string using this publication.
     *
     * @param publication The [Publication] to resolve the CFI against.
     * @param completeCfi The complete CFI string.
     * @return A [Locator] pointing to the resolved location, or null if invalid.
     */
    fun createLocatorByCfi(
        publication: Publication,
        completeCfi: String,
        text: Locator.Text? = null
    ): Locator? {
        AppLog.debug("createLocatorByCfi: completeCfi=$completeCfi")
        val parsedCfi = parse(completeCfi)
            ?: run {
                AppLog.error("createLocatorByCfi: parsedCfi is null! completeCfi=$completeCfi")
                return null
            }

        return createLocatorByParsedCfi(publication, parsedCfi, text)
    }

    /**
     * Create a Locator for a parsed CFI using this publication.
     *
     * @param publication The [Publication] to resolve the CFI against.
     * @param parsedCfi The [ParsedCfi] to resolve.
     * @return A [Locator] pointing to the resolved location, or null if invalid.
     */
    fun createLocatorByParsedCfi(
        publication: Publication,
        parsedCfi: ParsedCfi,
        text: Locator.Text? = null
    ): Locator? {
        val link = findSpineLink(publication, parsedCfi.packagePath.spineRealIndex)
        if (link == null) {
            AppLog.error("createLocatorByParsedCfi: link is null! parsedCfi=$parsedCfi")
            return null
        }

        val cfiParts = parsedCfi.parts

        return publication.locatorFromLink(link)?.copy(
            locations = Locator.Locations(
                otherLocations = mapOf(
                    "packagePath" to cfiParts.packagePath,
                    "partialCfi" to cfiParts.partialPath
                )
            ),
            text = text ?: Locator.Text()
        )
    }

    /**
     * Parses a complete CFI into its parts, package path and range.
     *
     * @param cfi The complete CFI string.
     * @return [ParsedCfi] with all parts, or null if unparsable.
     */
    fun parse(cfi: String): ParsedCfi? {
        val split = splitCfi(cfi) ?: return null
        if (!split.isValid()) return null
        val pkg = parsePackagePath(split.packagePath) ?: return null
        val range = parseRange(split.partialPath) ?: return null

        return ParsedCfi(cfi, split, pkg, range)
    }

    /**
     * Attempts to split a complete CFI string into two parts: the package section
     * (which is responsible for mapping the CFI to a packaged document or virtual path)
     * and the inner CFI section (which identifies a specific location within the document).
     *
     * @return A [CfiParts] containing:
     *  - packagePath: the spine item or package-relative path as represented in the CFI
     *  - partialPath: string suffix indicating the target location within the document
     *
     *  Returns `null` if:
     *  - The input is not a valid CFI string
     *  - The string does not contain exactly one "!" character
     *  - The package or inner parts are missing or not in the expected positions
     *
     * This method does not attempt to logically interpret or validate the contents of the parts —
     * it simply isolates them for downstream processing.
     */
    fun splitCfi(cfi: String): CfiParts? {
        val trimmed = cfi.trim()
        if (!(trimmed.startsWith(CFI_PREFIX) && trimmed.endsWith(CFI_SUFFIX))) return null
        val core = trimmed
            .removePrefix(CFI_PREFIX)
            .removeSuffix(CFI_SUFFIX)

        val bangIdx = core.indexOf(CFI_SEPARATOR)
        if (bangIdx <= 0 || bangIdx == core.length - 1) return null
        if (core.indexOf(CFI_SEPARATOR, bangIdx + 1) >= 0) return null

        return CfiParts(
            packagePath = core.substring(0, bangIdx),
            partialPath = core.substring(bangIdx + 1)
        )
    }

    /**
     * Parses the package path of a CFI (the part before the '!')
     * and extracts both the numeric spine index and the idref (if present).
     *
     * Returns [ParsedPackagePath] with all extracted values, or null if unparseable.
     */
    fun parsePackagePath(packagePath: String): ParsedPackagePath? {
        // With idref
        val match1 = Regex("""^/6/(\d+)\[([^\]]*)\]$""").find(packagePath)
        if (match1 != null) {
            val spineCfiIndex = match1.groupValues[1].toInt()
            val spineRealIndex = spineCfiIndex / 2 - 1
            val idref = match1.groupValues[2]
            return ParsedPackagePath(spineCfiIndex, spineRealIndex, idref, packagePath)
        }
        // Without idref
        val match2 = Regex("""^/6/(\d+)$""").find(packagePath)
        if (match2 != null) {
            val spineCfiIndex = match2.groupValues[1].toInt()
            val spineRealIndex = spineCfiIndex / 2 - 1
            return ParsedPackagePath(spineCfiIndex, spineRealIndex, "unknown", packagePath)
        }
        return null
    }

    /**
     * Parses a CFI inner part into a canonical [CfiRange].
     *
     * The form is chosen by the number of comma-separated segments:
     *
     * 1) One segment: a single position, used as both start and end.
     * 2) Two segments: absolute start and end positions.
     * 3) Three segments: a base step path, then start and end positions
     *    resolved relative to that base.
     *
     * The constructed range guarantees `start <= end` (validated).
     *
     * Returns `null` if any segment fails to parse or there are more segments.
     *
     * @param partialPath The CFI inner part to parse.
     * @return A valid [CfiRange] instance, or `null` if the input is malformed.
     */
    fun parseRange(partialPath: String): CfiRange? {
        val parts = partialPath.split(',')
        if(parts.isEmpty()) return null
        val range: CfiRange?
        when (parts.size) {
            1 -> {
                val s = parsePosition(parts[0]) ?: return null
                range = CfiRange(s, s)
            }
            2 -> {
                val s = parsePosition(parts[0]) ?: return null
                val e = parsePosition(parts[1]) ?: return null
                range = CfiRange(s, e)
            }
            3 -> {
                val base = parseSteps(parts[0]) ?: return null
                val s = resolvePosition(base, parts[1]) ?: return null
                val e = resolvePosition(base, parts[2]) ?: return null
                range = CfiRange(s, e)
            }
            else -> return null
        }
        // Verify validity of results
        return if (range.start <= range.end) range else null
    }

    /**
     * Resolves a relative CFI position using a base step list.
     *
     * @param baseSteps The absolute step list established by a path-start range.
     * @param path The relative CFI path fragment.
     * @return A fully resolved [CfiPosition], or null if invalid.
     */
    private fun resolvePosition(
        baseSteps: List<Int>,
        path: String
    ): CfiPosition? {
        val (stepsPart, offset) = splitOffset(path) ?: return null
        val stepsRel = parseSteps(stepsPart) ?: return null
        return CfiPosition(baseSteps + stepsRel, offset)
    }

    /**
     * Splits a CFI fragment into:
     *  - step-path (the entire fragment if there is no offset part)
     *  - trailing offset (a non-negative number, 0 if missing)
     *
     *   @return Pair of (stepsPart, offset), or null if string is malformed.
     */
    private fun splitOffset(path: String): Pair<String, Int>? {
        val parts = path.split(':')
        return when (parts.size) {
            1 -> parts[0] to 0     // no offset → offset = 0, steps = whole path
            2 -> {
                val step = parts[0]
                val offset = parts[1].toIntOrNull()?.takeIf { it >= 0 } ?: return null
                step to offset
            }
            else -> null
        }
    }

    /**
     * Parses a single CFI position fragment (both steps and offset).
     *
     * Returns null if parsing fails.
     */
    private fun parsePosition(path: String): CfiPosition? {
        val (stepsPart, offset) = splitOffset(path) ?: return null
        // step part may be ""
        val steps = parseSteps(stepsPart) ?: return null
        return CfiPosition(steps, offset)
    }

    /**
     * Parses a raw CFI step list into its structural core:
     * a list of position in the node-path.
     *
     * Rules:
     * - Must start with '/'.
     * - Empty segments are ignored.
     * - Each segment may contain an optional bracketed ID which must be stripped.
     */
    private fun parseSteps(path: String): List<Int>? {
        if (!path.startsWith('/')) return null
        val segments = path.split('/').filter { it.isNotEmpty() }
        if (segments.isEmpty()) return null
        val steps = mutableListOf<Int>()
        for (seg in segments) {
            val index = parseStepIndex(seg) ?: return null
            steps.add(index)
        }
        return steps
    }

    /**
     * Parses a step value from a CFI string, discarding any bracketed assertion.
     * Examples:
     *   - "3[id]" → 3
     *   - "4[x]"  → 4
     *   - "11"    → 11
     *
     * Returns null if parsing fails.
     */
    private fun parseStepIndex(step: String): Int? {
        return step.substringBefore('[').toIntOrNull()
    }

    /**
     * Builds a complete CFI string from a package path (spine segment) and a partial CFI segment.
     *
     * @param packagePath The spine path segment
     * @param partialCfi The CFI path segment pointing to a position in the document
     * @return The complete CFI string
     */
    fun buildCfi(
        packagePath: String,
        partialCfi: String
    ): String {
        val normalizedPackagePath =
            if (packagePath.startsWith("/")) packagePath
            else "/$packagePath"

        return "$CFI_PREFIX$normalizedPackagePath$CFI_SEPARATOR$partialCfi$CFI_SUFFIX"
    }

    /**
     * Normalizes a package path for comparison by removing the part matched by the package pattern.
     */
    fun stripPackagePath(packagePath: String): String {
        return packagePath.replace(Regex("""\[[^\]]*\]"""), "")
    }

    /**
     * Returns the reading order [Link] of [publication] at [spineRealIndex],
     * or null if there is none.
     *
     * @param spineRealIndex The zero-based index in the reading order
     * @return [Link] directly relative to this publication
     */
    fun findSpineLink(publication: Publication, spineRealIndex: Int): Link? =
        publication.readingOrder.elementAtOrNull(spineRealIndex)

    /**
     * Attaches a shared CfiParts to a Locations instance.
     *
     * Example usage:
     *
     *   val parts = CfiParts("!/6[idx]", "/8[po232]/2:5")
     *   val locations = withCfiParts(Locations(), parts)
     *
     * This will set the "packagePath" and "partialCfi" keys into
     * the Locations.otherLocations map.
     *
     * @param cfiParts A split CFI structure with package and partial path.
     */
    fun withCfiParts(locations: Locator.Locations, cfiParts: CfiParts): Locator.Locations {
        val extended = locations.otherLocations.toMutableMap().apply {
            put("packagePath", cfiParts.packagePath)
            put("partialCfi", cfiParts.partialPath)
        }

        return locations.copy(otherLocations = extended)
    }
}
