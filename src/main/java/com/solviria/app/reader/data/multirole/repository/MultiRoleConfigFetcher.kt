/*
 * Declares a single suspending call that loads the multi-role config wrapped in a Result.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig

interface MultiRoleConfigFetcher {
    suspend fun fetchConfig(): Result<MultiRoleConfig>
}
