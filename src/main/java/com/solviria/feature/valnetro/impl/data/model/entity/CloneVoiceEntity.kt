/*
 * Defines the Room row for a cloned voice, keyed by voiceId, with every other column nullable. The
 * demo audio list has no SQLite column type, so it passes through DemoAudioConverter and is stored
 * as a JSON string. The companion constants define the table and column names once so the
 * annotations and queries can share them.
 */
package com.solviria.feature.valnetro.impl.data.model.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.solviria.feature.valnetro.api.model.DemoAudio

@Entity(tableName = CloneVoiceEntity.TABLE_NAME)
internal data class CloneVoiceEntity(
    @PrimaryKey
    @ColumnInfo(name = COLUMN_VOICE_ID)
    val voiceId: String,

    @ColumnInfo(name = COLUMN_TTS_ID)
    val ttsId: String?,

    @ColumnInfo(name = COLUMN_TITLE)
    val title: String?,

    @ColumnInfo(name = COLUMN_PORTRAIT)
    val portrait: String?,

    @ColumnInfo(name = COLUMN_DEMO_AUDIO_LIST)
    @TypeConverters(value = [DemoAudioConverter::class])
    val demoAudioList: List<DemoAudio>?,

    @ColumnInfo(name = COLUMN_LANG)
    val lang: String?,

    @ColumnInfo(name = COLUMN_STATUS)
    val status: Int?,

    @ColumnInfo(name = COLUMN_CREATED_AT)
    val createdAt: Long?,

    @ColumnInfo(name = COLUMN_UPDATED_AT)
    val updatedAt: Long?
) {
    /**
     * The annotations read these constants, so renaming one renames the SQL table or column, and
     * existing databases would then need a Room migration.
     */
    companion object {
        const val TABLE_NAME = "clone_voice"

        const val COLUMN_VOICE_ID = "voice_id"
        const val COLUMN_TTS_ID = "tts_id"
        const val COLUMN_TITLE = "title"
        const val COLUMN_PORTRAIT = "portrait"
        const val COLUMN_DEMO_AUDIO_LIST = "demo_audio_list"
        const val COLUMN_LANG = "lang"
        const val COLUMN_STATUS = "status"
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_UPDATED_AT = "updated_at"
    }
}
