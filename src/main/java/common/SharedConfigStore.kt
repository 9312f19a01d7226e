/*
 * Persists per-app-key upload settings in one private SharedPreferences file and hands out small
 * integer ids per app key from the same file. init must run first; until it has, every other
 * method throws UninitializedPropertyAccessException.
 */
package common

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

object SharedConfigStore {
    private lateinit var sharedPreferences: SharedPreferences

    fun init(context: Application) {
        sharedPreferences = context.getSharedPreferences("MySharedPrefs", Context.MODE_PRIVATE)
    }

    fun saveConfig(
        appKey: String,
        configVersion: String,
        batchSize: Int,
        bufferSize: Int,
        ak: ByteArray
    ) {
        val editor = sharedPreferences.edit()
        // Keys are the app key plus a suffix, e.g. app key "a1" gives "a1_configVersion",
        // "a1_batchSize", "a1_bufferSize" and "a1_ak".
        editor.putString("$appKey" + "_configVersion", configVersion)
        editor.putInt("$appKey" + "_batchSize", batchSize)
        editor.putInt("$appKey" + "_bufferSize", bufferSize)
        val akBase64 = Base64.encodeToString(ak, Base64.DEFAULT)
        editor.putString("$appKey" + "_ak", akBase64)
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply()
    }

    data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )

    fun getConfig(appKey: String): Quadruple<String, Int, Int, ByteArray> {
            /**
             * Missing values fall back to an empty version, batch and buffer sizes of 20, and an
             * empty key array.
             */
            val configVersion = sharedPreferences.getString("$appKey" + "_configVersion", "") ?: ""
            val batchSize = sharedPreferences.getInt("$appKey" + "_batchSize", 20)
            val bufferSize = sharedPreferences.getInt("$appKey" + "_bufferSize", 20)
            val ak: ByteArray
            val akBase64 = sharedPreferences.getString("$appKey" + "_ak", null)
            ak = if (akBase64 != null) {
                Base64.decode(akBase64, Base64.DEFAULT)
            } else {
                ByteArray(0)
            }
            return Quadruple(configVersion, batchSize, bufferSize, ak)
    }

    @SuppressLint("CommitPrefEdits")
    fun allocateId(appKey: String): Int {
        synchronized(this) {
            return if (sharedPreferences.contains(appKey)) {
                sharedPreferences.getInt(appKey, 0)
            } else {
                // The id counts every entry in the file, config keys included; e.g. one saved
                // config (4 entries) and no ids yet gives the first id 5.
                val newId = sharedPreferences.all.size + 1
                val editor = sharedPreferences.edit()
                editor.putInt(appKey, newId)
                editor.apply()
                newId
            }
        }
    }
}
