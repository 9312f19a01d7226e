package encrypt

/**
 * The key pair id and public key the monitor wraps each upload's AES key with; the host sets them
 * (nothing here holds a key: both start blank).
 */
class HXUploadEncryptConfig private constructor() {
    @Volatile
    var keyId: String = ""

    @Volatile
    var publicKey: String = ""

    companion object {
        private val INSTANCE = HXUploadEncryptConfig()

        @JvmStatic
        fun getInstance(): HXUploadEncryptConfig = INSTANCE
    }
}
