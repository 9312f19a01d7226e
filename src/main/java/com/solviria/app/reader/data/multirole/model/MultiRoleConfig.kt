/*
 * Defaults to disabled, with no languages listed and a custom plan limit of 9.
 */
package com.solviria.app.reader.data.multirole.model

data class MultiRoleConfig(
    val enabled: Boolean = false,
    val supportedLanguages: List<String> = emptyList(),
    val customPlanLimit: Int = 9,
)
