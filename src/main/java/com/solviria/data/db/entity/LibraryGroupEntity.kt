package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 书架页「分组」表实体。
 *
 * 表结构：
 * - `group_id`：分组 ID，主键；
 * - `name`：分组名称；
 * - `created_at` / `updated_at`：创建 / 更新时间戳（毫秒）；
 * - `pinned`：首页树记录分组是否置顶（0 未置顶，1 已置顶）；
 * - `pin_time`：首页树记录分组置顶时间（毫秒，仅置顶时有值）。
 *
 * 完整 CREATE TABLE 语句见 [CREATE_SQL]。
 */
@Entity(tableName = LibraryGroupEntity.TABLE_NAME)
data class LibraryGroupEntity(

    /**
     * 分组 ID（主键），对应 SQL 列 `group_id`。
     */
    @PrimaryKey
    @ColumnInfo(name = COLUMN_GROUP_ID)
    val groupId: Int,

    /**
     * 分组名称，对应列 `name`。
     */
    @ColumnInfo(name = COLUMN_NAME)
    val name: String,

    /**
     * 创建时间戳（毫秒），对应列 `created_at`。
     */
    @ColumnInfo(name = COLUMN_CREATED_AT)
    val createdAt: Long,

    /**
     * 最近一次更新时间戳（毫秒），对应列 `updated_at`。
     */
    @ColumnInfo(name = COLUMN_UPDATED_AT)
    val updatedAt: Long,

    /**
     * 首页树记录分组是否置顶：0=未置顶，1=已置顶。
     */
    @ColumnInfo(name = COLUMN_PINNED)
    val pinned: Boolean = false,

    /**
     * 首页树记录分组置顶时间（Unix 时间戳，毫秒）；未置顶时为 0。
     */
    @ColumnInfo(name = COLUMN_PIN_TIME)
    val pinTime: Long = 0L
) {
    companion object {
        /** 表名：library_groups */
        const val TABLE_NAME = "library_groups"

        /** 列名：group_id */
        const val COLUMN_GROUP_ID = "group_id"

        /** 列名：name */
        const val COLUMN_NAME = "name"

        /** 列名：created_at */
        const val COLUMN_CREATED_AT = "created_at"

        /** 列名：updated_at */
        const val COLUMN_UPDATED_AT = "updated_at"

        /** 列名：pinned（迁移前可能不存在，升级后保证存在） */
        const val COLUMN_PINNED = "pinned"

        /** 列名：pin_time（迁移前可能不存在，升级后保证存在，毫秒时间戳，未置顶时为 0） */
        const val COLUMN_PIN_TIME = "pin_time"

        /**
         * `library_groups` 表的完整建表 SQL（保持幂等）。
         *
         * 包含 [COLUMN_PINNED] 与 [COLUMN_PIN_TIME]，用于新装库或首次创建表时一次性带齐首页树记录分组置顶字段。
         */
        val CREATE_SQL: String = """
            CREATE TABLE IF NOT EXISTS `$TABLE_NAME` (
                `$COLUMN_GROUP_ID` INTEGER NOT NULL PRIMARY KEY,
                `$COLUMN_NAME` TEXT NOT NULL,
                `$COLUMN_CREATED_AT` INTEGER NOT NULL,
                `$COLUMN_UPDATED_AT` INTEGER NOT NULL,
                `$COLUMN_PINNED` INTEGER NOT NULL DEFAULT 0,
                `$COLUMN_PIN_TIME` INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()

        /**
         * 为已存在但尚无 `pinned` 列的 `library_groups` 表追加首页树记录分组置顶标记字段。
         */
        const val UPDATE_ADD_PINNED_SQL: String =
            "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_PINNED INTEGER NOT NULL DEFAULT 0"

        /**
         * 为已存在但尚无 `pin_time` 列的 `library_groups` 表追加首页树记录分组置顶时间字段。
         */
        const val UPDATE_ADD_PIN_TIME_SQL: String =
            "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_PIN_TIME INTEGER NOT NULL DEFAULT 0"
    }
}
