package utils

import com.google.gson.Gson

object GsonUtils {
    private val gson = Gson()

    /** JSON of the object (Gson, @SerializedName names). */
    fun obj2String(obj: Any?): String = gson.toJson(obj)
}
