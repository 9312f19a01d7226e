/*
 * Request body for log messages; setContent stores the payload text in msgs.
 */
package com.evtanix.android.monitor.uploads.client.bean

import androidx.annotation.Keep

@Keep
class MessageRequestBean : RequestBean() {

    private var msgs: String? = null

    override fun setContent(content: String) {
        msgs = content
    }
}
