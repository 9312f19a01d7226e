/*
 * Bundles what the voice feature takes from its host app: the context, database state, network
 * provider, upload facade, directory provider, clone-voice limits and the preference name.
 */
package com.solviria.feature.valnetro.impl

import android.content.Context
import androidx.room.RoomDatabase
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.mid.commonbiz.upload.UploadFacade
import app.network2.ServiceProvider
import valnetro.db.CloneVoiceDao
import storage.dirs.DirectoryProvider
import kotlinx.coroutines.flow.StateFlow

/**
 * The function-typed members run only when called, so each caller gets the current DAO, voice
 * limit, web address or delete check, not a value fixed at construction.
 */
data class ValneTroServiceDependencies(
    val appContext: Context,
    val databaseState: StateFlow<RoomDatabase?>,
    val retrofitClient: ServiceProvider,
    val getCloneVoiceDao: () -> CloneVoiceDao?,
    val fileUploadBus: UploadFacade,
    val coreDirManager: DirectoryProvider,
    val getMaxCloneVoice: () -> Int,
    val canDeleteVoice: (CloneVoice) -> Boolean,
    val getWebUrl: () -> String,
    val preferenceName: String,
)
