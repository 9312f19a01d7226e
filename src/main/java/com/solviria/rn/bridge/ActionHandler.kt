package com.solviria.rn.bridge

import android.app.Activity
import bridge.BridgeCallback

/**
 * Native bridge action 分发接口，由业务 app 提供实现。
 */
interface ActionHandler {

  /**
   * 分发一个 action。
   * @param action 枚举：invoke / navigate / trackEvent
   * @param payload 业务载荷，已转化成 Map<String, Any?>
   * @param traceId 本次调用的追踪 id
   * @param activity 当前宿主 activity，可能为 null
   * @param callback 由 handler 在处理完成后调用
   */
  fun dispatch(
    action: String,
    payload: Map<String, Any?>,
    traceId: String,
    activity: Activity?,
    callback: BridgeCallback
  )
}
