package com.solviria.reader.nativ.navigator

import app.href.HrefIndex

/** Resolves persisted EPUB Locator chapter context. */
object NativeEpubLocatorResolver {

    /**
     * Returns the chapter index whose spine index matches the package locator's spine step.
     *
     * Spine steps are 1-based even positions; nested spine locations are rejected.
     */
    fun resolveChapterIndexFromPackagePath(
        packagePath: String?,
        chapterSpineIndices: IntArray?,
    ): Int? {
        val spineIndex = spineIndexFromPackagePath(packagePath) ?: return null
        // Returns the first chapter with that spine index, or null when none matches or the array
        // is absent.
        return chapterSpineIndices?.indexOf(spineIndex)?.takeIf { it >= 0 }
    }

    fun resolveChapterIndex(
        packagePath: String?,
        explicitChapterIndex: Int? = null,
        href: String,
        chapterHrefIndex: HrefIndex,
        chapterSpineIndices: IntArray?,
    ): Int? = resolveChapterIndexFromPackagePath(packagePath, chapterSpineIndices)
        ?: explicitChapterIndex?.takeIf { it in 0 until chapterHrefIndex.size }
        ?: chapterHrefIndex.firstIndexOf(href)

    // Maps a "/6/N[...]" path (after any "!") to the 0-based spine index N / 2 - 1.
    internal fun spineIndexFromPackagePath(packagePath: String?): Int? {
        // Keeps only the text after the first "!", or the whole string when it has none.
        val normalized = packagePath?.trim()?.substringAfter("!") ?: return null
        // Allows one optional bracketed assertion and nothing after it, so nested paths fail to
        // match.
        val packageFileNumber = Regex("""^/6/(\d+)(?:\[[^]]*])?$""")
            .matchEntire(normalized)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
            ?: return null
        // Odd or zero steps are rejected; for example "/6/4" gives spine index 1.
        if (packageFileNumber <= 0 || packageFileNumber % 2 != 0) return null
        return packageFileNumber / 2 - 1
    }
}
