/*
 * Each getter here has a matching save or set method, and every call suspends, so settings are
 * read and written one value at a time from coroutines.
 */
package com.solviria.app.data.preference.app

/**
 * App-wide settings kept in the "app_config_pref" DataStore (guide and onboarding flags, cached
 * server config JSON, home page layout, server time offset, night mode...). Getters return a
 * fixed default when nothing was saved.
 */
interface IAppPreference {
    /**
     * The savers for yes/no flags like this one take no value, so this interface can only record
     * such a flag as done; saveShownAppUpgrade and saveShownPopupConfig instead take an explicit
     * shown value.
     */
    suspend fun hasShowFirstOpen(): Boolean
    suspend fun hasAgreedPrivacyPolicy(): Boolean
    suspend fun getUUID(): String
    suspend fun getBannerListJson(): String
    suspend fun getMultiRoleConfigJson(): String
    suspend fun getBackgroundMusicListJson(): String
    /**
     * Nullable, as is the chunk size below; their savers also accept null, so a caller must handle
     * a missing value instead of relying on a default.
     */
    suspend fun getAndroidTtsPlayer(): String?
    suspend fun getAndroidTtsChunk(): Int?
    suspend fun getOfflineTtsCapabilityCache(): String
    suspend fun getPopupConfigJson(): String
    suspend fun getShowHomeBanner(): Boolean
    suspend fun getHomeAllBookDisplayMode(): Int
    suspend fun getHomeSectionConfig(): String
    suspend fun getShelvesSortType(): Int
    suspend fun getDomainConfigJson(): String
    suspend fun getServerTimeOffset(): Long
    suspend fun getLastSyncWallTime(): Long
    /**
     * Unlike the other getters, the fallback comes from the caller, so each call site chooses the
     * mode used before one is saved.
     */
    suspend fun getAppNightMode(defaultValue: Int): Int
    /**
     * Keyed by version string: a flag saved for one version says nothing about another.
     */
    suspend fun hasShownAppUpgrade(version: String): Boolean
    suspend fun hasShownDisclaimerDialog(): Boolean
    suspend fun hasShownGuidePage(): Boolean
    suspend fun hasCompletedGuestOnboarding(): Boolean
    suspend fun hasPendingGuestOnboardingSource(): Boolean
    suspend fun hasShownOptimizeBackgroundPlayDialog(): Boolean
    /**
     * Keyed by the popup's uniqueId, the same key passed to saveShownPopupConfig.
     */
    suspend fun hasShownPopupConfig(uniqueId: String): Boolean
    suspend fun saveAgreedPrivacyPolicy()
    suspend fun saveUUID(uuid: String)
    suspend fun saveShowFirstOpen()
    suspend fun saveBannerListJson(json: String)
    suspend fun saveMultiRoleConfigJson(json: String)
    suspend fun saveBackgroundMusicListJson(json: String)
    suspend fun saveAndroidTtsPlayer(player: String?)
    suspend fun saveAndroidTtsChunk(chunk: Int?)
    suspend fun saveOfflineTtsCapabilityCache(value: String)
    suspend fun savePopupConfigJson(json: String)
    suspend fun saveShowHomeBanner(show: Boolean)
    suspend fun saveHomeAllBookDisplayMode(mode: Int)
    suspend fun saveHomeSectionConfig(config: String)
    suspend fun saveShelvesSortType(type: Int)
    /**
     * Accepts null, although getDomainConfigJson always returns a non-null String.
     */
    suspend fun saveDomainConfigJson(json: String?)
    suspend fun saveServerTimeOffset(time: Long)
    suspend fun saveLastSyncWallTime(time: Long)
    suspend fun setAppNightMode(mode: Int)
    suspend fun saveHasShownGuidePage()
    suspend fun saveCompletedGuestOnboarding()
    suspend fun clearGuestOnboardingState()
    suspend fun savePendingGuestOnboardingSource()
    suspend fun saveShownAppUpgrade(version: String,shown: Boolean)
    suspend fun saveShownPopupConfig(uniqueId: String, shown: Boolean)
    suspend fun saveShownDisclaimerDialog()
    suspend fun saveShownOptimizeBackgroundPlayDialog()
}
