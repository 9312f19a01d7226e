package com.solviria.reader.nativ.navigator

import android.os.Parcel
import android.os.Parcelable
import org.readium.r2.shared.publication.Publication

/**
 * Parcelable wrapper for Publication. The publication itself is never written
 * to the parcel, so it cannot be restored from one.
 */
class PublicationHolder(val publication: Publication) : Parcelable {

    /**
     * No file descriptors are carried, so no content flags are set.
     */
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Intentionally writes nothing; the publication is not serialized.
    }

    companion object CREATOR : Parcelable.Creator<PublicationHolder> {
        /**
         * Anything restoring this from a parcel, such as after process death, gets an exception
         * and must obtain the publication elsewhere.
         */
        override fun createFromParcel(parcel: Parcel): PublicationHolder {
            // Nothing was written, so there is nothing to restore.
            throw IllegalStateException(
                "PublicationHolder cannot be restored from Parcel; " +
                "ensure ReaderRepository rehydrates"
            )
        }
        /**
         * Array creation still works since it writes no publication data.
         */
        override fun newArray(size: Int): Array<PublicationHolder?> = arrayOfNulls(size)
    }
}
