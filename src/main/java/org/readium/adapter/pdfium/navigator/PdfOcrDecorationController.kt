/*
 * Keeps decorations grouped by name and turns their highlight-style ones into overlay shapes for
 * OCR'd PDF pages. buildHighlights orders the groups by priority and takes each highlight's page
 * index from its locator. It then loads that page's OCR entity through pageLoader, at most once
 * per page per call, and reads the page's on-screen bounds. From these it has the mapper build the
 * overlays, using the cached element boxes. Listeners are kept in sets per group.
 */
package org.readium.adapter.pdfium.navigator

import android.graphics.RectF
import locators.PdfPageLocators
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

internal class PdfOcrDecorationController(
    private val pageLoader: suspend (filePath: String, pageIndex: Int) -> PdfOcrPageEntity?,
    private val mapper: PdfOcrDecorations = PdfOcrDecorations(),
    private val elementBoxCache: PdfOcrElementBoxCache = PdfOcrElementBoxCache(),
) {
    /**
     * setDecorations replaces a group's whole list, and an empty list keeps the group key.
     */
    private val decorationsByGroup = mutableMapOf<String, List<Decoration>>()
    /**
     * One listener may sit under several groups, and the set stops duplicates within a group.
     */
    private val listenersByGroup = mutableMapOf<String, MutableSet<DecorableNavigator.Listener>>()

    /**
     * Lower values sort first, so overlays from other groups come first, then "tts_utterance",
     * then "tts_token" at the end of the result.
     */
    private fun priorityOf(group: String): Int = when (group) {
        "tts_utterance" -> 10
        "tts_token" -> 20
        else -> 0
    }

    /**
     * Only stores the list, and the overlays change on the next buildHighlights call.
     */
    fun setDecorations(group: String, decorations: List<Decoration>) {
        decorationsByGroup[group] = decorations
    }

    fun addListener(group: String, listener: DecorableNavigator.Listener) {
        listenersByGroup.getOrPut(group) { mutableSetOf() }.add(listener)
    }

    /**
     * Styles other than Highlight are ignored, so groups holding only other styles give false.
     */
    fun hasHighlights(): Boolean {
        return decorationsByGroup.values.any { decs ->
            decs.any { it.style is Decoration.Style.Highlight }
        }
    }

    /**
     * Removes the listener from every group, and groups whose sets become empty stay in the map.
     */
    fun removeListener(listener: DecorableNavigator.Listener) {
        listenersByGroup.values.forEach { it.remove(listener) }
    }

    suspend fun buildHighlights(
        filePath: String,
        pageBoundsProvider: (pageIndex: Int) -> RectF?,
    ): List<PdfOcrDecorationOverlayView.Highlight> {
        // Local to one call, so many decorations on one page trigger a single load.
        val pageCache = mutableMapOf<Int, PdfOcrPageEntity?>()

        return decorationsByGroup.entries
            .sortedWith(compareBy<Map.Entry<String, List<Decoration>>> {
                priorityOf(it.key)
            })
            .flatMap { (group, decorations) ->
                decorations
                    .filter { it.style is Decoration.Style.Highlight }
                    .map { group to it }
            }
            .flatMap { (group, decoration) ->
                val pageIndex = PdfPageLocators.pageIndexOf(decoration.locator)
                // A decoration whose locator gives no page index produces no overlay.
                if (pageIndex == null) {
                    emptyList()
                } else {
                    // Pages that could not be loaded are cached as null as well.
                    val page = if (pageCache.containsKey(pageIndex)) {
                        pageCache[pageIndex]
                    } else {
                        pageLoader(filePath, pageIndex).also { pageCache[pageIndex] = it }
                    } ?: return@flatMap emptyList()
                    // Bounds are looked up by the loaded entity's own pageIndex, and when no
                    // bounds are available the decoration produces no overlay.
                    val pageBounds = pageBoundsProvider(page.pageIndex) ?: return@flatMap emptyList()
                    mapper.createOverlays(
                        decoration,
                        group,
                        page,
                        pageBounds,
                        elementBoxCache.boxesFor(page)
                    )
                }
            }
    }

    private companion object {
    }
}
