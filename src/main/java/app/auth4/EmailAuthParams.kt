/*
 * Holds the fields of an email auth request and turns them into a map, leaving out the phone and
 * platformTypeDesc keys when they are null.
 */
package app.auth4

data class EmailAuthParams(
    val email: String,
    val flow: String,
    val platformTypeDesc: String? = null,
    val phone: String? = null,
) {
    fun toMap(): Map<String, Any> = buildMap {
        put("email", email)
        put("flow", flow)
        phone?.let { put("phone", it) }
        platformTypeDesc?.let { put("platformTypeDesc", it) }
    }
}
