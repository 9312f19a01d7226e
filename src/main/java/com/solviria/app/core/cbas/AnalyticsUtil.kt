/*
 * Holds the app-wide analytics state and gates all work on two one-shot signals. setBaseUrl
 * completes the first signal. initConfig waits on it, builds the config, initialises the agent
 * provider, stores the returned id, sets the user id, then completes the second signal. Event
 * posting and user-id updates each launch a coroutine that waits on that second signal, so calls
 * made before setup are held until it finishes.
 */
package com.solviria.app.core.cbas

import android.app.Application
import android.content.Context
import config.CbasConfig
import app.event2.ServiceParam
import app.log.ReaderLogger
import com.zenvivo.event_capture_api.event.Action
import com.zenvivo.event_capture_api.event.DebugMode
import com.zenvivo.event_capture_api.provider.SymeVanAgentProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tracking2.InternalAPI

//全局State Holder
object AnalyticsUtil {

    /**
     * Stays -1 until initConfig stores the provider's id, which happens before initDeferred
     * completes, so code after awaitInit reads the real id.
     */
    private var providerId: Int = -1

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the scope and the other pending
     * events, and every step runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    //baseUrl DeferredCompletable
    private val baseUrlDeferred = CompletableDeferred<String>()

    //初始化DeferredCompletable
    private val initDeferred = CompletableDeferred<Unit>()

    //+++++++++++++++++++初始化埋点+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @OptIn(InternalAPI::class)
    fun initConfig(
        context: Context,
        appKey: String,
        userId: String,
        isDebug: Boolean,
        defaultParaMap: Map<String, Any>?
    ) {
        // Suspends until setBaseUrl is called; if it never is, this and every queued event stay
        // suspended.
        scope.launch {
            //1.等待BaseUrl拿到
            val baseUrl = baseUrlDeferred.await()
            ReaderLogger.debug(
                "AnalyticsUtil",
                "initConfig baseUrl=${baseUrl},appKey=${appKey},userId=${userId},isDebug=${isDebug},defaultParaMap=${defaultParaMap}"
            )
            //2.初始化埋点
            val cbas = CbasConfig.Builder().application(context.applicationContext as Application)
                .baseUrl(baseUrl).debugMode(
                    if (isDebug) {
                        DebugMode.ON
                    } else {
                        DebugMode.OFF
                    }
                ).appKey(
                    appKey
                ).paramsProvider(
                    DefaultParams(defaultParaMap)
                ).build()
            // A second initConfig call runs init again and overwrites this id, while initDeferred
            // stays completed from the first run.
            providerId = SymeVanAgentProvider.init(cbas)
            //3.更新USerId
            SymeVanAgentProvider.setUserId(
                providerId,
                userId,
            )
            //4.完成
            initDeferred.complete(Unit)
        }
    }

    private suspend fun awaitInit() {
        initDeferred.await()
    }

    @OptIn(InternalAPI::class)
    private fun postEvent(oid: String?, action: Action, logMap: MutableMap<String, Any>) {
        // A null or empty oid is dropped before any coroutine starts, so it is neither logged nor
        // queued.
        if (oid.isNullOrEmpty()) {
            return
        }
        // The caller returns at once; the event is sent only after initialisation finishes.
        scope.launch {
            awaitInit()
            ReaderLogger.debug(
                "AnalyticsUtil",
                "postEvent oid=${oid},action=${action},logMap=${logMap}"
            )
            SymeVanAgentProvider.doEvent(
                ServiceParam(
                    sceneType = providerId,
                    oid = oid,
                    action = action,
                    logMap = logMap,
                    addPrefix = false
                )
            )
        }
    }

    //点击
    fun trackClick(oid: String?, logMap: MutableMap<String, Any> = mutableMapOf()) {
        postEvent(oid, Action.CLICK, logMap)
    }

    //曝光
    fun trackDisplay(oid: String?, logMap: MutableMap<String, Any> = mutableMapOf()) {
        postEvent(oid, Action.DIS, logMap)
    }

    //结束
    fun trackEnd(oid: String?, logMap: MutableMap<String, Any> = mutableMapOf()) {
        postEvent(oid, Action.END, logMap)
    }

    //长按
    fun trackPress(oid: String?, logMap: MutableMap<String, Any> = mutableMapOf()) {
        postEvent(oid, Action.PRESS, logMap)
    }

    //显示
    fun trackShow(oid: String?, logMap: MutableMap<String, Any> = mutableMapOf()) {
        postEvent(oid, Action.SHOW, logMap)
    }

    //滑动
    fun trackSlide(oid: String?, logMap: MutableMap<String, Any> = mutableMapOf()) {
        postEvent(oid, Action.SLIDE, logMap)
    }

    //开始
    fun trackStart(oid: String?, logMap: MutableMap<String, Any>) {
        // Unlike the other track functions, trackStart has no default logMap, so callers must pass
        // one.
        postEvent(oid, Action.START, logMap)
    }

    //停留
    fun trackStay(oid: String?, logMap: MutableMap<String, Any> = mutableMapOf()) {
        postEvent(oid, Action.STAY, logMap)
    }

    //+++++++++++++++++++初始化埋点+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    //设置BaseUrl
    fun setBaseUrl(baseUrl: String) {
        // Only the first base URL takes effect; later calls are ignored.
        if (!baseUrlDeferred.isCompleted) {
            baseUrlDeferred.complete(baseUrl)
        }
    }

    //更新用户ID
    fun updateUserId(userId: String?) {
        scope.launch {
            awaitInit()
            ReaderLogger.debug(
                "AnalyticsUtil",
                "updateUserId userId=${userId}"
            )
            // A null userId is sent as an empty string.
            SymeVanAgentProvider.setUserId(
                providerId,
                userId ?: ""
            )
        }
    }

}
