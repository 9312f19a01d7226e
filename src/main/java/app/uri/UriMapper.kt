package app.uri

import android.net.Uri

/**
 * Maps a Uri before it is used; the caller context is passed through as given.
 */
interface UriMapper {
    /**
     * Implementations receive callerContext unchanged and may return the same Uri instance when no
     * mapping applies.
     */
    fun map(uri: Uri, callerContext: Any?): Uri
}
