/*
 * Gson response model for tracking config; fields missing from the JSON keep their defaults, such
 * as batch size 20 and buffer 10.
 */
package com.zenvivo.symevan.net.model.resp

import com.google.gson.annotations.SerializedName

class TrackConfigRespModel :  BaseRespModel(){
    var data: TrackConfigData? = null
    class TrackConfigData {

        @SerializedName("batch_size")
        var batchSize = 20
        var ak = ""

        @SerializedName("buffer_s")
        var bufferS = 10

        @SerializedName("config_version")
        var configVersion = ""
    }
}
