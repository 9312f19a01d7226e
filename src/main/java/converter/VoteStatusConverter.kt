package converter

import androidx.room.TypeConverter
import com.solviria.data.model.conversation.ConversationVoteStatus

/** Stores ConversationVoteStatus in conversations.vote_status as its int value (0 none, 1 like, -1 dislike). */
class VoteStatusConverter {
    @TypeConverter
    fun fromVoteStatus(voteStatus: ConversationVoteStatus): Int = voteStatus.value

    @TypeConverter
    fun toVoteStatus(value: Int): ConversationVoteStatus = ConversationVoteStatus.fromValue(value)
}
