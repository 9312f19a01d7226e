package com.solviria.app.core.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Provides a singleton instance of [Moshi]
 *
 */
object MoshiProvider {
    @Volatile
    private var moshi: Moshi? = null
    
    private val adapters = CopyOnWriteArrayList<Any>()


    /**
     * Gets the singleton instance of Moshi
     * @return Moshi instance with KotlinJsonAdapterFactory
     */
    fun getMoshi(): Moshi {
        // The volatile read skips the lock once the instance is built. The second check inside the
        // lock stops two threads from both building it.
        return moshi ?: synchronized(this) {
            moshi ?: Moshi.Builder().apply {
                adapters.forEach {
                    add(it)
                }
            }.addLast(KotlinJsonAdapterFactory()).build()
                .also { moshi = it }
        }
    }

    /**
     * Add adapter to Moshi
     * @param adapter The adapter to be added
     */
    fun addAdapter(adapter: Any) {
        synchronized(this) {
            adapters.add(adapter)
            // Clearing the cache makes the next getMoshi() rebuild with this adapter included.
            moshi = null
        }
    }

    /**
     * Converts a JSON string to an object
     * @param jsonStr The JSON string to be converted
     * @param type The type of the object to be converted to
     * @return The object type represented by [type]
     */
    fun <T> fromJson(jsonStr: String, type: Type): T? {
        return try {
            // Parse errors and missing adapters are printed and give null instead of throwing.
            return getMoshi().adapter<T>(type).fromJson(jsonStr)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Converts an object to a JSON string
     * @param src The object to be converted
     * @param type The type of the object
     * @return JSON string representation of [src]
     */
    fun <T> toJson(src: T, type: Type, indent: String = ""): String {
        return try {
            return getMoshi().adapter<T>(type).indent(indent).toJson(src)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    abstract class TypeToken<T>

    /** The shared Moshi (same as [getMoshi]). */
    fun moshi(): Moshi = getMoshi()

    /** [json] parsed as T (the type comes from T, generics included); null when it does not parse. */
    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified T> fromJson(json: String): T? = fromJson(json, typeOf<T>().javaType)

    /** [value] as JSON, written with T's adapter; "" when it cannot be written. */
    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified T> toJson(value: T): String = toJson(value, typeOf<T>().javaType)
}
