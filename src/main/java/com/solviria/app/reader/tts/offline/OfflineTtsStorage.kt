/*
 * Separates offline TTS data by environment: names get the environment value as a prefix, and
 * files go to a same-named folder under noBackupFilesDir. Call setEnvironment first, because each
 * function reads the value at call time.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import android.content.ContextWrapper
import app.log.ReaderLogger
import com.solviria.app.core.env.Environment
import java.io.File

internal object OfflineTtsStorage {
    private var environment: Environment = Environment.PRO

    fun setEnvironment(environment: Environment) {
        this.environment = environment
        ReaderLogger.info(
            "OfflineTtsStorage",
            "Offline TTS storage environment=${environment.value}",
        )
    }

    fun scopedName(name: String): String = "${environment.value}_$name"

    fun getStorageDir(context: Context): File = File(
        context.noBackupFilesDir,
        environment.value,
    )

    fun createStorageContext(context: Context): Context {
        val appContext = context.applicationContext
        val environmentDir = getStorageDir(appContext)

        return object : ContextWrapper(appContext) {
            override fun getNoBackupFilesDir(): File = environmentDir

            // Returning the wrapper stops code that asks for the application context from reaching
            // the real, unscoped folder.
            override fun getApplicationContext(): Context = this
        }
    }
}
