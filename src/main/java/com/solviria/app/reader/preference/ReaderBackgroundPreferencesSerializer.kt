/*
 * Converts ReaderBackgroundPreferences to and from a JSON string with org.json. toJson writes only
 * the non-null fields. fromJson reads them back, giving a missing image position 0.5. It builds
 * the result through the data class constructor, so the opacity range check also runs when
 * reading.
 */
package com.solviria.app.reader.preference

import org.json.JSONObject
import org.readium.r2.navigator.preferences.BackgroundImage

/**
 * 书籍阅读器背景首选项的序列化工具类。
 * 该类负责将 ReaderBackgroundPreferences 对象转换为 JSON 字符串，
 * 以及将 JSON 字符串转换回 ReaderBackgroundPreferences 对象。
 */
object ReaderBackgroundPreferencesSerializer {
    
    /**
     * 将 ReaderBackgroundPreferences 对象转换为 JSON 字符串。
     * @param preferences 要转换的阅读器背景首选项对象。
     * @return 表示首选项对象的 JSON 字符串。
     */
    fun toJson(preferences: ReaderBackgroundPreferences): String {
        val json = JSONObject()
        
        preferences.backgroundImage?.let { image ->
            val imageJson = JSONObject().apply {
                // Stores the enum constant's name, which fromJson turns back into the constant
                // with valueOf; an unknown name there throws IllegalArgumentException.
                put("source", image.source.name)
                put("href", image.href)
                put("positionX", image.positionX)
                put("positionY", image.positionY)
            }
            json.put("backgroundImage", imageJson)
        }
        
        // A null opacity is left out rather than written, so fromJson reads it back as null, not
        // zero.
        preferences.backgroundImageOpacity?.let { opacity ->
            json.put("backgroundImageOpacity", opacity)
        }
        
        return json.toString()
    }
    
    /**
     * 从 JSON 字符串创建 ReaderBackgroundPreferences 对象。
     * @param json 包含首选项数据的 JSON 字符串。
     * @return ReaderBackgroundPreferences 对象。
     */
    fun fromJson(json: String): ReaderBackgroundPreferences {
        val jsonObject = JSONObject(json)
        
        // A missing backgroundImage object yields null, but a present one lacking source or href
        // makes getString throw JSONException.
        val backgroundImage = jsonObject.optJSONObject("backgroundImage")?.let { imageJson ->
            BackgroundImage(
                source = BackgroundImage.Source.valueOf(imageJson.getString("source")),
                href = imageJson.getString("href"),
                positionX = imageJson.optDouble("positionX", 0.5),
                positionY = imageJson.optDouble("positionY", 0.5)
            )
        }
        
        // A missing key and an explicit JSON null both give a null opacity.
        val backgroundImageOpacity = if (jsonObject.has("backgroundImageOpacity") && !jsonObject.isNull("backgroundImageOpacity")) {
            jsonObject.getDouble("backgroundImageOpacity")
        } else null
        
        return ReaderBackgroundPreferences(
            backgroundImage = backgroundImage,
            backgroundImageOpacity = backgroundImageOpacity
        )
    }
}
