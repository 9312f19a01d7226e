/*
 * Brackets a foreground session for analytics: each foreground event starts tracking under one
 * fixed id with the current time, and each background event ends tracking under that same id.
 */
package com.solviria.app.di.lifecycle

import com.solviria.app.core.cbas.AnalyticsUtil
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import lifecycle.LifecycleTask

class RalravexHomeAnalyticsTask : LifecycleTask {

    override fun handleForeground(isFirstForeground: Boolean) {
        AnalyticsUtil.trackStart(
            oid = "rdify_ainvest_ralravexHome",
            logMap = mutableMapOf(
                "dateTime" to ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            ),
        )
    }

    override fun handleBackground() {
        AnalyticsUtil.trackEnd("rdify_ainvest_ralravexHome")
    }
}
