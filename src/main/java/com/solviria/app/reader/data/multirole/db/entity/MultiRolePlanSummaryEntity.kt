/*
 * Holds one cached row summarizing a multi-role plan for a book's content resource. It stores the
 * plan's name, a sort order, preview scripts as a raw JSON string and an updated-at timestamp. The
 * companion names the table and its columns.
 */
package com.solviria.app.reader.data.multirole.db.entity

data class MultiRolePlanSummaryEntity(
    val bookId: String,
    val contentResourceId: String,
    val planId: String,
    val planType: String,
    val name: String,
    val previewScriptsJson: String,
    val sortOrder: Int,
    val updatedAt: Long,
) {
    companion object {
        const val TABLE_NAME = "multi_role_plan_summary_cache"
        const val COLUMN_PLAN_ID = "plan_id"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_CONTENT_RESOURCE_ID = "content_resource_id"
        const val COLUMN_PLAN_TYPE = "plan_type"
        const val COLUMN_NAME = "name"
        const val COLUMN_PREVIEW_SCRIPTS_JSON = "preview_scripts_json"
        /**
         * Every column except sort_order and updated_at maps a String field.
         */
        const val COLUMN_SORT_ORDER = "sort_order"
        const val COLUMN_UPDATED_AT = "updated_at"
    }
}
