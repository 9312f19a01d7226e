/*
 * Gson response model whose data carries the token, produce id, sign and config version, with
 * snake_case JSON keys mapped through SerializedName.
 */
package com.zenvivo.symevan.net.model.resp

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

class AccessTokenRespModel : BaseRespModel() {
    var data: AccessTokenData? = null
    @Keep
    class AccessTokenData {
        var token: String = ""

        @SerializedName("produce_id")
        var produceId: String = ""
        var sign: String = ""

        @SerializedName("config_version")
        var configVersion: String = ""
    }
}
