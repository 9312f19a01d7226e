/*
 * Ignores callerContext and returns the very Uri instance it received.
 */
package app.uri

import android.net.Uri

/**
 * 默认不做映射，原样回传。
 */
object IdentityUriMapper : UriMapper {
    override fun map(uri: Uri, callerContext: Any?): Uri = uri
}
