/*
 * Runs one event pipeline per instance. init stores the config, installs a log adapter, gets a
 * type id from SharedConfigStore and starts a named HandlerThread whose CbasHandler routes each
 * dispatched TrackParam to a controller by category. dispatch posts onto that thread, with
 * immediate params placed at the front of the queue. pollUpload drives uploads in two ways, a
 * repeating Timer and a debounced database-count flow, and both post AppStartParam for the type.
 * Token results come back through onTokenReceived, which fills buffer and sets isTokenReady; init
 * must run before hashKey, pollUpload or dispatch can work.
 */
package com.zenvivo.symevan.processor

import android.os.HandlerThread
import android.os.Message
import com.zenvivo.event_capture_api.event.DebugMode
import com.zenvivo.symevan.net.model.resp.AccessTokenRespModel
import app.renratia.CbasInitializer
import app.foreground.BookInfo
import app.report.ConfigController
import app.report.ErrorController
import app.report.RecordController
import app.report.TokenController
import app.report.TrackInfoReporter
import app.tracking.AppStartParam
import app.tracking.TrackParam
import common.CoroutineScopeHolder
import common.SharedConfigStore
import config.CbasConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import com.zenvivo.symevan.utils.AppInfoProvider
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.CsvFormatStrategy
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Timer
import java.util.TimerTask

class SymeVanProcessor {
    /**
     * Set only in init; reading it earlier throws, which affects hashKey, pollUpload and the error
     * log in dispatch.
     */
    lateinit var mCbasConfig: CbasConfig
    val buffer: BookInfo = BookInfo()
    private var handler: CbasHandler? = null
    private var timerTask: PollTask? = null
    private var timer: Timer? = null
    /**
     * Becomes true in onTokenReceived and is never reset in this class.
     */
    var isTokenReady = false
        private set
    private val scope: CoroutineScope = CoroutineScopeHolder.scope
    var isUploadEnabled: Boolean = false

    /**
     * 初始化log策略
     * value：客户端传入的Log策略
     */
    private fun createLogStrategy(value: Int): LogAdapter {

        // The int is matched against DebugMode ordinals: ON logs to logcat, FILE writes CSV to
        // disk, and any other value gets an adapter that logs nothing.
        if (value == DebugMode.ON.ordinal) {
            val formatStrategy =
                PrettyFormatStrategy
                    .newBuilder()
                    .tag("HX_CBAS")
                    .build()
            return AndroidLogAdapter(formatStrategy)
        } else if (value == DebugMode.FILE.ordinal) {
            val formatStrategy =
                CsvFormatStrategy
                    .newBuilder()
                    .tag("HX_CBAS")
                    .build()
            return DiskLogAdapter(formatStrategy)
        } else {
            //Release
            return NoOpLogStrategy()
        }
    }


    companion object {
        private const val TAG = "SymeVanProcessor"
    }

    /*
        初始化时的时间戳，作为md5的盐值
     */
    private var saltData = ""
    /**
     * Stays -1 until init assigns it; it names the handler thread and tags every AppStartParam
     * sent by the timer and triggerUpload.
     */
    var type: Int = -1
        private set

    /*
        appKey+盐值的md5，首次访问时生成
     */
    var hashKey: String = ""
        get() {
            // Built on first read, which must come after init has set saltData and mCbasConfig;
            // any non-empty value is cached for later reads.
            if (field.isEmpty()) {
                field = buildHashKey()
            }
            return field
        }
        private set

    /*
        初始化内部调度线程
     */
    private fun initHandler() {
        // The thread name includes type, so instances with different types get differently named
        // threads.
        val name = "HX-CBAS-THREAD-" + type
        val handlerThread = HandlerThread(name)
        handlerThread.start()

        val looper = handlerThread.getLooper()
        val cbasHandler = CbasHandler(looper)
        // Keys are the TrackParam.category values that CbasHandler looks up; each controller gets
        // this processor as its back-reference.
        cbasHandler.register(0, TokenController(this))
        cbasHandler.register(1, ConfigController(this))
        cbasHandler.register(3, RecordController(this))
        cbasHandler.register(2, TrackInfoReporter(this))
        cbasHandler.register(4, ErrorController(this))
        handler = cbasHandler
    }

