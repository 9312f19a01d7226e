/*
 * Converts LoginInfo to and from a JSON object for Moshi, using one delegate adapter per field
 * type, each fetched once from the Moshi instance at construction. fromJson matches each name
 * against a fixed options table and keeps every field in a local that starts at the constructor's
 * default. It builds LoginInfo only after the whole object is read. toJson names all eight fields
 * in a fixed order.
 */
package com.solviria.app.data.model.domain

import com.solviria.app.data.model.enums.LoginType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LoginInfoJsonAdapter(
    moshi: Moshi
) :
    JsonAdapter<LoginInfo>() {

    /**
     * selectName returns a position in this list, so the when branches in fromJson must follow the
     * same order; for example, "refreshTokenExpireMillis" is index 6.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("loginType", "userId",
        "userToken", "userTokenExpireMillis", "refreshToken", "guestRefreshToken",
        "refreshTokenExpireMillis", "newUser")

    private val loginTypeAdapter: JsonAdapter<LoginType> =
        moshi.adapter(LoginType::class.java, emptySet(), "loginType")

    /**
     * This non-null String adapter is shared by userId, userToken and refreshToken.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "userId")

    /**
     * Uses the primitive long type and is shared by both expiry fields.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "userTokenExpireMillis")

    /**
     * Used for guestRefreshToken, where a JSON null is kept instead of being rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "guestRefreshToken")

    /**
     * Uses the boxed Boolean type so that newUser can hold null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "newUser")

    /**
     * The capacity 31 is exactly the length of the result, GeneratedJsonAdapter(LoginInfo).
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("LoginInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): LoginInfo {
        // Absent fields keep the same defaults as the LoginInfo constructor
        var loginType: LoginType = LoginType.NONE
        var userId: String = ""
        var userToken: String = ""
        var userTokenExpireMillis: Long = 0
        var refreshToken: String = ""
        var guestRefreshToken: String? = null
        var refreshTokenExpireMillis: Long = 0
        var newUser: Boolean? = false

        reader.beginObject()
        while (reader.hasNext()) {
            // Returns -1 for any name that is not in options. If a name appears twice, the later
            // value overwrites the earlier one.
            when (reader.selectName(options)) {
                // A non-null field rejects an explicit JSON null with an unexpectedNull error,
                // while a missing field keeps its default.
                0 -> loginType =
                    loginTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loginType",
                        "loginType", reader)

                1 -> userId =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                        "userId", reader)

                2 -> userToken =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userToken",
                        "userToken", reader)

                3 -> userTokenExpireMillis =
                    longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userTokenExpireMillis",
                        "userTokenExpireMillis", reader)

                4 -> refreshToken =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("refreshToken",
                        "refreshToken", reader)

                // An explicit null is stored as null and replaces any earlier value for this name.
                5 -> guestRefreshToken = nullableStringAdapter.fromJson(reader)
                6 -> refreshTokenExpireMillis =
                    longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("refreshTokenExpireMillis",
                        "refreshTokenExpireMillis", reader)

                // An absent newUser stays false, but a JSON null makes it null, so absent and null
                // give different results here.
                7 -> newUser = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    // The unknown name and its value are both consumed, so extra fields do not
                    // stop the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Called after the loop, once hasNext is false, so the reader ends up just past this
        // object.
        reader.endObject()
        return LoginInfo(
            loginType = loginType,
            userId = userId,
            userToken = userToken,
            userTokenExpireMillis = userTokenExpireMillis,
            refreshToken = refreshToken,
            guestRefreshToken = guestRefreshToken,
            refreshTokenExpireMillis = refreshTokenExpireMillis,
            newUser = newUser
        )
    }

    override fun toJson(writer: JsonWriter, value_: LoginInfo?) {
        // A null value is refused here; a nullable result needs the nullSafe wrapper that the
        // message names.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Names are written in the same order as options, although fromJson does not depend on
        // that order.
        writer.beginObject()
        writer.name("loginType")
        loginTypeAdapter.toJson(writer, value_.loginType)
        writer.name("userId")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("userToken")
        stringAdapter.toJson(writer, value_.userToken)
        writer.name("userTokenExpireMillis")
        longAdapter.toJson(writer, value_.userTokenExpireMillis)
        writer.name("refreshToken")
        stringAdapter.toJson(writer, value_.refreshToken)
        writer.name("guestRefreshToken")
        nullableStringAdapter.toJson(writer, value_.guestRefreshToken)
        writer.name("refreshTokenExpireMillis")
        longAdapter.toJson(writer, value_.refreshTokenExpireMillis)
        writer.name("newUser")
        nullableBooleanAdapter.toJson(writer, value_.newUser)
        writer.endObject()
    }
}
