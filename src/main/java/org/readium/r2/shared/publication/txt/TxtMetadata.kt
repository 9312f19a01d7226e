/*
 * Reads the optional "totalWordCount" metadata entry as a Long.
 */
package org.readium.r2.shared.publication.txt

import org.readium.r2.shared.publication.Metadata

public val Metadata.bookTotalWordCount: Long?
    get() = (otherMetadata["totalWordCount"] as? Number)?.toLong()
