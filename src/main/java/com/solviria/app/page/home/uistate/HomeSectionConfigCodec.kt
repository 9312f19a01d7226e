/*
 * Converts home section settings to and from text made of key:flag tokens joined by '|', with 1
 * for visible and 0 for hidden. Parsing and serializing both end in normalizeSections, so each
 * list holds every default section exactly once.
 */
package com.solviria.app.page.home.uistate

object HomeSectionConfigCodec {
  fun parseSections(value: String): List<HomeSectionConfig> {
    if (value.isBlank()) return HomeSectionConfig.defaultSections

    val parsed = value.split("|").mapNotNull { token ->
      val parts = token.split(":", limit = 2)
      val section = HomeManagedSection.fromPersistedKey(parts.firstOrNull().orEmpty())
        ?: return@mapNotNull null
      // A token is dropped if its key is unknown or its flag is missing or anything other than
      // exactly 1 or 0.
      val isVisible = when (parts.getOrNull(1)) {
        "1" -> true
        "0" -> false
        else -> return@mapNotNull null
      }
      HomeSectionConfig(section = section, isVisible = isVisible)
    }

    return normalizeSections(parsed)
  }

  fun serializeSections(config: List<HomeSectionConfig>): String {
    return normalizeSections(config).joinToString(separator = "|") { entry ->
      "${entry.section.persistedKey}:${if (entry.isVisible) "1" else "0"}"
    }
  }

  /**
   * The first entry for each section wins, so later duplicates cannot override it.
   */
  fun normalizeSections(config: List<HomeSectionConfig>): List<HomeSectionConfig> {
    val deduped = buildList {
      val seen = mutableSetOf<HomeManagedSection>()
      config.forEach { entry ->
        if (seen.add(entry.section)) add(entry)
      }
    }.toMutableList()

    HomeSectionConfig.defaultSections.forEach { defaultEntry ->
      if (deduped.none { it.section == defaultEntry.section }) {
        deduped += defaultEntry
      }
    }

    return deduped
  }
}
