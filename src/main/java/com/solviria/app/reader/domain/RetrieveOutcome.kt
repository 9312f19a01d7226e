package com.solviria.app.reader.domain

import org.readium.r2.shared.util.Error

/** Why a book file could not be turned into a readable asset by the publication retriever. */
sealed class RetrieveOutcome(override val message: String, override val cause: Error?) : Error {

    /** The file was read but is not a usable publication. */
    class Failed(cause: ReaderDomainError) : RetrieveOutcome("Could not retrieve the publication", cause)

    /** The file is a protected (LCP) publication and no LCP service is available. */
    data object Unsupported : RetrieveOutcome("Protected publications are not supported", null)

    /** Acquiring the protected publication from its licence failed. */
    class LcpFailed(cause: Error?) : RetrieveOutcome("Could not acquire the protected publication", cause)

    /** The content URI could not be read or copied to a file. */
    class ContentFailed(cause: Error?) : RetrieveOutcome("Could not read the selected content", cause)
}
