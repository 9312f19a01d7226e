/*
 * Moshi-serializable message payload; only text is required, and timestamp and status default to
 * null.
 */
package conversation.uistate

import com.solviria.app.reader.page.uistate.aiconversation.MessageStatus
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MessageContent(
    val text: String,
    val timestamp: Long? = null,
    val status: MessageStatus? = null
)
