/*
 * One queued event row holds a JSON payload, its creation time in milliseconds and its byte size,
 * and Room assigns localId on insert.
 */
package data.eventlog

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "elk_events")
data class ElkEventEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val payloadJson: String,
    val createdAtMs: Long,
    val payloadBytes: Long,
) {
    companion object
}
