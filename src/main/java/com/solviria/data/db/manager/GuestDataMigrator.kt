package com.solviria.data.db.manager

import com.solviria.data.db.ReadinDatabase
import app.database.UserDatabaseManager

/**
 * Guest 数据迁移接口
 *
 * 负责将 guest 用户的数据迁移到新用户。
 */
interface GuestDataMigrator : UserDatabaseManager<ReadinDatabase> {
    
    /**
     * 将 guest 用户的数据迁移到新用户。
     *
     * @param guestUserId Guest 用户 ID
     * @param newUserId 新用户 ID
     */
    suspend fun migrateGuestData(guestUserId: String?, newUserId: String?)
}
