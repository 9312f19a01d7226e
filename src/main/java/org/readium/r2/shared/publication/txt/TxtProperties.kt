package org.readium.r2.shared.publication.txt

import org.readium.r2.shared.publication.Properties

/**
 * The index of the chapter to which the locator's position applies.
 */
public val Properties.chapterIndex: Int?
    get() = otherProperties["chapterIndex"] as? Int

/**
 * The start offset in characters, after extraction.
 */
public val Properties.chapterCharStartOffsetInBook: Long?
    get() = (otherProperties["chapterCharStartOffsetInBook"] as? Number)?.toLong()

/**
 * The end offset in characters, after extraction.
 */
public val Properties.chapterCharEndOffsetInBook: Long?
    get() = (otherProperties["chapterCharEndOffsetInBook"] as? Number)?.toLong()
