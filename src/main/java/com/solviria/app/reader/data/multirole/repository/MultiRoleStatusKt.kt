/*
 * Classifies a multi-role parse status as usable or not, through a public function over a private
 * extension check.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus

/**
 * Adds no logic of its own; it only delegates to the private extension.
 */
fun isUsableParseStatus(status: MultiRoleParseStatus): Boolean {
    return status.isUsableStatus()
}

/**
 * 判断多角色解析状态是否可用：SUCCESS / PARTIAL_SUCCESS / PARTIAL_RETRY_REQUIRED 为可用，其余为不可用。
 */
private fun MultiRoleParseStatus.isUsableStatus(): Boolean {
    return when (this) {
        MultiRoleParseStatus.PARTIAL_SUCCESS,
        MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED,
        MultiRoleParseStatus.SUCCESS -> true
        else -> false
    }
}
