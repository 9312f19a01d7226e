package common

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import logging.Logger2

object JsonUtil {

    val gson = GsonBuilder().create()

    @Synchronized
    fun toJson(obj: Any): String? {
        var json: String? = null
        try {
            json = gson.toJson(obj)
        } catch (ex: JsonIOException) {
            Logger2.error("Json serialization error: " + Log.getStackTraceString(ex))
        }
        return json
    }
}
