package org.readium.r2.opds

/**
 * This is the only failure this enum can name.
 */
public enum class OPDSParserError {
    /**
     * A title is missing in the feed metadata.
     */
    MissingTitle
}
