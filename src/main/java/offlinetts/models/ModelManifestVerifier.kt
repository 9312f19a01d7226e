/*
 * Checks a model manifest's ECDSA signature over its raw bytes, then parses the JSON into a
 * ModelPackageDescriptor. The signature is checked before any parsing, so bytes that fail
 * verification never reach the JSON reader.
 */
package offlinetts.models

import com.ralravex.offlinetts.ModelPackageException
import java.security.PublicKey
import java.security.Signature
import org.json.JSONObject

class ModelManifestVerifier constructor(
  private val publicKey: PublicKey
) {
  internal fun verify(manifest: ByteArray, signature: ByteArray): ModelPackageDescriptor {
    val verifier = Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(publicKey)
    verifier.update(manifest)
    if (!verifier.verify(signature)) {
      throw ModelPackageException("Model manifest signature is invalid")
    }
    val json = try {
      JSONObject(String(manifest, Charsets.UTF_8))
    } catch (exception: Exception) {
      throw ModelPackageException("Model manifest is invalid", exception)
    }
    // The nested package object is required, and a missing one fails before the descriptor is
    // built.
    val packageJson = json.optJSONObject("package") ?: throw ModelPackageException("Model package entry is missing")
    // optString and optLong do not throw on absent keys, so a missing field is caught by the blank
    // and size checks below rather than here.
    val descriptor = ModelPackageDescriptor(
      modelId = json.optString("modelId"),
      profile = json.optString("profile"),
      version = json.optString("version"),
      packageName = packageJson.optString("name"),
      url = packageJson.optString("url"),
      sha256 = packageJson.optString("sha256"),
      size = packageJson.optLong("size", -1L),
    )
    // optInt yields 0 when schemaVersion is absent, so a manifest without it fails the check.
    val schemaVersion = json.optInt("schemaVersion")
    if (
      schemaVersion != 1 ||
      descriptor.profile != "neural-voice-zh-en-v1" ||
      descriptor.modelId.isBlank() ||
      descriptor.version.isBlank() ||
      descriptor.packageName.isBlank() ||
      descriptor.url.isBlank() ||
      !descriptor.sha256.matches(Regex("[0-9a-fA-F]{64}")) ||
      descriptor.size < 0
    ) {
      throw ModelPackageException("Model manifest fields are invalid")
    }
    return descriptor
  }
}
