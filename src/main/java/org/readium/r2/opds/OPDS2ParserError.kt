package org.readium.r2.opds

public enum class OPDS2ParserError {
    /**
     * The metadata element was not found in the JSON Object.
     */
    MetadataNotFound,

    /**
     * A link is missing mandatory elements.
     */
    InvalidLink,

    /**
     * A title is missing in the feed metadata.
     */
    MissingTitle,

    /**
     * Facet and group failures are reported apart from link failures.
     */
    InvalidFacet, InvalidGroup
}
