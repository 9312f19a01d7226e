/*
 * Carries calls from JS into a host-supplied ActionHandler and pushes native events back to JS.
 * dispatchToNative checks the action, turns the JS payload into plain Kotlin maps and lists, and
 * dispatches on the main looper under a timeout. The promise is resolved at most once: by the host
 * callback, the timeout or a thrown exception, whichever comes first. Every outcome, including bad
 * input and a missing handler, resolves the promise with a result map and never rejects it. The
 * host handler and the newest module instance live in the companion, so setHostHandler must run
 * before dispatches can succeed.
 */
package com.solviria.rn.bridge.impl

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.solviria.rn.bridge.ActionHandler
import com.solviria.rn.bridge.NativeRNNativeBridgeSpec
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory
import bridge.BridgeCallback
import bridge.BridgeResult
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

@ReactModule(name = "RNNativeBridge")
@Keep
@DoNotStrip
class RNNativeBridgeModule(reactContext: ReactApplicationContext) : NativeRNNativeBridgeSpec(reactContext) {
  init {
    // Each new instance replaces the static reference, so emitNativeEvent always targets the most
    // recently created module.
    activeModuleRef = java.lang.ref.WeakReference(this)
  }

  companion object {
    private const val TAG = "RNNativeBridgeModule"
    private const val DEFAULT_TIMEOUT_MS = 5_000

    /** 当前活跃模块弱引用，用于静默事件主动推送。 */
    @Volatile
    private var activeModuleRef: java.lang.ref.WeakReference<RNNativeBridgeModule>? = null

    /**
     * 宿主注入的 action 处理器（见 ActionHandler），由 setHostHandler 写入。
     */
    @Volatile
    private var globalHostHandler: ActionHandler? = null

    /**
     * 设置宿主 ActionHandler。
     */
    @JvmStatic
    fun setHostHandler(handler: ActionHandler?) {
      storeHostHandler(handler)
    }

    fun storeHostHandler(handler: ActionHandler?) {
      globalHostHandler = handler
    }

    /**
     * 静默事件主动推送到 JS 端，data 透传给 JS。
     */
    @JvmStatic
    fun emitNativeEvent(
      eventName: String,
      traceId: String,
      data: Map<String, Any?>,
      action: String = "nativeEvent"
    ) {
      // This is null if no module has been created yet or the last one has been garbage collected;
      // the event is then dropped.
      val module = activeModuleRef?.get()
      if (module == null) {
        ReaderLogger.error(TAG, "emitNativeEvent ignored, active module is null, eventName=$eventName")
        return
      }
      module.emitToJS(
        eventName = eventName,
        traceId = traceId,
        action = action,
        data = data
      )
    }

  }

  @ReactMethod
  @DoNotStrip
  override fun dispatchToNative(actionObject: ReadableMap, promise: Promise) {
    // The trace id is resolved before any check, so even warning and info results carry one.
    val traceId = safeTraceId(actionObject)
    // A missing, null or blank action becomes "", which is answered by the warning below.
    val action = actionObject.getString("action")?.trim().orEmpty()

    ReaderLogger.debug(TAG, "dispatchToNative called: action=$action, traceId=$traceId")

    // An absent or explicit-null payload becomes an empty map at the dispatch step.
    val payload = if (actionObject.hasKey("payload") && !actionObject.isNull("payload")) {
      actionObject.getMap("payload")
    } else {
      null
    }
    val timeoutMs = if (actionObject.hasKey("timeoutMs")) {
      try {
        // The timeout has a floor of 100 ms, so a value of 30 becomes 100. A value that getInt
        // cannot read falls back to 5000 ms.
        maxOf(actionObject.getInt("timeoutMs"), 100)
      } catch (e: Exception) {
        DEFAULT_TIMEOUT_MS
      }
    } else {
      DEFAULT_TIMEOUT_MS
    }

    if (action.isEmpty()) {
      promise.resolve(toWritableMap(FendeNexResultFactory.createWarning(traceId, "action 不能为空")))
      return
    }
    // Only these three exact, case-sensitive names pass; anything else is answered with an info
    // result.
    if (!isSupportedAction(action)) {
      promise.resolve(toWritableMap(FendeNexResultFactory.createInfo(traceId, "action 仅支持 invoke / navigate / trackEvent")))
      return
    }

    val hostHandler = resolveHostHandler()
    if (hostHandler == null) {
      promise.resolve(toWritableMap(FendeNexResultFactory.createInfo(traceId, "RNNativeBridge host handler not ready")))
      return
    }

    // Nested maps and arrays are converted recursively. Whole numbers in Int range arrive as Int,
    // other numbers as Double.
    val payloadMap = payload?.let { toKotlinMap(it) } ?: emptyMap()
    ReaderLogger.debug(TAG, "dispatchToNative: executing action=$action with payload=$payloadMap")
    executeActionWithTimeout(hostHandler, action, payloadMap, traceId, timeoutMs, promise)
  }


