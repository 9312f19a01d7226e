package ai

/**
 * Start values of the RN scene account.emailAuth: the e-mail, the screen mode (policyKey: login,
 * register, bindEmail, bindEmailLogin, changePassword, setPassword) and the extras some modes take.
 */
data class EmailAuthParams(
    val email: String,
    val policyKey: String,
    val phone: String? = null,
    val platformTypeDesc: String? = null,
) {
    /** The scene's props; extras a mode does not take are left out rather than sent as null. */
    fun toProps(): Map<String, Any> = buildMap {
        put("email", email)
        put("policyKey", policyKey)
        phone?.let { put("phone", it) }
        platformTypeDesc?.let { put("platformTypeDesc", it) }
    }
}
