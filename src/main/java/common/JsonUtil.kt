package common

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.orhanobut.logger.Logger

object JsonUtil {

    val gson = GsonBuilder().create()

    @Synchronized
    fun toJson(obj: Any): String? {
        var json: String? = null
        try {
            json = gson.toJson(obj)
        } catch (ex: JsonIOException) {
            Logger.e("Json serialization error: " + Log.getStackTraceString(ex))
        }
        return json
    }

    /** The JSON text read as T; null for null text or text that is not valid JSON. */
    inline fun <reified T> fromJson(json: String?): T? {
        return try {
            gson.fromJson(json, T::class.java)
        } catch (ex: JsonSyntaxException) {
            Logger.e("Json parse error: " + Log.getStackTraceString(ex))
            null
        }
    }
}
