/*
 * Holds one cached multi-role plan detail row for a book's plan and content resource. Its role
 * groups are kept as a raw JSON string, with an updated-at timestamp. The companion gives the
 * table and column names.
 */
package com.solviria.app.reader.data.multirole.db.entity

data class MultiRolePlanDetailEntity(
    val bookId: String,
    val planId: String,
    val planType: String,
    val contentResourceId: String,
    val roleGroupsJson: String,
    val updatedAt: Long,
) {
    /**
     * Each column name is the snake_case form of its field.
     */
    companion object {
        const val TABLE_NAME = "multi_role_plan_detail_cache"
        const val COLUMN_PLAN_ID = "plan_id"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_CONTENT_RESOURCE_ID = "content_resource_id"
        const val COLUMN_PLAN_TYPE = "plan_type"
        const val COLUMN_ROLE_GROUPS_JSON = "role_groups_json"
        const val COLUMN_UPDATED_AT = "updated_at"
    }
}
