package utils

import android.os.Build

/** The device description the monitor's base info carries. */
object DeviceInfoUtils {
    fun getDeviceOS(): String = "Android"

    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getDeviceVersion(): String = Build.VERSION.RELEASE ?: ""
}
