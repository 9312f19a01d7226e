/*
 * A Readium Error hierarchy for failures while opening a publication. Each subclass wraps the
 * underlying error as its cause, telling open, source, fetch and domain failures apart, while
 * message stays fixed. Both helpers walk the cause chain, starting from this error.
 */
package com.solviria.app.reader

import com.solviria.app.reader.domain.ReaderDomainError
import org.readium.r2.shared.util.Error

sealed class PublicationOpenException(
    override val cause: Error,
) : Error {

    override val message: String = "Could not open publication"

    class ReadiumOpenError(cause: Error) : PublicationOpenException(cause)
    class ReadiumSourceError(cause: Error) : PublicationOpenException(cause)
    class ReadiumFetchError(cause: Error) : PublicationOpenException(cause)
    class DomainOpenError(override val cause: ReaderDomainError) : PublicationOpenException(cause)

    // 沿 cause 链查找数据读取失败
    fun hasDataFailure(): Boolean {
        var current: Error? = this
        while (current != null) {
            if (current is org.readium.r2.shared.util.data.ReadError.Decoding) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /** Whether opening failed because the PDF needs a password (or another one): some error in the cause chain says so. */
    fun requiresPassword(): Boolean {
        var current: Error? = this
        while (current != null) {
            // Detection depends only on message text, so any error in the chain whose message
            // mentions "password" in any letter case counts.
            if (current.message.contains("password", ignoreCase = true)) return true
            current = current.cause
        }
        return false
    }
}
