/*
 * A replaceable, process-wide UriMapper slot, exposed as a Java field and starting as
 * IdentityUriMapper.
 */
package app.uri

object UriMapperHolder {
    @JvmField
    var mapper: UriMapper = IdentityUriMapper
}
