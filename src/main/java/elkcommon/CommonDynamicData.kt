package elkcommon

/** The part of every ELK event's common data that changes with the signed-in user and language. */
data class CommonDynamicData(
    val userId: String,
    val userType: Int,
    val lang: String,
)
