/*
 * Immutable entitlement record: only entitlementCode is required, and every other field may be
 * null.
 */
package com.solviria.app.data.model.pref

data class EntitlementPref(
    val entitlementCode: String,
    val entitlementType: Int?,
    val activateAt: Long?,
    val expiresAt: Long?,
    val usedCount: Int?,
    val limitType: Int?,
    val limitValue: Int?,
    val valid: Boolean?
)
