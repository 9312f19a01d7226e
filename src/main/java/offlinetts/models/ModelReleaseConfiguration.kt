/*
 * Holds where to fetch a signed model manifest and its signature, plus the public key used to
 * check it; equality and hashing cover all three fields.
 */
package offlinetts.models

import java.security.PublicKey

/**
 * signatureUrl defaults to manifestUrl with a trailing .json replaced by .sig: models/v2.json
 * gives models/v2.sig, while a URL without .json just gets .sig appended.
 */
class ModelReleaseConfiguration constructor(
  val manifestUrl: String,
  val signatureUrl: String = manifestUrl.removeSuffix(".json") + ".sig",
  val publicKey: PublicKey,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ModelReleaseConfiguration) return false

    if (manifestUrl != other.manifestUrl) return false
    if (signatureUrl != other.signatureUrl) return false
    if (publicKey != other.publicKey) return false

    return true
  }

  override fun hashCode(): Int {
    var result = manifestUrl.hashCode()
    result = 31 * result + signatureUrl.hashCode()
    result = 31 * result + publicKey.hashCode()
    return result
  }

  override fun toString(): String {
    return "ModelReleaseConfiguration(manifestUrl=$manifestUrl, signatureUrl=$signatureUrl, publicKey=$publicKey)"
  }

}
