/*
 * Converts AccountSecurityDTO to and from JSON objects with Moshi, handing each property to a
 * per-type adapter fetched once from the Moshi instance. fromJson walks the object's keys and
 * stores each recognised value in a local, clearing that property's bit in mask0. It then builds
 * the DTO with the primary constructor when all eight properties were read, or else with a
 * reflectively looked-up defaults constructor that receives the mask. toJson writes all eight
 * properties in a fixed order. The cached constructor reference is the only state kept between
 * calls.
 */
package com.solviria.app.data.model.dto.response.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AccountSecurityDTOJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AccountSecurityDTO>() {

    @Volatile
    private var constructorRef: Constructor<AccountSecurityDTO>? = null

    /**
     * selectName returns a key's position in this list, so the order here must match the 0 to 7
     * branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "hasPassword", "canSetPassword", "canChangePassword",
            "usableLoginMethodCount", "phone", "email", "oauth", "verificationMethods",
        )

    /**
     * This one adapter serves all three boolean properties; the name passed only labels the
     * lookup.
     */
    private val booleanAdapter = moshi.adapter<Boolean>(
        Boolean::class.javaPrimitiveType!!, emptySet(), "hasPassword",
    )
    private val intAdapter = moshi.adapter<Int>(
        Int::class.javaPrimitiveType!!, emptySet(), "usableLoginMethodCount",
    )
    private val accountBindingDTOAdapter = moshi.adapter<AccountBindingDTO>(
        AccountBindingDTO::class.java, emptySet(), "phone",
    )
    private val listOfAccountBindingDTOAdapter = moshi.adapter<List<AccountBindingDTO>>(
        Types.newParameterizedType(List::class.java, AccountBindingDTO::class.java),
        emptySet(), "oauth",
    )
    private val listOfVerificationMethodDTOAdapter = moshi.adapter<List<VerificationMethodDTO>>(
        Types.newParameterizedType(List::class.java, VerificationMethodDTO::class.java),
        emptySet(), "verificationMethods",
    )

    override fun fromJson(reader: JsonReader): AccountSecurityDTO {
        // Primitive slots start at false or 0 because the reflective constructor call cannot unbox
        // null. For an absent key the value left here is ignored, since its still-set mask bit
        // selects the parameter's default instead.
        var hasPassword: Boolean? = false
        var canSetPassword: Boolean? = false
        var canChangePassword: Boolean? = false
        var usableLoginMethodCount: Int? = 0
        var phone: AccountBindingDTO? = null
        var email: AccountBindingDTO? = null
        var oauth: List<AccountBindingDTO>? = null
        var verificationMethods: List<VerificationMethodDTO>? = null
        // A cleared bit marks a property read from JSON; set bits take the constructor default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown key returns -1 and is skipped together with its value. A repeated key
            // overwrites the earlier value, and clearing an already-cleared bit changes nothing. A
            // JSON null for any known key throws rather than falling back to a default.
            when (reader.selectName(options)) {
                0 -> {
                    hasPassword =
                        booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hasPassword", "hasPassword", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    canSetPassword =
                        booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("canSetPassword", "canSetPassword", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    canChangePassword =
                        booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("canChangePassword", "canChangePassword", reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    usableLoginMethodCount =
                        intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("usableLoginMethodCount", "usableLoginMethodCount", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    phone =
                        accountBindingDTOAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone", "phone", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    email =
                        accountBindingDTOAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    oauth =
                        listOfAccountBindingDTOAdapter.fromJson(reader) ?: throw Util.unexpectedNull("oauth", "oauth", reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    verificationMethods =
                        listOfVerificationMethodDTOAdapter.fromJson(reader) ?: throw Util.unexpectedNull("verificationMethods", "verificationMethods", reader)
                    mask0 = mask0 and 0x80.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Clearing the low eight bits (0xFF) of -1 leaves -256, so this holds only when every
        // property was read. With only phone absent, bit 0x10 stays set, mask0 is -240, and
        // parsing takes the constructor path below.
        if (mask0 == -256) {
            return AccountSecurityDTO(
                hasPassword = hasPassword as Boolean,
                canSetPassword = canSetPassword as Boolean,
                canChangePassword = canChangePassword as Boolean,
                usableLoginMethodCount = usableLoginMethodCount as Int,
                phone = phone as AccountBindingDTO,
                email = email as AccountBindingDTO,
                oauth = oauth as List<AccountBindingDTO>,
                verificationMethods = verificationMethods as List<VerificationMethodDTO>,
            )
        }
        // Some properties are absent: use the synthetic defaults constructor with the mask.
        val localConstructor: Constructor<AccountSecurityDTO> = this.constructorRef
            ?: AccountSecurityDTO::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, AccountBindingDTO::class.java, AccountBindingDTO::class.java,
                List::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // Arguments follow the looked-up signature: the eight values, then mask0 as the Int naming
        // which parameters take defaults, then null for the marker parameter.
        return localConstructor.newInstance(
            hasPassword, canSetPassword, canChangePassword, usableLoginMethodCount,
            phone, email, oauth, verificationMethods, mask0, null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: AccountSecurityDTO?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // Every property is written on each call, in the same order as options, and none is left
        // out for holding a default value.
        writer.name("hasPassword"); booleanAdapter.toJson(writer, value_.hasPassword)
        writer.name("canSetPassword"); booleanAdapter.toJson(writer, value_.canSetPassword)
        writer.name("canChangePassword"); booleanAdapter.toJson(writer, value_.canChangePassword)
        writer.name("usableLoginMethodCount"); intAdapter.toJson(writer, value_.usableLoginMethodCount)
        writer.name("phone"); accountBindingDTOAdapter.toJson(writer, value_.phone)
        writer.name("email"); accountBindingDTOAdapter.toJson(writer, value_.email)
        writer.name("oauth"); listOfAccountBindingDTOAdapter.toJson(writer, value_.oauth)
        writer.name("verificationMethods"); listOfVerificationMethodDTOAdapter.toJson(writer, value_.verificationMethods)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AccountSecurityDTO)"
}
