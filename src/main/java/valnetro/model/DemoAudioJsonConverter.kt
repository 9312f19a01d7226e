/*
 * Lets Room store a List<DemoAudio> as a single JSON text column using the shared Moshi instance.
 * Both directions map null to null and swallow exceptions. A write failure yields an empty string,
 * which later reads back as null.
 */
package valnetro.model

import androidx.room.TypeConverter
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.feature.valnetro.api.model.DemoAudio
import java.lang.reflect.ParameterizedType

internal class DemoAudioJsonConverter {
    /** 序列化失败时返回空字符串，入参为 null 时返回 null */
    @TypeConverter
    fun toJson(list: List<DemoAudio>?): String? =
        list?.let {
            try {
                val moshi = MoshiProvider.getMoshi()
                // The anonymous TypeToken subclass keeps List<DemoAudio> in its generic
                // superclass, so the full parameterized type survives erasure and reaches the
                // Moshi adapter.
                val type = (object : MoshiProvider.TypeToken<List<DemoAudio>>() {}.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()!!
                moshi.adapter<List<DemoAudio>>(type).indent("").toJson(it)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

    @TypeConverter
    fun fromJson(json: String?): List<DemoAudio>? =
        json?.let {
            try {
                val moshi = MoshiProvider.getMoshi()
                val type = (object : MoshiProvider.TypeToken<List<DemoAudio>>() {}.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()!!
                moshi.adapter<List<DemoAudio>>(type).fromJson(it)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
}
