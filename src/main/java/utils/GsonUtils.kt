package utils

import com.google.gson.Gson
import com.google.gson.JsonParseException

object GsonUtils {
    private val gson = Gson()

    /** JSON of the object (Gson, @SerializedName names). */
    fun obj2String(obj: Any?): String = gson.toJson(obj)

    /** The object read from [json] by Gson; null for null or malformed JSON. */
    fun <T> fromJson(json: String?, cls: Class<T>): T? =
        try {
            json?.let { gson.fromJson(it, cls) }
        } catch (e: JsonParseException) {
            null
        }
}
