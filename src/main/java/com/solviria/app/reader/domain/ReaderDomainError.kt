package com.solviria.app.reader.domain

import org.readium.r2.shared.util.Error

/**
 * Why the reader could not open a book, kept apart from the toolkit's errors so the screen can
 * tell a broken file from an unreadable one; the toolkit error stays as [cause].
 */
sealed class ReaderDomainError(override val message: String, override val cause: Error?) : Error {

    /** The file is an EPUB that cannot be used (for example a ZIP with repeated entries that fails the format check). */
    class InvalidEpub(cause: Error) : ReaderDomainError("Invalid EPUB file", cause)

    /** The book's bytes could not be read. */
    class DataFailure(cause: Error) : ReaderDomainError("Could not read the publication data", cause)

    /** The file could not be retrieved as an asset (unknown format, missing or unreadable file). */
    class AssetFailure(cause: Error) : ReaderDomainError("Could not open the file", cause)

    /** The asset was read but no publication could be opened from it. */
    class OpenFailure(cause: Error) : ReaderDomainError("Could not open the publication", cause)

    companion object {
        fun from(error: Error): ReaderDomainError = fromAssetError(error)

        fun fromAssetError(error: Error): ReaderDomainError = AssetFailure(error)

        fun fromOpenError(error: Error): ReaderDomainError = OpenFailure(error)
    }
}
