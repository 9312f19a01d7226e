/*
 * Converts LoginInfoPref to and from a JSON object with six keys, using Moshi's string and long
 * adapters for the values. fromJson matches each key by index against options and records it by
 * clearing one bit of a mask. When all six keys have arrived, it builds the object through the
 * primary constructor. Otherwise it uses a reflective defaults constructor, which is cached after
 * its first lookup. toJson writes the same six keys in a fixed order.
 */
package com.solviria.app.data.model.pref

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginInfoPrefJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LoginInfoPref>() {
    /**
     * The order of these names sets the index that selectName returns, and the when branches and
     * mask bit positions in fromJson depend on that index, so reordering the names means
     * renumbering both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("loginType",
        "userId", "userToken", "userTokenExpireMillis", "refreshToken",
        "refreshTokenExpireMillis")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "loginType")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
        emptySet(), "userTokenExpireMillis")

    /**
     * Holds the reflective constructor after its first lookup; Volatile makes the stored reference
     * visible across threads, and a race can only repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LoginInfoPref>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("LoginInfoPref").append(')')
    }

    override fun fromJson(reader: JsonReader): LoginInfoPref {
        var loginType: String? = null
        var userId: String? = null
        var userToken: String? = null
        // The long slots start at 0L rather than null so the defaults constructor gets a primitive
        // for keys that never appeared, and that value is then replaced by the declared default.
        var userTokenExpireMillis: Long? = 0L
        var refreshToken: String? = null
        var refreshTokenExpireMillis: Long? = 0L
        // -1 has every bit set, and bit i stays set until the key at options index i has been
        // read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key is consumed together with its value and ignored rather than
                    // treated as an error.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for any known key throws instead of being stored, and a repeated
                    // key overwrites the earlier value.
                    loginType = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("loginType", "loginType", reader)
                    mask = mask and (1.inv())
                }
                1 -> {
                    userId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userId", "userId", reader)
                    mask = mask and ((1 shl 1).inv())
                }
                2 -> {
                    userToken = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userToken", "userToken", reader)
                    mask = mask and ((1 shl 2).inv())
                }
                3 -> {
                    userTokenExpireMillis = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userTokenExpireMillis",
                                    "userTokenExpireMillis", reader)
                    mask = mask and ((1 shl 3).inv())
                }
                4 -> {
                    refreshToken = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("refreshToken", "refreshToken", reader)
                    mask = mask and ((1 shl 4).inv())
                }
                5 -> {
                    refreshTokenExpireMillis = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("refreshTokenExpireMillis",
                                    "refreshTokenExpireMillis", reader)
                    mask = mask and ((1 shl 5).inv())
                }
            }
        }
        reader.endObject()
        // all six property bits cleared: every property was present
        if (mask == -64) {
            return LoginInfoPref(
                loginType = loginType as String,
                userId = userId as String,
                userToken = userToken as String,
                userTokenExpireMillis = userTokenExpireMillis as Long,
                refreshToken = refreshToken as String,
                refreshTokenExpireMillis = refreshTokenExpireMillis as Long
            )
        } else {
            // For example, if refreshToken is missing, bit 4 stays set and mask is -64 or 16 =
            // -48; Kotlin's synthetic defaults constructor fills each parameter whose bit is set
            // with its declared default, and the trailing null fills the marker parameter.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LoginInfoPref> = this.constructorRef ?: LoginInfoPref::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    String::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(loginType, userId, userToken, userTokenExpireMillis,
                    refreshToken, refreshTokenExpireMillis, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: LoginInfoPref?) {
        if (value == null) {
            // A null value is rejected, so callers that need nullable output must wrap this
            // adapter with nullSafe.
            throw NullPointerException("value_ was null! Wrap in " +
                    ".nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // These key names match options, so the output reads back through fromJson on the path
        // where all keys are present.
        writer.name("loginType")
        stringAdapter.toJson(writer, value.loginType)

        writer.name("userId")
        stringAdapter.toJson(writer, value.userId)

        writer.name("userToken")
        stringAdapter.toJson(writer, value.userToken)

        writer.name("userTokenExpireMillis")
        longAdapter.toJson(writer, value.userTokenExpireMillis)

        writer.name("refreshToken")
        stringAdapter.toJson(writer, value.refreshToken)

        writer.name("refreshTokenExpireMillis")
        longAdapter.toJson(writer, value.refreshTokenExpireMillis)

        writer.endObject()
    }
}
