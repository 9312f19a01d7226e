/*
 * Reads and writes AccountBindingDTO as JSON, matching field names through a precomputed option
 * table. fromJson clears one mask bit for each field it sees. If all seven fields were present, it
 * calls the plain constructor. Otherwise it calls the synthetic defaults constructor by
 * reflection, caching it after the first lookup, so absent fields get their Kotlin defaults.
 * toJson writes every field, nulls included, in declaration order.
 */
package com.solviria.app.data.model.dto.response.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AccountBindingDTOJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AccountBindingDTO>() {
  /**
   * The order of names here fixes the indices that selectName returns in fromJson, and each index
   * maps to one mask bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("provider", "bound", "bindingId",
      "countryCode", "maskedValue", "canUnbind", "unbindBlockReason")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "provider")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "bound")

  /**
   * Volatile so that a constructor found on one thread is visible to others; a race only repeats
   * the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<AccountBindingDTO>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AccountBindingDTO").append(')') }

  override fun fromJson(reader: JsonReader): AccountBindingDTO {
    // All bits start set; bit n is cleared when the field at option index n is read, so a bit
    // still set means the default is used.
    var mask0 = -1
    var provider: String? = null
    var bound: Boolean? = false
    var bindingId: String? = null
    var countryCode: String? = null
    var maskedValue: String? = null
    var canUnbind: Boolean? = false
    var unbindBlockReason: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          provider = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x1.inv())
        }
        1 -> {
          bound = booleanAdapter.fromJson(reader)
          // A JSON null for a non-null Boolean is rejected rather than falling back to false.
          if (bound == null) {
            throw Util.unexpectedNull("bound", "bound", reader)
          }
          mask0 = mask0 and (0x2.inv())
        }
        2 -> {
          bindingId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x4.inv())
        }
        3 -> {
          countryCode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x8.inv())
        }
        4 -> {
          maskedValue = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x10.inv())
        }
        5 -> {
          canUnbind = booleanAdapter.fromJson(reader)
          if (canUnbind == null) {
            throw Util.unexpectedNull("canUnbind", "canUnbind", reader)
          }
          mask0 = mask0 and (0x20.inv())
        }
        6 -> {
          unbindBlockReason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x40.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 is -1 with the low seven bits cleared, meaning all seven fields arrived and no
    // defaults are needed; for example, missing only bindingId leaves bit 0x4 set and takes the
    // reflective path.
    if (mask0 == 0xffffff80.toInt()) {
      return AccountBindingDTO(
          provider = provider,
          bound = bound!!,
          bindingId = bindingId,
          countryCode = countryCode,
          maskedValue = maskedValue,
          canUnbind = canUnbind!!,
          unbindBlockReason = unbindBlockReason
      )
    }
    // The parameters mirror the Kotlin-generated constructor: the seven fields, an int mask of the
    // fields to default, and a marker argument passed as null.
    val localConstructor: Constructor<AccountBindingDTO> = this.constructorRef ?:
        AccountBindingDTO::class.java.getDeclaredConstructor(String::class.java,
            Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
        String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        provider,
        bound,
        bindingId,
        countryCode,
        maskedValue,
        canUnbind,
        unbindBlockReason,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: AccountBindingDTO?) {
    // Null values must be handled by a nullSafe wrapper; this adapter refuses them.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("provider")
    nullableStringAdapter.toJson(writer, value.provider)
    writer.name("bound")
    booleanAdapter.toJson(writer, value.bound)
    writer.name("bindingId")
    nullableStringAdapter.toJson(writer, value.bindingId)
    writer.name("countryCode")
    nullableStringAdapter.toJson(writer, value.countryCode)
    writer.name("maskedValue")
    nullableStringAdapter.toJson(writer, value.maskedValue)
    writer.name("canUnbind")
    booleanAdapter.toJson(writer, value.canUnbind)
    writer.name("unbindBlockReason")
    nullableStringAdapter.toJson(writer, value.unbindBlockReason)
    writer.endObject()
  }
}
