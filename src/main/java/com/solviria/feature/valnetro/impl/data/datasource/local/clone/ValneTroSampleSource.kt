/*
 * Reads a bundled JSON asset of clone sample texts on an injectable dispatcher, which defaults to
 * Dispatchers.IO. Each top-level entry becomes a CloneSampleText, and the entry's key serves as
 * its language tag.
 */
package com.solviria.feature.valnetro.impl.data.datasource.local.clone

import android.content.Context
import com.solviria.app.core.utils.AssetUtils
import com.solviria.feature.valnetro.impl.data.model.domain.CloneSampleText
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ValneTroSampleSource(
    private val appContext: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : CloneSampleDataSource {

    override suspend fun loadSampleTextMap(): Map<String, CloneSampleText> =
        withContext(ioDispatcher) {
            val jsonString =
                AssetUtils.readAssetText(appContext, "voice_clone/voice_clone_sample_text.json")
            // Malformed JSON throws JSONException here, and the exception leaves the suspend call.
            val jsonObject = JSONObject(jsonString)

            val result = mutableMapOf<String, CloneSampleText>()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Each value must be an object with "name" and "text" entries. If one is missing,
                // getJSONObject or getString throws and the whole load fails, with no partial map
                // returned.
                val item = jsonObject.getJSONObject(key)
                // For example, {"en": {"name": "English", "text": "Hi"}} maps "en" to
                // CloneSampleText("en", "English", "Hi").
                result[key] = CloneSampleText(
                    languageTag = key,
                    displayName = item.getString("name"),
                    text = item.getString("text")
                )
            }
            // Returns a read-only copy of the built map.
            result.toMap()
        }

    companion object
}
