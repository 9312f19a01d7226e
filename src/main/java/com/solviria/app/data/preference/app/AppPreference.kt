/*
 * Keeps app-wide flags, cached JSON text and numeric settings in one preferences DataStore whose
 * file name gets an environment prefix from the env config source. Each read switches to the
 * injected dispatcher and turns a missing value into a default: false, an empty string, 0, null or
 * a value the caller passes in. Each write calls set, or edit, without switching dispatcher.
 * Popup-shown flags use keys built from an id and go straight through dataStore; every other value
 * is a delegated property.
 */
package com.solviria.app.data.preference.app

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import app.env.EnvConfigSource
import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import com.solviria.app.env.EnvConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * ioDispatcher defaults to Dispatchers.IO and is used only by the read methods;
 * hasShownPopupConfig does not switch to it.
 */
class AppPreference(
    private val envManager: EnvConfigSource<EnvConfig>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : IAppPreference,
    IDataStoreOwner by DataStoreOwner(envManager.getNameWithEnvPrefix("app_config_pref")) {
    private val hasShownGuidePagePref by booleanPreference()
    private val hasCompletedGuestOnboardingPref by booleanPreference()
    private val hasPendingGuestOnboardingSourcePref by booleanPreference()
    private val hasShowFirstOpen by booleanPreference()
    private val uuidPref by stringPreference()
    private val bannerListJson by stringPreference()
    private val multiRoleConfigJson by stringPreference()
    private val backgroundMusicListJson by stringPreference()
    private val popupConfigJson by stringPreference()
    /**
     * The player and chunk preferences hold strings, and an empty string stands for "unset", so
     * both setters and getters can carry null through a non-null store.
     */
    private val androidTtsPlayerPref by stringPreference()
    private val androidTtsChunkPref by stringPreference()
    private val offlineTtsCapabilityCache by stringPreference()
    private val showHomeBanner by booleanPreference()
    private val hasShownDisclaimerDialogPref by booleanPreference()
    private val homeAllBookDisplayMode by intPreference()
    private val homeSectionConfig by stringPreference()
    private val shelvesSortType by intPreference()
    private val domainConfigJson by stringPreference()
    private val serverTimeOffset by longPreference()
    private val lastSyncWallTime by longPreference()
    private val nightMode by intPreference()
    /**
     * Holds one "version:shown" string, so only the last saved version is remembered.
     */
    private val appUpgradeStatusPref by stringPreference()
    /**
     * Builds one key per popup id: id "a1" gives "has_shown_config_popup_a1", so any number of
     * popups can be tracked without declaring a property for each.
     */
    private fun hasShownConfigPopupKey(uniqueId: String) = booleanPreferencesKey("has_shown_config_popup_$uniqueId")
    private val hasAgreedPrivacyPolicyPref by booleanPreference()
    private val hasShownOptimizeBackgroundPlayDialogPref by booleanPreference()

    override suspend fun hasShowFirstOpen(): Boolean {
        // Defaults to false until saveShowFirstOpen has run.
        return withContext(ioDispatcher) { hasShowFirstOpen.get() ?: false }
    }

    override suspend fun hasAgreedPrivacyPolicy(): Boolean {
        return withContext(ioDispatcher) { hasAgreedPrivacyPolicyPref.get() ?: false }
    }

    override suspend fun getUUID(): String {
        return withContext(ioDispatcher) { uuidPref.get() ?: "" }
    }

    override suspend fun getBannerListJson(): String {
        return withContext(ioDispatcher) { bannerListJson.get() ?: "" }
    }

    override suspend fun getMultiRoleConfigJson(): String {
        return withContext(ioDispatcher) { multiRoleConfigJson.get() ?: "" }
    }

    override suspend fun getBackgroundMusicListJson(): String {
        return withContext(ioDispatcher) { backgroundMusicListJson.get() ?: "" }
    }

    override suspend fun getAndroidTtsPlayer(): String? {
        // A stored blank string, written when null was saved, reads back as null.
        return withContext(ioDispatcher) { androidTtsPlayerPref.get()?.takeIf { it.isNotBlank() } }
    }

    override suspend fun getAndroidTtsChunk(): Int? {
        // Text that is not a number, including the empty string saved for null, gives null rather
        // than throwing; a stored "512" gives 512.
        return withContext(ioDispatcher) { androidTtsChunkPref.get()?.toIntOrNull() }
    }

    override suspend fun getOfflineTtsCapabilityCache(): String {
        return withContext(ioDispatcher) { offlineTtsCapabilityCache.get() ?: "" }
    }

    override suspend fun getPopupConfigJson(): String {
        return withContext(ioDispatcher) { popupConfigJson.get() ?: "" }
    }

    override suspend fun getShowHomeBanner(): Boolean {
        // Comparing with true maps a missing value to false.
        return withContext(ioDispatcher) { showHomeBanner.get() == true }
    }

    override suspend fun getHomeAllBookDisplayMode(): Int {
        return withContext(ioDispatcher) { homeAllBookDisplayMode.get() ?: 0 }
    }

    override suspend fun getHomeSectionConfig(): String {
        return withContext(ioDispatcher) { homeSectionConfig.get() ?: "" }
    }

    override suspend fun getShelvesSortType(): Int {
        return withContext(ioDispatcher) { shelvesSortType.get() ?: 0 }
    }

    override suspend fun getDomainConfigJson(): String {
        return withContext(ioDispatcher) { domainConfigJson.get() ?: "" }
    }
    
    override suspend fun getServerTimeOffset(): Long {
        return withContext(ioDispatcher) { serverTimeOffset.get() ?: 0 }
    }

    override suspend fun getLastSyncWallTime(): Long {
        return withContext(ioDispatcher) { lastSyncWallTime.get() ?: 0 }
    }

    /**
     * The caller's defaultValue is returned only while no mode has been stored.
     */
    override suspend fun getAppNightMode(defaultValue : Int): Int {
        return withContext(ioDispatcher) { nightMode.get() ?: defaultValue }
    }

    override suspend fun hasShownAppUpgrade(version: String): Boolean {
        // True only if the stored string is exactly "<version>:true". After saveShownAppUpgrade(V,
        // true), the check for V is true. Checking any other version gives false, since a later
        // save for another version replaces the entry. Saving V with shown false stores "V:false",
        // which never matches.
        return withContext(ioDispatcher) { (appUpgradeStatusPref.get() ?: "")  == "$version:true" }
    }

    override suspend fun hasShownDisclaimerDialog(): Boolean {
        return withContext(ioDispatcher) { hasShownDisclaimerDialogPref.get() ?: false }
    }

    override suspend fun hasShownGuidePage(): Boolean {
        return withContext(ioDispatcher) {
            hasShownGuidePagePref.get() ?: false
        }
    }

    override suspend fun hasCompletedGuestOnboarding(): Boolean {
        return withContext(ioDispatcher) {
            hasCompletedGuestOnboardingPref.get() ?: false
        }
    }

    override suspend fun hasPendingGuestOnboardingSource(): Boolean {
        return withContext(ioDispatcher) {
            hasPendingGuestOnboardingSourcePref.get() ?: false
        }
    }

    override suspend fun hasShownOptimizeBackgroundPlayDialog(): Boolean {
        return withContext(ioDispatcher) { hasShownOptimizeBackgroundPlayDialogPref.get() ?: false }
    }

    override suspend fun hasShownPopupConfig(uniqueId: String): Boolean {
        // Reads the first snapshot of dataStore.data on the caller's context; an id that was never
        // saved has no key and yields false.
        return dataStore.data.first()[hasShownConfigPopupKey(uniqueId)] == true
    }

    override suspend fun saveAgreedPrivacyPolicy() {
        // Only true is ever written here; no method in this class sets this flag back to false.
        hasAgreedPrivacyPolicyPref.set(true)
    }

    override suspend fun saveUUID(uuid: String) {
        uuidPref.set(uuid)
    }

    override suspend fun saveShowFirstOpen() {
        hasShowFirstOpen.set(true)
    }

    override suspend fun saveBannerListJson(json: String) {
        bannerListJson.set(json)
    }

    override suspend fun saveMultiRoleConfigJson(json: String) {
        multiRoleConfigJson.set(json)
    }

    override suspend fun saveBackgroundMusicListJson(json: String) {
        backgroundMusicListJson.set(json)
    }

    override suspend fun saveAndroidTtsPlayer(player: String?) {
        // Null is stored as the empty string, which getAndroidTtsPlayer turns back into null.
        androidTtsPlayerPref.set(player.orEmpty())
    }

    override suspend fun saveAndroidTtsChunk(chunk: Int?) {
        // 512 is stored as "512"; null becomes "", read back as null by getAndroidTtsChunk.
        androidTtsChunkPref.set(chunk?.toString().orEmpty())
    }

    override suspend fun saveOfflineTtsCapabilityCache(value: String) {
        offlineTtsCapabilityCache.set(value)
    }

    override suspend fun savePopupConfigJson(json: String) {
        popupConfigJson.set(json)
    }

    override suspend fun saveShowHomeBanner(show: Boolean) {
        showHomeBanner.set(show)
    }

    override suspend fun saveHomeAllBookDisplayMode(mode: Int) {
        homeAllBookDisplayMode.set(mode)
    }

    override suspend fun saveHomeSectionConfig(config: String) {
        homeSectionConfig.set(config)
    }

    override suspend fun saveShelvesSortType(type: Int) {
        shelvesSortType.set(type)
    }

    override suspend fun saveDomainConfigJson(json: String?) {
        domainConfigJson.set(json)
    }

    override suspend fun saveServerTimeOffset(time : Long) {
        serverTimeOffset.set(time)
    }

    override suspend fun saveLastSyncWallTime(time : Long) {
        lastSyncWallTime.set(time)
    }

    override suspend fun setAppNightMode(mode : Int) {
        nightMode.set(mode)
    }

    override suspend fun saveHasShownGuidePage() {
        // Like the other one-way flags, this is only ever set to true; clearGuestOnboardingState
        // does not reset it.
        hasShownGuidePagePref.set(true)
    }

    override suspend fun saveCompletedGuestOnboarding() {
        hasCompletedGuestOnboardingPref.set(true)
    }

    /**
     * Resets both guest onboarding flags as two separate writes, completed first, so a reader
     * between them can see completed false with the pending source still true.
     */
    override suspend fun clearGuestOnboardingState() {
        hasCompletedGuestOnboardingPref.set(false)
        hasPendingGuestOnboardingSourcePref.set(false)
    }

    override suspend fun savePendingGuestOnboardingSource() {
        hasPendingGuestOnboardingSourcePref.set(true)
    }

    override suspend fun saveShownAppUpgrade( version: String ,shown: Boolean) {
        // Overwrites the single stored entry, so saving a new version drops any record for an
        // earlier one; saving shown false means hasShownAppUpgrade returns false for that version.
        appUpgradeStatusPref.set("$version:$shown")
    }

    override suspend fun saveShownPopupConfig(uniqueId: String, shown: Boolean) {
        // Writes only this id's key inside one edit transaction, leaving other popups' flags
        // untouched.
        dataStore.edit { it[hasShownConfigPopupKey(uniqueId)] = shown }
    }

    override suspend fun saveShownDisclaimerDialog() {
        hasShownDisclaimerDialogPref.set(true)
    }

    override suspend fun saveShownOptimizeBackgroundPlayDialog() {
        // Set once to true and never cleared by this class, so the dialog counts as shown for as
        // long as this DataStore file is kept.
        hasShownOptimizeBackgroundPlayDialogPref.set(true)
    }
}
