/*
 * Pairs a userId with a list of EntitlementPref records.
 */
package com.solviria.app.data.model.pref

data class EntitlementsCachePref(
    val userId: String,
    val entitlements: List<EntitlementPref>
)
