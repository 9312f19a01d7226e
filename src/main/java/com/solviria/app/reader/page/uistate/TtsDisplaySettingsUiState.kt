/*
 * Holds the text-to-speech display options, each with a default, and can be serialized or
 * parcelled. writeToParcel writes the fields in declaration order and CREATOR reads them back in
 * that same order, so adding or moving a field means changing both. Enums are sent as their names
 * and booleans as 1 or 0.
 */
package com.solviria.app.reader.page.uistate

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class TtsDisplaySettingsUiState(
    val playbackFollowEnabled: Boolean = true,
    val highlightColor: TtsHighlightColor = TtsHighlightColor.BRAND_BLUE,
    val glowIntensity: Int = 40,
    val paragraphMarkerEnabled: Boolean = true,
    val paragraphStyle: TtsParagraphStyle = TtsParagraphStyle.BACKGROUND,
    val customHighlightColor: Int? = null,
    val customHighlightSelection: TtsCustomHighlightColor? = null,
) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (playbackFollowEnabled) 1 else 0)
        dest.writeString(highlightColor.name)
        dest.writeInt(glowIntensity)
        dest.writeInt(if (paragraphMarkerEnabled) 1 else 0)
        dest.writeString(paragraphStyle.name)
        // Nullable values are prefixed with a presence flag
        val color = customHighlightColor
        if (color == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(color)
        }
        val selection = customHighlightSelection
        if (selection == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The nested colour is written inline with no length or marker of its own, so the
            // reader must parse it right after the flag.
            selection.writeToParcel(dest, flags)
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TtsDisplaySettingsUiState> = object : Parcelable.Creator<TtsDisplaySettingsUiState> {
            // valueOf throws if a stored name is no longer an enum constant. The !! throws if a
            // string is missing.
            override fun createFromParcel(parcel: Parcel): TtsDisplaySettingsUiState =
                TtsDisplaySettingsUiState(
                    parcel.readInt() != 0,
                    TtsHighlightColor.valueOf(parcel.readString()!!),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    TtsParagraphStyle.valueOf(parcel.readString()!!),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() != 0) TtsCustomHighlightColor.CREATOR.createFromParcel(parcel) else null,
                )
            override fun newArray(size: Int): Array<TtsDisplaySettingsUiState?> = arrayOfNulls(size)
        }
    }
}
