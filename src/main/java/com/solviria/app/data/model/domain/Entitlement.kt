/*
 * Holds one entitlement keyed by its code, and every other field is nullable.
 */
package com.solviria.app.data.model.domain

data class Entitlement(
    val entitlementCode: String,
    val entitlementType: Int?,
    val activateAt: Long?,
    val expiresAt: Long?,
    val usedCount: Int?,
    val limitType: Int?,
    val limitValue: Int?,
    val valid: Boolean?
)
