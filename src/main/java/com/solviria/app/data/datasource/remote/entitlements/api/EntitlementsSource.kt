/*
 * Declares the contract for fetching entitlements for an optional codes string as a suspending
 * call returning a Result.
 */
package com.solviria.app.data.datasource.remote.entitlements.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.EntitlementDTO

interface EntitlementsSource {
    suspend fun getEntitlements(codes: String?): Result<List<EntitlementDTO>>
}
