/*
 * Declares the WeChat operations the app relies on: starting login or bind authorization, handling
 * each flow's SendAuth response, clearing pending bind state, and passing intents to an event
 * handler.
 */
package com.solviria.app.data.manager.wx

import android.content.Intent
import com.solviria.app.core.model.Result
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信平台 SDK（解耦，接口定义）
 */
interface WxSdk {
    fun startLogin(): Boolean

    suspend fun loginWithCode(authResp: SendAuth.Resp): Boolean

    fun isBindResponse(authResp: SendAuth.Resp): Boolean

    fun clearBindState()

    suspend fun handleBindResult(authResp: SendAuth.Resp): Result<*>

    fun startBind(): Boolean

    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler)
}
