/*
 * Request body for metrics; setContent stores the payload text in metrics.
 */
package com.evtanix.android.monitor.uploads.client.bean

import androidx.annotation.Keep

@Keep
class MetricsRequestBean : RequestBean() {

    private var metrics: String? = null

    override fun setContent(content: String) {
        metrics = content
    }
}
