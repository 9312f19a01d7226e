/*
 * Implements the agent contract by turning each call into work for the processor selected by an
 * integer type. The two event calls wrap their fields into ClickParam or JsonParam and dispatch
 * them. The user id call stores the uid as the tag of that processor's buffer. A type of -1 makes
 * each of these three calls a silent no-op.
 */
package com.zenvivo.symevan.api

import android.content.Context
import androidx.annotation.Keep
import com.google.auto.service.AutoService
import com.zenvivo.event_capture_api.interfaces.ISymeVanAgentApi
import com.zenvivo.symevan.ui.controller.CBASDebugWindowController
import config.CbasConfig
import app.renratia.CbasInitializer
import app.renratia.ProcessorManager
import app.event2.DawnEventParam
import app.event2.ServiceParam
import app.tracking.ClickParam
import app.tracking.JsonParam

/**
 * AutoService generates the service registration that SymeVanAgentProvider loads; Keep keeps the
 * class name stable for that lookup.
 */
@Keep
@AutoService(ISymeVanAgentApi::class)
class SymeVanAgentApiImpl : ISymeVanAgentApi {

    override fun init(config: CbasConfig): Int {
        return CbasInitializer.init(config)
    }

    override fun processUnifiedCbasEvent(model: ServiceParam) {
        // sceneType both selects the processor and is stored in the ClickParam. For example, 3
        // builds a ClickParam with scene 3 and dispatches it to processor 3.
        if (model.sceneType != -1) {
            val clickParam = ClickParam(
                model.sceneType,
                model.oid,
                model.action,
                model.logMap,
                model.addPrefix
            )
            ProcessorManager.getProcessor(model.sceneType).dispatch(clickParam)
        }
    }

    override fun doDawnEvent(model: DawnEventParam) {
        if (model.type != -1) {
            // toMutableMap hands JsonParam a new map, so changes made to it later do not reach the
            // caller's eventParam.
            val jsonParam = JsonParam(model.type, model.event, model.eventParam.toMutableMap())
            ProcessorManager.getProcessor(model.type).dispatch(jsonParam)
        }
    }


    override fun setUserId(type: Int, uid: String) {
        if (type != -1) {
            // The uid lands on the buffer of the chosen processor only, so other types keep their
            // own tag.
            ProcessorManager
                .getProcessor(type)
                .buffer
                .tag = uid
        }
    }

    override fun showDebugDialog(context: Context) {
        // A fresh controller is created on every call.
        CBASDebugWindowController.create(context).show()
    }

}
