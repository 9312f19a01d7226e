/*
 * Pairs an error code string with a readable message.
 */
package elk.error

data class ElkError(
    val errorCode: String,
    val errorMsg: String,
)
