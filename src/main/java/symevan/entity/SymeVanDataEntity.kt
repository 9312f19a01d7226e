/*
 * Room row for tb_cbas_data, indexed by type; a null id is assigned on insert, and time defaults
 * to 0.
 */
package symevan.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tb_cbas_data",
    indices = [Index(value = ["type"])],
)
data class SymeVanDataEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long?,
    val type: Int,
    val content: String,
    val time: Long = 0L,
)
