package com.solviria.app.raldevan.storage

import org.json.JSONObject

/**
 * Keeps a web book's saved locator in step with its table of contents. The locator's href names
 * the chapter URL; locations.chapterIndex and locations.totalProgression follow the chapter's
 * place in the list. While the catalogue is still loading, locations.raldeVanCatalogueWaiting is
 * true and the progress counts as not started.
 */
object RaldeVanStateMerger {

    private const val CHAPTER_INDEX_KEY = "chapterIndex"
    private const val CATALOGUE_WAITING_KEY = "raldeVanCatalogueWaiting"

    /** True when [locatorJson] was saved before the catalogue was known. */
    fun isCatalogueWaiting(locatorJson: String?): Boolean {
        if (locatorJson.isNullOrBlank()) return false
        return runCatching {
            JSONObject(locatorJson).optJSONObject("locations")?.optBoolean(CATALOGUE_WAITING_KEY, false) == true
        }.getOrDefault(false)
    }

    /** The chapter URL of [locatorJson] as listed in [chapterUrls], matched by URL then by index. */
    fun resolveChapterUrl(locatorJson: String, chapterUrls: List<String>): String? = runCatching {
        val root = JSONObject(locatorJson)
        val href = normalize(root.optString("href"))
        chapterUrls.firstOrNull { normalize(it) == href && href != null }
            ?: root.optJSONObject("locations")?.optInt(CHAPTER_INDEX_KEY, -1)
                ?.let { chapterUrls.getOrNull(it) }
    }.getOrNull()

    /**
     * Recomputes chapter index and total progression against [chapterUrls]; null when the locator
     * cannot be read or its chapter is not in the list.
     */
    fun updateLocatorProgress(locatorJson: String, chapterUrls: List<String>, catalogueReady: Boolean): String? =
        runCatching {
            val root = JSONObject(locatorJson)
            val locations = root.optJSONObject("locations") ?: JSONObject().also { root.put("locations", it) }
            val href = normalize(root.optString("href"))
            val index = chapterUrls.indexOfFirst { href != null && normalize(it) == href }
                .takeIf { it >= 0 }
                ?: locations.optInt(CHAPTER_INDEX_KEY, -1).takeIf { it in chapterUrls.indices }
                ?: return@runCatching null
            val progression = locations.optDouble("progression", 0.0).takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
            root.put("href", chapterUrls[index])
            locations.put(CHAPTER_INDEX_KEY, index)
            locations.put("totalProgression", (index + progression) / chapterUrls.size)
            locations.put(CATALOGUE_WAITING_KEY, !catalogueReady)
            root.toString()
        }.getOrNull()

    private fun normalize(url: String?): String? = url?.trim()?.substringBefore('#')?.takeIf { it.isNotEmpty() }
}