    /*
     appKey+加盐数据 的md5，取中间16位
     */
    private fun buildHashKey(): String {
        // Stays a single space if hashing or substring fails; the getter then keeps it, since it
        // is not empty.
        var key = " "
        try {
            val appKey: String =
                AppInfoProvider.getInstance()
                    .getAppKey(mCbasConfig.application)
            val temp = appKey + saltData
            val digest = MessageDigest.getInstance("MD5").digest(temp.toByteArray())
            // MD5 yields 16 bytes, i.e. 32 hex chars; substring(8, 24) keeps chars 8 through 23,
            // the middle 16.
            key = digest.joinToString("") { "%02x".format(it) }.substring(8, 24)
        } catch (e: NoSuchAlgorithmException) {
            Logger.e(TAG, "md5 algorithm not available:  $e")
        } catch (e: StringIndexOutOfBoundsException) {
            Logger.e(TAG, "Error extracting substring:  $e")
        }
        return key
    }

    /**
     * 将任务发送到内部调度线程
     */
    fun dispatch(model: TrackParam) {
        try {
            // Before init there is no worker thread, so the param is dropped without logging.
            if (handler == null) {
                return
            }
            val poll = Message.obtain()
            poll.obj = model
            poll.what = 1
            // Immediate params jump ahead of queued messages; all others run in arrival order.
            if (model.isImmediate) {
                handler?.sendMessageAtFrontOfQueue(poll)
            } else {
                handler?.sendMessage(poll)
            }
        } catch (e: Exception) {
            Logger.e("SymeVanProcessor process error " + mCbasConfig.appId + ": " + e.message)
        }
    }

    /**
     * 重置定时器任务
     */
    private fun restartTimer(time: Long) {
        // Cancels any previous Timer and task first, so repeated calls leave only one schedule
        // running.
        if (timer != null) {
            timer?.cancel()
            timer?.purge()
            timer = null
        }
        if (timerTask != null) {
            timerTask?.cancel()
            timerTask = null
        }
        timer = Timer()
        timerTask = PollTask()
        // Delay and period are both time; with 10000 ms the first run is at 10 s and then every 10
        // s.
        timer?.schedule(timerTask, time, time)
    }


    inner class PollTask : TimerTask() {
        override fun run() {
            dispatch(AppStartParam(type))// 派发定时上传服务
        }
    }

    fun init(cbasConfig: CbasConfig): Int {
        // The salt is the init timestamp, so hashKey differs between runs for the same app key.
        saltData = System.currentTimeMillis().toString()
        this.mCbasConfig = cbasConfig
        // Logger adapters are global, so this replaces whatever an earlier init installed.
        Logger.clearLogAdapters()
        Logger.addLogAdapter(createLogStrategy(cbasConfig.logType))
        type = SharedConfigStore.allocateId(cbasConfig.appId)
        initHandler()
        return type
    }

    fun triggerUpload() {
        dispatch(AppStartParam(type))
    }

    /**
     * 开启定时上传，同时监听数据库条目数，达到batchSize时立即触发上传
     */
    fun pollUpload(type: Int) {
        Logger.i("Start of CBAS Upload Polling Function")
        // The second value of the triple is the row-count threshold and the third the timer period
        // in seconds.
        val config = SharedConfigStore.getConfig(mCbasConfig.appId)
        val size = config.second
        val sec = config.third
        restartTimer(sec.toLong() * 1000L) //  ->触发pollTask
        // The parameter type shadows the property here, so both the flow and the dispatch use the
        // caller's value.
        scope.launch {
            CbasInitializer.databaseManager
                ?.observeCount(type)?.filter {
                    it >= size
                }
                ?.debounce(5000L)?.collect {
                    Logger.i("more than " + size + " cbas data at present type =  " + type)
                    dispatch(
                        AppStartParam(type)//重新发布任务-》寻找对应的type进行上传
                    )
                }
        }
    }

    /**
     * Reports every priority as not loggable, so release mode prints nothing.
     */
    private class NoOpLogStrategy : AndroidLogAdapter() {
        override fun isLoggable(priority: Int, tag: String?): Boolean {
            return false
        }
    }

    /**
     * Receives parsed token data and copies token, sign and produce id into the buffer fields
     * name, summary and title.
     */
    fun onTokenReceived(data: AccessTokenRespModel.AccessTokenData) {
        isTokenReady = true
        Logger.i("TokenController request successful and parameters parsed correctly")
        buffer.name = data.token
        buffer.summary = data.sign
        buffer.title = data.produceId
    }
}
