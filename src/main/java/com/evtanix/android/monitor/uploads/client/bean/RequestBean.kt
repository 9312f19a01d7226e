/*
 * Holds the fields common to every upload request, which Gson serializes under the snake_case
 * names given in @SerializedName; each subclass keeps its payload string through setContent.
 */
package com.evtanix.android.monitor.uploads.client.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
abstract class RequestBean {

    @SerializedName("app_id")
    var appId: String? = null

    @SerializedName("a_key")
    var aKey: String? = null

    @SerializedName("d_uuid")
    var uuid: String? = null

    @SerializedName("base_md5")
    var baseMd5: String? = null

    @SerializedName("logtime")
    var logTime: String? = null

    @SerializedName("key_id")
    var keyId: String? = null

    abstract fun setContent(content: String)
}
