/*
 * Room row for a cloned voice keyed by voiceId, with ttsId indexed for lookup and the demo audio
 * list stored as one JSON column through DemoAudioJsonConverter.
 */
package valnetro.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.solviria.feature.valnetro.api.model.DemoAudio

@Entity(tableName = "clone_voice", indices = [Index(value = ["ttsId"])])
data class CloneVoiceEntity(
    @PrimaryKey
    val voiceId: String,
    val ttsId: String?,
    val title: String?,
    val portrait: String?,
    @TypeConverters(DemoAudioJsonConverter::class)
    val demoAudioList: List<DemoAudio>?,
    val lang: String?,
    val status: Int?,
    val createdAt: Long?,
    val updatedAt: Long?,
) {
    companion object
}
