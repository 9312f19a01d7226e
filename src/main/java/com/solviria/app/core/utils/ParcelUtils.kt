package com.solviria.app.core.utils

import android.os.Parcel
import android.os.Parcelable

object ParcelUtils {

    /**
     * Serialize a [Parcelable] to a byte array.
     */
    fun marshall(parcelable: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        parcelable.writeToParcel(parcel, 0)
        val bytes = parcel.marshall()
        parcel.recycle()
        return bytes
    }

    /**
     * Deserialize a [Parcelable] from a byte array, using the class's static `CREATOR` field.
     */
    fun <T : Parcelable> unmarshall(bytes: ByteArray, clazz: Class<T>): T {
        val parcel = Parcel.obtain()
        try {
        parcel.unmarshall(bytes, 0, bytes.size)
        parcel.setDataPosition(0)

        // Relies on the class exposing a public static CREATOR field; getField throws if it is
        // missing.
        @Suppress("UNCHECKED_CAST")
        val creator = clazz.getField("CREATOR").get(null) as Parcelable.Creator<Parcelable>
        // The recycle call here runs even if reading or the reflection lookup throws.
        return creator.createFromParcel(parcel) as T
        } finally {
            parcel.recycle()
        }
    }
}
