/*
 * Keeps a stored install record of the offline speech model in step with the model store, and runs
 * installs from a catalog entry. Each public method holds one shared mutex, reads the record,
 * reconciles it with the store's current descriptor, then acts and writes the record back. The
 * record has an active entry for the committed model and a pending entry written before an
 * install. A store model matching neither entry raises OfflineModelStateException.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import android.util.Base64

import androidx.datastore.preferences.core.edit

import app.log.ReaderLogger

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO

import java.net.URL
import java.security.PublicKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import offlinetts.models.InstalledModel
import offlinetts.models.ModelDirectory
import offlinetts.models.ModelPreparationProgress
import offlinetts.models.ModelReleaseConfiguration
import offlinetts.models.ModelStore
import offlinetts.models.P256PublicKeyDecoder
import offlinetts.models.ReleaseMetadataFetcher

internal class OfflineModelInstallationManager(context: Context) {

    private val appContext = context.applicationContext
    /**
     * readCurrentDescriptor on this store is what every record check is compared against.
     */
    private val sdkManager = ModelStore(OfflineTtsStorage.createStorageContext(appContext))
    private val recordAdapter = MoshiProvider.getMoshi().adapter(OfflineModelInstallRecord::class.java)

    /**
     * Returns the store's descriptor only when the reconciled active entry matches it. With
     * waitForInstallation false, a held lock returns null at once, so a busy manager and a missing
     * model look the same to the caller.
     */
    suspend fun activeModelInfo(waitForInstallation: Boolean = true): InstalledModel? {
        if (waitForInstallation) {
            installMutex.lock()
        } else if (!installMutex.tryLock()) {
            return null
        }
        try {
            val currentRecord = reconcileInstallRecord(readRecord())
            val currentDescriptor = sdkManager.readCurrentDescriptor()
            val active = currentRecord.active
            return if (active?.matchesInstalledModel(currentDescriptor) == true) currentDescriptor else null
        } finally {
            installMutex.unlock()
        }
    }

    /**
     * Refuses while anything is installed, whether the store or the record's active entry says so.
     * It also refuses when the pending entry names another id or version; a null pending entry
     * passes.
     */
    suspend fun discardUninstalledDownload(modelId: String, version: String) {
        installMutex.lock()
        try {
            val currentRecord = reconcileInstallRecord(readRecord())
            if (
                sdkManager.readCurrentDescriptor() != null ||
                currentRecord.active != null
            ) {
                throw OfflineModelStateException("Cannot discard an installed offline model")
            }
            currentRecord.pending?.let { pending ->
                if (pending.modelId != modelId || pending.version != version) {
                    throw OfflineModelStateException("Pending offline model differs from the discarded download")
                }
            }
            sdkManager.initializeAsync()
            // Written only after initializeAsync returns, so if that call throws, the pending
            // entry stays.
            writeRecord(currentRecord.copy(pending = null))
            ReaderLogger.info(
                TAG,
                "Discarded unfinished offline model: id=$modelId, version=$version"
            )
        } finally {
            installMutex.unlock()
        }
    }

    /**
     * Reuses the model when the active entry matches both the store and the catalog's id and
     * version. Otherwise it fetches the manifest, checks it, records it as pending and installs
     * it. The model is promoted to active only once the store reports it.
     */
    suspend fun prepareFromCatalog(
        catalog: OfflineModelDownloadDTO,
        progress: (ModelPreparationProgress) -> Unit,
    ): ModelDirectory {
        installMutex.lock()
        try {
            val currentRecord = reconcileInstallRecord(readRecord())
            val currentDescriptor = sdkManager.readCurrentDescriptor()
            val active = currentRecord.active
            if (
                active?.matchesInstalledModel(currentDescriptor) == true &&
                active.modelId == catalog.modelId &&
                active.version == catalog.version
            ) {
                ReaderLogger.info(
                    TAG,
                    "Reusing installed offline model: id=${catalog.modelId}, version=${catalog.version}"
                )
                // The reuse path also calls installWithProgress, so both paths get their
                // ModelDirectory from the store.
                return sdkManager.installWithProgress(
                    active.toSdkDescriptor(),
                    progress
                )
            }

            val manifestUrl = catalog.manifestUrl
            if (URL(manifestUrl).protocol != "https") {
                throw IllegalArgumentException("Offline model manifest must use HTTPS")
            }
            val fetchedDescriptor = withContext(Dispatchers.IO) {
                ReleaseMetadataFetcher(
                    ModelReleaseConfiguration(
                        manifestUrl = manifestUrl,
                        publicKey = publicKey,
                    )
                ).fetchDescriptor()
            }
            // The signed manifest must describe exactly the model the catalog offered.
            if (
                fetchedDescriptor.modelId != catalog.modelId ||
                fetchedDescriptor.version != catalog.version ||
                fetchedDescriptor.size != catalog.packageSizeBytes
            ) {
                ReaderLogger.warn(
                    TAG,
                    "Offline model manifest disagrees with catalog: id=${catalog.modelId}, version=${catalog.version}"
                )
                throw OfflineModelStateException(
                    "Signed model manifest does not match the catalog"
                )
            }

            val descriptor = PersistedModelDescriptor.create(fetchedDescriptor)
            descriptor.validatePersistedFields()
            // Pending is written before installing. If the store commits but the active write
            // below never happens, reconcileInstallRecord later promotes this entry.
            writeRecord(currentRecord.copy(pending = descriptor))
            ReaderLogger.info(
                TAG,
                "Preparing offline model: id=${descriptor.modelId}, version=${descriptor.version}"
            )
            val modelDirectory = sdkManager.installWithProgress(
                fetchedDescriptor,
                progress
            )
            // If the store's current model is not the requested one, the pending entry stays and
            // nothing becomes active.
            if (!descriptor.matchesInstalledModel(sdkManager.readCurrentDescriptor())) {
                throw OfflineModelStateException("SDK did not commit the requested offline model")
            }
            writeRecord(currentRecord.copy(active = descriptor, pending = null))
            ReaderLogger.info(
                TAG,
                "Offline model installed: id=${descriptor.modelId}, version=${descriptor.version}"
            )
            return modelDirectory
        } finally {
            installMutex.unlock()
        }
    }

    /**
     * Reopens the active model without fetching a manifest, or returns null if there is no active
     * entry or the store disagrees. The store is checked again afterwards, so a change during the
     * call is an error.
     */
    suspend fun restorePreparedModel(): ModelDirectory? {
        installMutex.lock()
        try {
            val currentRecord = reconcileInstallRecord(readRecord())
            val descriptor = currentRecord.active
            if (
                descriptor == null ||
                !descriptor.matchesInstalledModel(sdkManager.readCurrentDescriptor())
            ) {
                return null
            }

            val modelDirectory = sdkManager.installWithProgress(descriptor.toSdkDescriptor())
            if (!descriptor.matchesInstalledModel(sdkManager.readCurrentDescriptor())) {
                throw OfflineModelStateException("SDK model changed while restoring")
            }
            ReaderLogger.info(
                TAG,
                "Offline model restored: id=${descriptor.modelId}, version=${descriptor.version}"
            )
            return modelDirectory
        } finally {
            installMutex.unlock()
        }
    }

    /**
     * Returns a default record when the key is absent. A parse failure, a null result, a schema
     * version other than 1 or a failed field check is logged and rethrown as
     * OfflineModelStateException.
     */
    private suspend fun readRecord(): OfflineModelInstallRecord {
        val preferences = appContext.offlineTtsPreference().data.first()
        val json = preferences[modelInstallationKey] ?: return OfflineModelInstallRecord()
        return try {
            val record = requireNotNull(recordAdapter.fromJson(json)) {
                "Empty offline model record"
            }
            if (record.recordSchemaVersion != 1) {
                throw IllegalArgumentException("Unsupported offline model record")
            }
            record.active?.validatePersistedFields()
            record.pending?.validatePersistedFields()
            record
        } catch (error: Exception) {
            ReaderLogger.warn(TAG, "Offline model record is invalid", error)
            throw OfflineModelStateException("Offline model record is invalid", error)
        }
    }

    /**
     * The pending check runs first. Take active v1 and pending v2: if the store reports v2, the
     * record becomes active v2 with no pending entry. If it reports v1, the record passes
     * unchanged. If it reports v3, the call throws.
     */
    private suspend fun reconcileInstallRecord(
        record: OfflineModelInstallRecord,
    ): OfflineModelInstallRecord {
        // With no installed model, the record is returned as read, even if it names an active
        // model.
        val installedDescriptor = sdkManager.readCurrentDescriptor() ?: return record
        // A pending install that the SDK has already committed becomes the active one.
        val pending = record.pending?.takeIf { it.matchesInstalledModel(installedDescriptor) }
        if (pending != null) {
            val committedRecord = record.copy(active = pending, pending = null)
            writeRecord(committedRecord)
            ReaderLogger.info(
                TAG,
                "Offline model installation reconciled: id=${pending.modelId}, version=${pending.version}"
            )
            return committedRecord
        }

        val active = record.active
        if (active?.matchesInstalledModel(installedDescriptor) != true) {
            ReaderLogger.warn(TAG, "Offline model installation does not match host record")
            throw OfflineModelStateException(
                "SDK installation does not match saved offline model"
            )
        }
        return record
    }

    /**
     * Replaces the whole JSON stored under the single key.
     */
    private suspend fun writeRecord(record: OfflineModelInstallRecord) {
        appContext.offlineTtsPreference().edit { preferences ->
            preferences[modelInstallationKey] = recordAdapter.toJson(record)
        }
    }

    private companion object {
        private const val TAG = "OfflineModelInstallationManager"

        /**
         * Kept in the companion object, so every manager instance in the process shares this one
         * lock.
         */
        private val installMutex = Mutex()

        private val publicKey: PublicKey
            get() = publicKeyLazy.value

        /**
         * Decoded only when a manifest is first fetched. A decode failure is thrown inside
         * prepareFromCatalog, whose finally block still unlocks.
         */
        private val publicKeyLazy = lazy {
            val encodedKey = Base64.decode(
                "BHJSagjKKCuMphPuEU4n7aM7HqKmGObPGUjtA5QWLzrljkPzR19eLaJ1UYRQ9N/DkMqFhMnZBMX3w0NbJZFAod8=",
                Base64.DEFAULT
            )
            P256PublicKeyDecoder.decodeP256PublicKey(encodedKey)
        }
    }
}
