/*
 * Startup task that initializes EnvManager with the given Context, then logs that it finished.
 */
package com.solviria.app.di.task

import android.content.Context
import inject.Provider
import startup.InitTask
import log.Logger
import com.solviria.app.env.EnvManager

class EnvMgrInitTask(private val envManager: Provider<EnvManager>) : InitTask {
    override suspend fun executeAsync(context: Context) {
        // If init throws, the message below is never logged.
        envManager.get().init(context)
        Logger.log("EnvMgrInitTask", "EnvManager initialized")
    }

    companion object
}
