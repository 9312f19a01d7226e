/*
 * Contract for the event-capture agent: setup from a config, two kinds of event submission, user
 * id assignment by type, and a debug dialog.
 */
package com.zenvivo.event_capture_api.interfaces

import android.content.Context
import androidx.annotation.Keep
import config.CbasConfig
import app.event2.DawnEventParam
import app.event2.ServiceParam

@Keep
interface ISymeVanAgentApi {

    fun init(config: CbasConfig): Int
    fun processUnifiedCbasEvent(model: ServiceParam)
    fun setUserId(type: Int, uid: String)
    fun showDebugDialog(context: Context)
    fun doDawnEvent(model: DawnEventParam)

}
