/*
 * Keeps two views of a book's page count: a model that collects per-chapter counts as they are
 * recorded, and a display snapshot that is republished from the model only at controlled moments,
 * so the shown total does not jump while reading. Unrecorded chapters are estimated from the
 * average of known chapters, or in proportion to per-chapter weights when every weight is
 * positive. Publication depends on whether all counts are exact, reading-progress checkpoints, and
 * whether a user interaction or seek holds a lock. Display page indexes are derived from
 * per-chapter start anchors that follow adjacent chapter crossings, so numbering stays continuous
 * until the next snapshot resets the anchors.
 */
package com.solviria.reader.nativ.navigator

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * defaultPagesPerChapter, raised to at least 1, is returned for every chapter before the first
 * snapshot and is the estimate while no chapter has a positive count.
 */
internal class StablePageCountController(
    private val defaultPagesPerChapter: Int
) {

    /**
     * Encoding per chapter: 0 means not yet recorded, HIDDEN_CHAPTER means recorded with zero
     * pages, and a positive value is the recorded count.
     */
    private var modelChapterPages = IntArray(0)
    private var modelChapterPageExact = BooleanArray(0)
    private var modelChapterWeights = LongArray(0)
    /**
     * Running sum and count of positive entries only; hidden and unrecorded chapters are excluded,
     * so the average estimate ignores them.
     */
    private var modelKnownPagesSum = 0
    private var modelKnownChapterCount = 0
    private var weightedEstimationEnabled = false

    private var displayChapterPages = IntArray(0)
    /**
     * Estimates frozen at publish time, used for chapters that had no positive count in that
     * snapshot.
     */
    private var displayEstimatedChapterPages = IntArray(0)
    /**
     * Answer for chapter indexes outside the display arrays.
     */
    private var displayFallbackPages = defaultPagesPerChapter.coerceAtLeast(1)
    private var currentDisplayPageIndex: Int? = null
    /**
     * Display index of each chapter's first page; Int.MIN_VALUE marks a chapter not yet anchored,
     * and every publish clears all anchors.
     */
    private var chapterStartAnchors = IntArray(0)
    /**
     * Previous physical position, compared in displayPageIndex to detect a step across a chapter
     * boundary.
     */
    private var lastPhysicalChapterIndex = Int.MIN_VALUE
    private var lastPhysicalPageIndex = Int.MIN_VALUE
    private var lastPhysicalChapterPageCount = 1
    private var displayTotalPages = 0

    /**
     * Set whenever the model changes and cleared by a publish; every publish path requires it
     * except the initial and forced ones in recordChapterPages.
     */
    private var modelDirty = false
    /**
     * Blocks checkpoint and all-exact publishes; the initial and forced publishes in
     * recordChapterPages ignore it.
     */
    private var interactionLocked = false
    private var pendingSeekPageIndex: Int? = null

    /**
     * Progress bookkeeping for maybePublishAt, reset to the published progress on every snapshot.
     */
    private var lastObservedProgress = 0.0
    private var lastPublishedProgress = 0.0
    private var lastCheckedCheckpoint = 0
    private var finalCheckpointChecked = false

    /**
     * While true, the first snapshot and a forced post-layout snapshot wait until every chapter is
     * exact.
     */
    private var awaitAllExactPagesBeforeFirstSnapshot = false

    fun totalPages(): Int = displayTotalPages

    /**
     * Returns the sum of all positive recorded counts, whether or not they were marked exact.
     */
    fun knownExactVisiblePages(): Int = modelKnownPagesSum

    fun reset(
        chapterCount: Int,
        awaitAllExactPagesBeforeFirstSnapshot: Boolean = false,
        chapterWeights: LongArray? = null
    ) {
        val safeCount = chapterCount.coerceAtLeast(0)
        modelChapterPages = IntArray(safeCount)
        modelChapterPageExact = BooleanArray(safeCount)
        // Weights of the wrong length are dropped entirely; negative weights become 0, which turns
        // weighted estimation off below.
        val requestedWeights = chapterWeights?.takeIf { it.size == safeCount }
        modelChapterWeights = LongArray(safeCount) { index ->
            requestedWeights?.get(index)?.coerceAtLeast(0L) ?: 0L
        }
        modelKnownPagesSum = 0
        modelKnownChapterCount = 0
        // Weighted estimates are used only when every chapter has a positive weight.
        weightedEstimationEnabled = safeCount > 0 && modelChapterWeights.all { it > 0L }
        displayChapterPages = IntArray(safeCount)
        displayEstimatedChapterPages = IntArray(safeCount)
        displayFallbackPages = defaultPagesPerChapter.coerceAtLeast(1)
        currentDisplayPageIndex = null
        chapterStartAnchors = IntArray(safeCount) { Int.MIN_VALUE }
        lastPhysicalChapterIndex = Int.MIN_VALUE
        lastPhysicalPageIndex = Int.MIN_VALUE
        lastPhysicalChapterPageCount = 1
        displayTotalPages = 0
        displayInitialized = false
        forceNextCurrentChapterPublish = false
        this.awaitAllExactPagesBeforeFirstSnapshot = awaitAllExactPagesBeforeFirstSnapshot
        modelDirty = false
        interactionLocked = false
        pendingSeekPageIndex = null
        lastObservedProgress = 0.0
        lastPublishedProgress = 0.0
        lastCheckedCheckpoint = 0
        finalCheckpointChecked = false
    }

    fun recordChapterPages(
        chapterIndex: Int,
        realPageCount: Int,
        contentProgress: Double,
        isCurrentChapter: Boolean,
        pageCountIsExact: Boolean = true
    ): Boolean {
        if (chapterIndex !in modelChapterPages.indices) return false

        // A zero count marks the chapter hidden; a negative count is raised to 1.
        val normalizedPageCount = if (realPageCount == 0) HIDDEN_CHAPTER else realPageCount.coerceAtLeast(1)
        val previousPageCount = modelChapterPages[chapterIndex]
        val exactBecomesKnown = pageCountIsExact && !modelChapterPageExact[chapterIndex]
        // Returns false with no state change when the count is unchanged and exactness is not
        // newly learned.
        if (previousPageCount == normalizedPageCount && !exactBecomesKnown) {
            return false
        }

        if (previousPageCount != normalizedPageCount) {
            // Undoes the previous positive count before adding the new one, keeping sum and count
            // in step; a previous hidden value was never added.
            if (previousPageCount > 0) {
                modelKnownPagesSum -= previousPageCount
                modelKnownChapterCount -= 1
            }
            modelChapterPages[chapterIndex] = normalizedPageCount
            if (normalizedPageCount > 0) {
                modelKnownPagesSum += normalizedPageCount
                modelKnownChapterCount += 1
            }
        }
        // Exactness only moves from false to true here; an inexact record never clears it.
        if (exactBecomesKnown) {
            modelChapterPageExact[chapterIndex] = true
        }
        modelDirty = true

        // The first snapshot and a forced one after a layout change come only from the current
        // chapter, and only once the exact-wait, if set, is satisfied.
        val allExactPagesKnown = modelChapterPageExact.isNotEmpty() &&
            modelChapterPageExact.all { it }
        val exactSnapshotWaitSatisfied = !awaitAllExactPagesBeforeFirstSnapshot ||
            allExactPagesKnown
        val initializesDisplay = !displayInitialized &&
            isCurrentChapter &&
            exactSnapshotWaitSatisfied
        val forcedCurrentChapterPublish = forceNextCurrentChapterPublish &&
            isCurrentChapter &&
            exactSnapshotWaitSatisfied
        return if (initializesDisplay || forcedCurrentChapterPublish) {
            publishDisplaySnapshot(contentProgress)
            forceNextCurrentChapterPublish = false
            true
        } else {
            // Otherwise publishes only when every chapter is exact, the model changed and no
            // interaction is active.
            publishExactSnapshotIfReady(contentProgress)
        }
    }

    fun maybePublishAt(contentProgress: Double): Boolean {
        val clampedProgress = contentProgress.coerceIn(0.0, 1.0)
        lastObservedProgress = clampedProgress
        if (!displayInitialized || !modelDirty || interactionLocked) return false
        // With weights, progress never triggers a publish; only a fully exact model does.
        if (weightedEstimationEnabled) {
            return publishExactSnapshotIfReady(clampedProgress)
        }

        // Progress is bucketed into tenths, e.g. 0.37 gives checkpoint 3; entering a higher bucket
        // publishes if the model total differs from the display by at least 1%.
        val checkpoint = (clampedProgress * CHECKPOINT_COUNT)
            .toInt()
            .coerceIn(0, 9)
        var shouldPublish = false

        if (checkpoint > lastCheckedCheckpoint) {
            lastCheckedCheckpoint = checkpoint
            if (modelDifferenceRatio() >= MIN_CHECKPOINT_DIFFERENCE_RATIO) {
                shouldPublish = true
            }
        }
        // Also publishes after at least 5% forward progress since the last publish when the totals
        // differ by at least 3%.
        if (clampedProgress - lastPublishedProgress >= MIN_PROGRESS_BETWEEN_PUBLISHES &&
            modelDifferenceRatio() >= SIGNIFICANT_DIFFERENCE_RATIO
        ) {
            shouldPublish = true
        }
        // Publishes once on reaching 95% progress regardless of the difference.
        if (clampedProgress >= FINALIZING_PROGRESS && !finalCheckpointChecked) {
            finalCheckpointChecked = true
            shouldPublish = true
        }

        if (shouldPublish) {
            publishDisplaySnapshot(clampedProgress)
            return true
        }
        return false
    }

    fun chapterPageCount(chapterIndex: Int): Int {
        // Before the first snapshot every chapter reports the default size.
        if (!displayInitialized) return defaultPagesPerChapter.coerceAtLeast(1)
        val pages = displayChapterPages.getOrNull(chapterIndex)
        return when {
            pages == null -> displayFallbackPages
            pages > 0 -> pages
            pages == HIDDEN_CHAPTER -> 0
            else -> displayEstimatedChapterPages.getOrNull(chapterIndex)?.coerceAtLeast(1)
                ?: displayFallbackPages
        }
    }

    fun isChapterPageExact(chapterIndex: Int): Boolean =
        modelChapterPageExact.getOrNull(chapterIndex) == true

    fun pageStartOffset(chapterIndex: Int): Int {
        if (!displayInitialized || chapterIndex <= 0) return 0
        // Sums displayed counts of all earlier chapters, so cost is linear in chapterIndex;
        // indexes past the end are capped.
        val safeChapterCount = chapterIndex.coerceAtMost(displayChapterPages.size)
        var offset = 0
        for (index in 0 until safeChapterCount) {
            offset += chapterPageCount(index)
        }
        return offset
    }

    fun beginInteraction() {
        interactionLocked = true
    }

    fun beginSeek(targetDisplayPageIndex: Int) {
        interactionLocked = true
        // The target stays pending until settleSeek or cancelInteraction; meanwhile
        // displayPageIndex returns it unchanged.
        pendingSeekPageIndex = targetDisplayPageIndex.coerceAtLeast(0)
    }

    fun settleSeek(chapterIndex: Int, physicalPageIndex: Int) {
        val pending = pendingSeekPageIndex ?: return
        if (chapterIndex !in chapterStartAnchors.indices) return
        val safePageIndex = physicalPageIndex.coerceAtLeast(0)
        // Anchors the chapter so the landed physical page maps to the target, e.g. target 120
        // landing on page 3 gives a start of 117.
        chapterStartAnchors[chapterIndex] = pending - safePageIndex
        currentDisplayPageIndex = pending
        lastPhysicalChapterIndex = chapterIndex
        lastPhysicalPageIndex = safePageIndex
        pendingSeekPageIndex = null
    }

    fun resolveSeekTarget(displayPageIndex: Int): DisplayPageSeekTarget? {
        if (!displayInitialized || displayTotalPages <= 0 || displayChapterPages.isEmpty()) return null
        val requestedPageIndex = displayPageIndex.coerceIn(0, displayTotalPages - 1)
        // The final display page maps to the last chapter with pages, passing Int.MAX_VALUE as the
        // page index instead of a computed one.
        if (requestedPageIndex == displayTotalPages - 1) {
            val lastNonEmptyChapterIndex = displayChapterPages.indices
                .lastOrNull { index -> chapterPageCount(index) > 0 }
                ?: return null
            return DisplayPageSeekTarget(
                lastNonEmptyChapterIndex,
                Int.MAX_VALUE,
                requestedPageIndex
            )
        }

        // Walks chapters subtracting their displayed counts; with counts 5, 0, 8 and request 7,
        // chapter 0 leaves 2, the hidden chapter leaves 2, and chapter 2 gets page 2.
        var remainingPageIndex = requestedPageIndex
        for (chapterIndex in displayChapterPages.indices) {
            val chapterPageCount = chapterPageCount(chapterIndex)
            if (remainingPageIndex < chapterPageCount) {
                return DisplayPageSeekTarget(
                    chapterIndex,
                    remainingPageIndex,
                    requestedPageIndex
                )
            }
            remainingPageIndex -= chapterPageCount
        }
        return null
    }

    fun displayPageIndex(
        chapterIndex: Int,
        physicalPageIndex: Int,
        physicalChapterPageCount: Int,
        physicalPageCountIsExact: Boolean = true
    ): Int {
        if (!displayInitialized || displayTotalPages <= 0) return 0
        val safeChapterIndex = chapterIndex.coerceIn(0, displayChapterPages.lastIndex.coerceAtLeast(0))
        val safeChapterPageCount = physicalChapterPageCount.coerceAtLeast(1)
        val safePageIndex = physicalPageIndex.coerceIn(0, safeChapterPageCount - 1)
        // A pending seek wins over any computed position.
        pendingSeekPageIndex?.let { pending ->
            currentDisplayPageIndex = pending
            rememberPhysicalPosition(safeChapterIndex, safePageIndex, safeChapterPageCount)
            return pending.coerceIn(0, displayTotalPages - 1)
        }

        // Returning the last display page keeps the number steady while the chapter is still being
        // laid out.
        if (!physicalPageCountIsExact) {
            // An inexact page count neither moves the anchors nor the current display page.
            val pageIndex = currentDisplayPageIndex ?: (pageStartOffset(safeChapterIndex) + safePageIndex)
            return pageIndex.coerceIn(0, displayTotalPages - 1)
        }

        val currentPageIndex = currentDisplayPageIndex
        // Forward crossing means moving from the last page of the previous chapter to page 0 of
        // the next; backward means from page 0 to the previous chapter's last page.
        val adjacentForwardTransition = currentPageIndex != null &&
            safeChapterIndex == lastPhysicalChapterIndex + 1 &&
            lastPhysicalPageIndex == lastPhysicalChapterPageCount - 1 &&
            safePageIndex == 0
        val adjacentBackwardTransition = currentPageIndex != null &&
            safeChapterIndex == lastPhysicalChapterIndex - 1 &&
            lastPhysicalPageIndex == 0 &&
            safePageIndex == safeChapterPageCount - 1

        val pageIndex = when {
            // Continues from the current number so the display advances by exactly one across the
            // boundary, then anchors the new chapter there.
            adjacentForwardTransition -> (currentPageIndex + 1)
                .also { chapterStartAnchors[safeChapterIndex] = it }
            // The anchor is the result minus the page index, so paging back through the chapter
            // counts down from there.
            adjacentBackwardTransition -> (currentPageIndex - 1)
                .also { chapterStartAnchors[safeChapterIndex] = it - safePageIndex }
            else -> {
                // Jumping into the last chapter from elsewhere pins it to the end, e.g. total 200
                // and a 12-page chapter start at 188, so its last page is the final page.
                val chapterStart = if (safeChapterIndex == displayChapterPages.lastIndex &&
                    safeChapterIndex != lastPhysicalChapterIndex
                ) {
                    (displayTotalPages - safeChapterPageCount).coerceAtLeast(0)
                        .also { chapterStartAnchors[safeChapterIndex] = it }
                } else {
                    // Otherwise reuses the existing anchor, or anchors at the summed displayed
                    // counts of earlier chapters.
                    chapterStartAnchors.getOrNull(safeChapterIndex)
                        ?.takeIf { it != Int.MIN_VALUE }
                        ?: pageStartOffset(safeChapterIndex).also {
                            chapterStartAnchors[safeChapterIndex] = it
                        }
                }
                chapterStart + safePageIndex
            }
        }
        // Clamping keeps the result inside the published total even when physical counts exceed
        // displayed ones.
        val result = pageIndex.coerceIn(0, displayTotalPages - 1)
        currentDisplayPageIndex = result
        rememberPhysicalPosition(safeChapterIndex, safePageIndex, safeChapterPageCount)
        return result
    }

    fun endInteraction(deferCrossedCheckpoints: Boolean = true): Boolean {
        if (deferCrossedCheckpoints) {
            // Marks checkpoints crossed during the interaction as already checked, so they do not
            // trigger a publish afterwards.
            lastCheckedCheckpoint = (lastObservedProgress * CHECKPOINT_COUNT)
                .toInt()
                .coerceIn(0, 9)
            finalCheckpointChecked = lastObservedProgress >= FINALIZING_PROGRESS
            lastPublishedProgress = lastObservedProgress
        }

        interactionLocked = false
        return publishExactSnapshotIfReady(lastObservedProgress)
    }

    fun cancelInteraction(): Boolean {
        // Drops the pending seek without anchoring any chapter.
        pendingSeekPageIndex = null
        interactionLocked = false
        return publishExactSnapshotIfReady(lastObservedProgress)
    }

    fun disableExactSnapshotWait(contentProgress: Double): Boolean {
        awaitAllExactPagesBeforeFirstSnapshot = false
        // Publishes immediately if anything is pending, requiring at least one chapter with a
        // positive count.
        return if (modelDirty && !interactionLocked && modelKnownChapterCount > 0) {
            publishDisplaySnapshot(contentProgress)
            forceNextCurrentChapterPublish = false
            true
        } else {
            false
        }
    }

    private var forceNextCurrentChapterPublish = false

    /**
     * Clears the model after a layout change. The next page count recorded for the
     * current chapter is published to the display directly.
     */
    fun invalidateModelForLayoutChange() {
        // Display arrays are left untouched, so callers keep the old numbers until the next
        // publish; chapter weights are kept.
        modelChapterPages.fill(0)
        modelChapterPageExact.fill(false)
        modelKnownPagesSum = 0
        modelKnownChapterCount = 0
        modelDirty = true
        forceNextCurrentChapterPublish = true
        pendingSeekPageIndex = null
        interactionLocked = false
    }

    private fun modelDifferenceRatio(): Double {
        // With no published total any model counts as fully different, e.g. model 206 against
        // display 200 gives 0.03.
        if (displayTotalPages <= 0) return 1.0
        return abs(modelTotalPages() - displayTotalPages).toDouble() / displayTotalPages.toDouble()
    }

    private fun modelTotalPages(): Int {
        if (modelChapterPages.isEmpty()) return 0
        var sum = 0
        for (index in modelChapterPages.indices) {
            val pageCount = modelChapterPages[index]
            sum += when {
                pageCount > 0 -> pageCount
                pageCount == HIDDEN_CHAPTER -> 0
                else -> modelEstimatedChapterPages(index)
            }
        }
        return sum
    }

    /**
     * Rounded average of positive counts, e.g. 23 pages over 2 chapters gives (23 + 1) / 2 = 12.
     */
    private fun modelEstimatedPagesPerChapter(): Int =
        if (modelKnownChapterCount <= 0) {
            defaultPagesPerChapter.coerceAtLeast(1)
        } else {
            ((modelKnownPagesSum + modelKnownChapterCount / 2) / modelKnownChapterCount)
                .coerceAtLeast(1)
        }

    private fun modelEstimatedChapterPages(chapterIndex: Int): Int {
        if (!weightedEstimationEnabled) return modelEstimatedPagesPerChapter()
        val chapterWeight = modelChapterWeights.getOrNull(chapterIndex) ?: return modelEstimatedPagesPerChapter()
        if (chapterWeight <= 0L) return modelEstimatedPagesPerChapter()

        var exactWeight = 0L
        var exactPages = 0L
        for (index in modelChapterPages.indices) {
            val pages = modelChapterPages[index]
            val weight = modelChapterWeights[index]
            // Only chapters with a positive count contribute; unrecorded and hidden chapters are
            // skipped.
            if (pages <= 0 || weight <= 0L) continue
            exactWeight += weight
            exactPages += pages
        }
        if (exactWeight <= 0L || exactPages <= 0L) return modelEstimatedPagesPerChapter()

        // Scales known pages by weight share, e.g. 300 pages over weight 60000 gives a chapter of
        // weight 5000 an estimate of 25.
        val estimate = (exactPages.toDouble() * chapterWeight.toDouble() / exactWeight.toDouble())
            .roundToInt()
        return estimate.coerceAtLeast(1)
    }

    private fun resetPositionAnchors(chapterCount: Int) {
        // Anchors are valid only for one snapshot, since displayed counts and offsets change with
        // it.
        chapterStartAnchors = IntArray(chapterCount) { Int.MIN_VALUE }
        currentDisplayPageIndex = null
        lastPhysicalChapterIndex = Int.MIN_VALUE
        lastPhysicalPageIndex = Int.MIN_VALUE
        lastPhysicalChapterPageCount = 1
    }

    private fun rememberPhysicalPosition(chapterIndex: Int, pageIndex: Int, chapterPageCount: Int) {
        lastPhysicalChapterIndex = chapterIndex
        lastPhysicalPageIndex = pageIndex
        lastPhysicalChapterPageCount = chapterPageCount
    }

    private fun publishExactSnapshotIfReady(contentProgress: Double): Boolean {
        // Requires every chapter marked exact, so one unrecorded chapter holds this path back.
        val modelContainsOnlyExactPages = modelChapterPageExact.isNotEmpty() &&
            modelChapterPageExact.all { it }
        return if (modelDirty && !interactionLocked && modelContainsOnlyExactPages) {
            publishDisplaySnapshot(contentProgress)
            forceNextCurrentChapterPublish = false
            true
        } else {
            false
        }
    }

    private fun publishDisplaySnapshot(contentProgress: Double) {
        // Estimates must be filled before the total below, because resolvedDisplayChapterPages
        // reads them.
        displayChapterPages = modelChapterPages.copyOf()
        displayFallbackPages = modelEstimatedPagesPerChapter()
        displayEstimatedChapterPages = IntArray(displayChapterPages.size) { index ->
            modelEstimatedChapterPages(index)
        }
        displayTotalPages = displayChapterPages.indices.sumOf { index ->
            resolvedDisplayChapterPages(index, displayChapterPages[index])
        }
        displayInitialized = true
        modelDirty = false
        // Resets progress bookkeeping so later checkpoints are measured from this publish point.
        lastObservedProgress = contentProgress.coerceIn(0.0, 1.0)
        lastPublishedProgress = lastObservedProgress
        lastCheckedCheckpoint = (lastObservedProgress * CHECKPOINT_COUNT).toInt().coerceIn(0, 9)
        finalCheckpointChecked = lastObservedProgress >= FINALIZING_PROGRESS
        // Clears all anchors and the current position, so the next displayPageIndex rebuilds them
        // from the new counts.
        resetPositionAnchors(displayChapterPages.size)
    }

    /**
     * Same resolution as chapterPageCount, kept separate because it runs while displayInitialized
     * may still be false.
     */
    private fun resolvedDisplayChapterPages(chapterIndex: Int, pages: Int): Int =
        when {
            pages > 0 -> pages
            pages == HIDDEN_CHAPTER -> 0
            else -> displayEstimatedChapterPages.getOrNull(chapterIndex)?.coerceAtLeast(1)
                ?: displayFallbackPages
        }

    /**
     * Cleared only by reset; a layout change keeps the old snapshot visible.
     */
    private var displayInitialized = false

    private companion object {
        /**
         * Stored as a model page count for chapters recorded with zero pages.
         */
        const val HIDDEN_CHAPTER = -1
        const val UNSET = Int.MIN_VALUE
        /**
         * Number of progress buckets; the bucket index is capped at 9 so progress 1.0 stays in the
         * last one.
         */
        const val CHECKPOINT_COUNT = 10.0
        /**
         * Relative differences between model and display totals required to publish at a new
         * checkpoint and after enough forward progress.
         */
        const val MIN_CHECKPOINT_DIFFERENCE_RATIO = 0.01
        const val MIN_PROGRESS_BETWEEN_PUBLISHES = 0.05
        const val SIGNIFICANT_DIFFERENCE_RATIO = 0.03
        /**
         * Progress at which one final publish happens without a difference check.
         */
        const val FINALIZING_PROGRESS = 0.95
    }
}
