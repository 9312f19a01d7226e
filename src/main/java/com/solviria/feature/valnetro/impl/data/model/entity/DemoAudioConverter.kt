/*
 * Converts a DemoAudio list to and from a JSON string so Room can keep it in one text column. Both
 * directions map null to null and use a Moshi adapter for List<DemoAudio> from the shared
 * MoshiProvider. Any exception is caught and its stack trace printed rather than thrown.
 */
package com.solviria.feature.valnetro.impl.data.model.entity

import androidx.room.TypeConverter
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.core.utils.MoshiProvider.TypeToken
import com.solviria.feature.valnetro.api.model.DemoAudio
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

internal class DemoAudioConverter {

    @TypeConverter
    fun fromList(list: List<DemoAudio>?): String? = list?.let {
        try {
            // Resolve the generic list type from the anonymous TypeToken subclass
            val type: Type = (object : TypeToken<List<DemoAudio>>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()
            // indent("") writes compact single-line JSON with no whitespace between tokens.
            MoshiProvider.getMoshi()
                .adapter<List<DemoAudio>>(type)
                .indent("")
                .toJson(it)
        } catch (e: Exception) {
            // When serialization fails, an empty string is stored instead of null.
            e.printStackTrace()
            ""
        }
    }

    @TypeConverter
    fun toList(json: String?): List<DemoAudio>? = json?.let {
        try {
            // Resolve the generic list type from the anonymous TypeToken subclass
            val type: Type = (object : TypeToken<List<DemoAudio>>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()
            MoshiProvider.getMoshi()
                .adapter<List<DemoAudio>>(type)
                .fromJson(it)
        } catch (e: Exception) {
            e.printStackTrace()
            // Malformed JSON yields a null list instead of failing the row read.
            null
        }
    }
}
