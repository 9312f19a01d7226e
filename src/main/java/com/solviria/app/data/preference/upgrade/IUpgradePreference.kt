/*
 * Declares suspending save and load for two JSON strings: an upgrade check record and upgrade
 * info.
 */
package com.solviria.app.data.preference.upgrade

interface IUpgradePreference {
    suspend fun saveAppUpgradeCheckRecordJson(json: String)

    suspend fun getAppUpgradeCheckRecordJson(): String

    suspend fun saveAppUpgradeInfoJson(json: String)

    suspend fun getAppUpgradeInfoJson(): String
}