  private fun executeActionWithTimeout(
    hostHandler: ActionHandler,
    action: String,
    payload: Map<String, Any?>,
    traceId: String,
    timeoutMs: Int,
    promise: Promise
  ) {
    // This flag is shared by the timeout task, the host callback and the exception path; getAndSet
    // lets only the first of them resolve the promise.
    val resolved = AtomicBoolean(false)
    val handler = Handler(Looper.getMainLooper())
    val timeoutTask = Runnable {
      if (!resolved.getAndSet(true)) {
        ReaderLogger.error(TAG, "executeActionWithTimeout: timeout after ${timeoutMs}ms for action=$action, traceId=$traceId")
        promise.resolve(toWritableMap(FendeNexResultFactory.createError(traceId, "等待宿主结果超时(${timeoutMs}ms)")))
      }
    }
    // The timeout is posted before the dispatch, so the time spent waiting in the main queue
    // counts toward the limit.
    handler.postDelayed(timeoutTask, timeoutMs.toLong())

    // A callback that arrives after the timeout has fired is ignored without logging.
    val callback = BridgeCallback { result ->
      if (resolved.getAndSet(true)) {
        return@BridgeCallback
      }
      handler.removeCallbacks(timeoutTask)
      ReaderLogger.debug(TAG, "callback received: $result")
      promise.resolve(toWritableMap(result))
    }

    // The dispatch runs on the main thread, and currentActivity is read at that moment, so it may
    // be null.
    handler.post {
      try {
        ReaderLogger.debug(TAG, "executeActionWithTimeout: dispatching to handler action=$action, traceId=$traceId")
        hostHandler.dispatch(action, payload, traceId, currentActivity, callback)
      } catch (e: Exception) {
        // Only exceptions thrown synchronously by dispatch are caught. If the handler already
        // called back before throwing, the exception is dropped unlogged.
        if (!resolved.getAndSet(true)) {
          handler.removeCallbacks(timeoutTask)
          ReaderLogger.error(TAG, "handler exception for action=$action, traceId=$traceId", e)
          promise.resolve(
            toWritableMap(FendeNexResultFactory.createErrorFromThrowable(traceId, e))
          )
        }
      }
    }
  }

  private fun isSupportedAction(action: String): Boolean {
    return action == "invoke" || action == "navigate" || action == "trackEvent"
  }

  private fun resolveHostHandler(): ActionHandler? {
    val h = globalHostHandler
    ReaderLogger.debug(TAG, "resolveHostHandler: using globalHostHandler=$h")
    return h
  }

  private fun safeTraceId(actionObject: ReadableMap): String {
    // A missing or whitespace-only traceId is replaced by a random UUID.
    val traceId = actionObject.getString("traceId")?.trim()?.takeIf { it.isNotEmpty() }
    return traceId ?: UUID.randomUUID().toString()
  }

  fun emitToJS(
    eventName: String,
    traceId: String,
    action: String = "nativeEvent",
    data: Map<String, Any?>
  ) {
    // Without an active React instance the event is silently dropped.
    if (reactApplicationContext.hasActiveReactInstance().not()) {
      return
    }

    val payload = Arguments.createMap().apply {
      putString("eventName", eventName)
      putString("traceId", traceId)
      putString("action", action)
      putMap("data", toWritableMap(data))
    }

    // Emit failures are logged and swallowed, so callers of emitNativeEvent never see them.
    try {
      ReaderLogger.debug(TAG, "emitToJS: eventName=$eventName, traceId=$traceId, action=$action, data=$data")
      emitOnNativeEvent(payload)
    } catch (e: Exception) {
      ReaderLogger.error(TAG, "emitToJS failed for eventName=$eventName, traceId=$traceId", e)
    }
  }

