/*
 * Converts between a locator JSON string and ReadProgress in both directions. parseToReadProgress
 * reads totalProgression and rebuilds a full CFI with CFIUtil.buildCfi. toLocatorJsonString does
 * the reverse and splits a full CFI with CFIUtil.parse.
 */
package com.solviria.app.data.repository.book.handler.progress

import android.util.Log
import com.solviria.app.core.extensions.finiteOrDefault
import com.solviria.app.core.extensions.toFiniteDoubleOrNull
import com.solviria.app.data.model.domain.book.ReadProgress
import app.log.ReaderLogger
import org.json.JSONObject
import org.readium.r2.shared.util.cfi.CFIUtil

object ReadingProgressUtils {
    private const val TAG = "ReadingProgressUtils"
    fun parseToReadProgress(locatorJson: String): ReadProgress {
        // An empty string, a missing locations object and any parse exception all return a default
        // ReadProgress instead of failing.
        if (locatorJson.isEmpty()) return ReadProgress()
        return try {
            val locatorJsonObj = JSONObject(locatorJson)
            val locationJson = locatorJsonObj.optJSONObject("locations")
            if (locationJson != null) {
                // A missing totalProgression is read as 0.0 before finiteOrDefault is applied.
                val totalProgression = locationJson.optDouble("totalProgression", 0.0).finiteOrDefault()
                val packagePath = locationJson.optString("packagePath")
                val partialCfi = locationJson.optString("partialCfi")
                var fullCfi = ""
                // Both parts are needed; if only one is present, fullCfi stays empty.
                if (packagePath.isNotEmpty() && partialCfi.isNotEmpty()) {
                    fullCfi = CFIUtil.buildCfi(packagePath, partialCfi)
                }
                return ReadProgress(totalProgression, fullCfi)
            }

            ReadProgress()
        } catch (e: Exception) {
            ReaderLogger.debug(
                TAG,
                "parseToReadProgress: e=${Log.getStackTraceString(e)}"
            )
            ReadProgress()
        }
    }

    fun toLocatorJsonString(progress: String, completeCfi: String?): String {
        // Any string that toFiniteDoubleOrNull rejects is stored as 0.0 instead of failing.
        val doubleProgress = progress.toFiniteDoubleOrNull() ?: 0.0
        return JSONObject().apply {
            val locations = JSONObject().apply {
                put("totalProgression", doubleProgress)

                // A blank CFI, or one that CFIUtil.parse cannot split, leaves only
                // totalProgression in locations, so parseToReadProgress later returns an empty
                // fullCfi.
                if (!completeCfi.isNullOrBlank()) {
                    val cfiParts = CFIUtil.parse(completeCfi)?.parts
                    cfiParts?.let {
                        put("packagePath", it.packagePath)
                        put("partialCfi", it.partialPath)
                    }
                }
            }
            put("locations", locations)
        }.toString()
    }
}
