package com.evtanix.android.monitor.uploads.client.bean

import androidx.annotation.Keep

/**
 * The base-info upload body (written from BaseInfoUploadRequest): the common request fields plus
 * the AES-encrypted base info, which Gson writes under the JSON key "content".
 */
@Keep
class BaseInfoPayload : RequestBean() {

    private var content: String? = null

    override fun setContent(content: String) {
        this.content = content
    }
}