  /**
   * JS sends every number as a double. Integral values that fit in Int are narrowed, so 3.0
   * becomes 3, while 2.5 and 3e10 stay Double.
   */
  private fun toKotlinMap(source: ReadableMap): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = source.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      val type = source.getType(key)
      val value = when (type) {
        ReadableType.Null -> null
        ReadableType.Boolean -> source.getBoolean(key)
        ReadableType.Number -> {
          val n = source.getDouble(key)
          if (n % 1.0 == 0.0 && n in -2147483648.0..2147483647.0) n.toInt() else n
        }
        ReadableType.String -> source.getString(key)
        // A map or array that reads back as null is stored as a null value.
        ReadableType.Map -> source.getMap(key)?.let { toKotlinMap(it) }
        ReadableType.Array -> source.getArray(key)?.let { toKotlinList(it) }
      }
      result[key] = value
    }
    return result
  }

  /**
   * This applies the same per-type rules as toKotlinMap, but element by element, keeping index
   * order.
   */
  private fun toKotlinList(source: ReadableArray): List<Any?> {
    val result = ArrayList<Any?>(source.size())
    for (idx in 0 until source.size()) {
      val type = source.getType(idx)
      val value = when (type) {
        ReadableType.Null -> null
        ReadableType.Boolean -> source.getBoolean(idx)
        ReadableType.Number -> {
          val n = source.getDouble(idx)
          if (n % 1.0 == 0.0 && n in -2147483648.0..2147483647.0) n.toInt() else n
        }
        ReadableType.String -> source.getString(idx)
        ReadableType.Map -> source.getMap(idx)?.let { toKotlinMap(it) }
        ReadableType.Array -> source.getArray(idx)?.let { toKotlinList(it) }
      }
      result.add(value)
    }
    return result
  }

  private fun toWritableMap(source: Map<String, Any?>): WritableMap {
    return Arguments.createMap().apply {
      source.forEach { (k, v) -> putAny(this, k, v) }
    }
  }

  /**
   * Long and Float values become doubles, so Longs beyond 2^53 lose precision. Values of unknown
   * types are sent as their toString text.
   */
  private fun toWritableArray(items: List<Any?>): WritableArray {
    val arr = Arguments.createArray()
    items.forEach { item ->
      when (item) {
        null -> arr.pushNull()
        is Boolean -> arr.pushBoolean(item)
        is Int -> arr.pushInt(item)
        is Long -> arr.pushDouble(item.toDouble())
        is Float -> arr.pushDouble(item.toDouble())
        is Double -> arr.pushDouble(item)
        is String -> arr.pushString(item)
        is Map<*, *> -> arr.pushMap(toWritableMap(item as Map<String, Any?>))
        is List<*> -> arr.pushArray(toWritableArray(item))
        else -> arr.pushString(item.toString())
      }
    }
    return arr
  }

  private fun putAny(target: WritableMap, key: String, value: Any?) {
    if (value == null) {
      target.putNull(key)
      return
    }
    // Int keeps its integer type, while Long is widened to a double. Nested Kotlin maps and lists
    // are converted recursively, and ready-made Writable values are inserted as they are.
    when (value) {
      is Boolean -> target.putBoolean(key, value)
      is Int -> target.putInt(key, value)
      is Long -> target.putDouble(key, value.toDouble())
      is Float -> target.putDouble(key, value.toDouble())
      is Double -> target.putDouble(key, value)
      is String -> target.putString(key, value)
      is Map<*, *> -> target.putMap(key, toWritableMap(value as Map<String, Any?>))
      is List<*> -> target.putArray(key, toWritableArray(value))
      is WritableMap -> target.putMap(key, value)
      is WritableArray -> target.putArray(key, value)
      else -> target.putString(key, value.toString())
    }
  }

  /**
   * JS always receives the keys traceId, code, message and data; the result's msg is renamed to
   * message.
   */
  private fun toWritableMap(result: BridgeResult): WritableMap {
    return Arguments.createMap().apply {
      putString("traceId", result.traceId)
      putInt("code", result.code)
      putString("message", result.msg)
      putAny(this, "data", result.data)
    }
  }
}
