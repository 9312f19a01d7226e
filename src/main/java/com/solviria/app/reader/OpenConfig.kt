/*
 * Options for opening a book in the reader, passed between Android components as a Parcelable.
 * writeToParcel and createFromParcel must handle the fields in the same order and with the same
 * encodings: booleans as 1 or 0, locator sources as nested parcelables, and the progress rule as
 * its enum name. bookId is a var, so it can change after construction.
 */
package com.solviria.app.reader

import android.os.Parcel
import android.os.Parcelable

data class OpenConfig(
    var bookId : String = "", // 传入的bookId
    val bookFilePath : String = "", // 本地文件地址
    val autoStartTts: Boolean = false, //自动启动播放
    val fadeInOut: Boolean = false, //淡入淡出
    val initLocatorSource: LocatorSource? = null, //初始定位
    val secondaryLocatorSource: LocatorSource? = null,
    val initTtsProgressLocatorSource: LocatorSource? = null, //tts进度
    val md5: String = "",
    val forceNativeEngine: Boolean = false, // 为 true 时强制使用原生引擎
    /** 在线书籍的 session id */
    val onlineBookSessionId: String = "",
    /** 在线书籍的初始内容是否已就绪 */
    val onlineBookInitialContentReady: Boolean = false,
    val useProgressType: ProgressType = ProgressType.GREATER_PROGRESS, // 使用进度列表的取的进度的计算规则
): Parcelable {
    override fun describeContents() = 0

    /**
     * A new field needs a write here and a read in createFromParcel at the same position; a
     * mismatch shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bookId)
        dest.writeString(bookFilePath)
        dest.writeInt(if (autoStartTts) 1 else 0)
        dest.writeInt(if (fadeInOut) 1 else 0)
        dest.writeParcelable(initLocatorSource, flags)
        dest.writeParcelable(secondaryLocatorSource, flags)
        dest.writeParcelable(initTtsProgressLocatorSource, flags)
        dest.writeString(md5)
        dest.writeInt(if (forceNativeEngine) 1 else 0)
        dest.writeString(onlineBookSessionId)
        dest.writeInt(if (onlineBookInitialContentReady) 1 else 0)
        // Since the enum travels by name, reordering ProgressType constants has no effect, but a
        // renamed constant makes valueOf throw on a parcel written with the old name.
        dest.writeString(useProgressType.name)
    }

    companion object CREATOR : Parcelable.Creator<OpenConfig> {
        /**
         * The !! assertions hold because the string fields are non-nullable and are always written
         * as strings.
         */
        override fun createFromParcel(parcel: Parcel) = OpenConfig(
            bookId = parcel.readString()!!,
            bookFilePath = parcel.readString()!!,
            autoStartTts = parcel.readInt() != 0,
            fadeInOut = parcel.readInt() != 0,
            initLocatorSource = parcel.readParcelable(OpenConfig::class.java.classLoader),
            secondaryLocatorSource = parcel.readParcelable(OpenConfig::class.java.classLoader),
            initTtsProgressLocatorSource = parcel.readParcelable(OpenConfig::class.java.classLoader),
            md5 = parcel.readString()!!,
            forceNativeEngine = parcel.readInt() != 0,
            onlineBookSessionId = parcel.readString()!!,
            onlineBookInitialContentReady = parcel.readInt() != 0,
            useProgressType = ProgressType.valueOf(parcel.readString()!!)
        )

        override fun newArray(size: Int) = arrayOfNulls<OpenConfig>(size)
    }
}
