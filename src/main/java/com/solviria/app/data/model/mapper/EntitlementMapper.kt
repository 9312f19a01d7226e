/*
 * Copies entitlement data from the server response and from stored preferences into the domain
 * Entitlement, and from the domain back into preferences for storage. All three types share the
 * same eight fields, copied unchanged.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.Entitlement
import com.solviria.app.data.model.dto.response.EntitlementDTO
import com.solviria.app.data.model.pref.EntitlementPref

/**
 * valid is taken as the server reports it; it is not recomputed from expiresAt, usedCount or
 * limitValue.
 */
fun EntitlementDTO.toEntitlement(): Entitlement {
    return Entitlement(
        entitlementCode = entitlementCode,
        entitlementType = entitlementType,
        activateAt = activateAt,
        expiresAt = expiresAt,
        usedCount = usedCount,
        limitType = limitType,
        limitValue = limitValue,
        valid = valid
    )
}

fun EntitlementPref.toEntitlement(): Entitlement {
    return Entitlement(
        entitlementCode = entitlementCode,
        entitlementType = entitlementType,
        activateAt = activateAt,
        expiresAt = expiresAt,
        usedCount = usedCount,
        limitType = limitType,
        limitValue = limitValue,
        valid = valid
    )
}

/**
 * This is the inverse of EntitlementPref.toEntitlement, so saving and reloading gives an equal
 * field set.
 */
fun Entitlement.toEntitlementPref(): EntitlementPref {
    return EntitlementPref(
        entitlementCode = entitlementCode,
        entitlementType = entitlementType,
        activateAt = activateAt,
        expiresAt = expiresAt,
        usedCount = usedCount,
        limitType = limitType,
        limitValue = limitValue,
        valid = valid
    )
}
