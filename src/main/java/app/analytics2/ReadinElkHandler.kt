/*
 * Sends analytics events to an ELK upload pipeline once init has run. init builds an
 * HttpReportService from the report URL, hands it to an ElkEventUploader, and loads the static and
 * dynamic common data into a CommonDataHolder. Each logged event then combines that common data
 * with its own type, its values and optional network info into an EventReport. Every public method
 * other than init checks the initialized flag first, and logs an error instead of acting if init
 * has not succeeded.
 */
package app.analytics2

import android.content.Context
import com.solviria.app.core.env.Environment
import com.solviria.mid.elk.model.AnalyticsInitParams
import com.solviria.mid.elk.model.EventData
import com.solviria.mid.elk.model.EventReport
import app.log.TaggedLogger
import app.log.ReaderLogger
import elk.ElkEventSink
import elk.ElkEventUploader
import elk2.ReportService
import elknet.HttpReportService
import network.NetInfoProvider
import elkcommon.CommonDataHolder
import elkcommon.CommonDynamicData
import elkcommon.CommonStaticData

/**
 * ELK日志处理器
 *
 * 负责将事件数据上报到ELK
 */
class ReadinElkHandler(private val appContext: Context) : EventHandler {
    /**
     * Set only as the last step of a successful init, so the other methods never read the lateinit
     * fields before they are assigned; volatile makes the change visible to other threads.
     */
    @Volatile
    private var initialized = false
    private lateinit var params: Params
    private lateinit var eventReporter:ReportService
    private lateinit var elkAnalytics: ElkEventSink

    private val commonInfo = CommonDataHolder()
    private val netInfoProvider = NetInfoProvider(appContext)

    private fun createAnalytics(
        params: Params,
        reporter: ReportService
    ): ElkEventSink {
        // The reporter from createReporter is passed in here, so updateElkReportUrl later works on
        // the same service object this uploader was given.
        return ElkEventUploader(appContext).apply {
            init(AnalyticsInitParams(params.logHandler, params.environment).apply {
                setUploadDataMinCount(params.minDataSizeToUpload)
            }, reporter)
        }
    }

    private fun createReporter(
        params: Params
    ): ReportService {
        return HttpReportService().apply {
            setReportParams(ReportService.ReportParams(params.elkReportUrl))
        }
    }

    override fun logEvent(
        eventType: String,
        eventValue: Map<String, Any?>?,
        needNetInfo: Boolean
    ) {
        if (!initialized) {
            ReaderLogger.error(
                TAG, "logEvent: init first"
            )
            return
        }

        // Exceptions thrown while building or sending the event are logged and swallowed, so
        // callers do not get them.
        try {
            val commonData = commonInfo.getCommonData()

            val netInfo = if(needNetInfo) netInfoProvider.getNetInfo() else null

            // A null eventValue is sent as an empty map, and netInfo stays null unless needNetInfo
            // was true.
            val event = EventData(eventType, eventValue ?: emptyMap(), netInfo)
            elkAnalytics.logEvent(EventReport(commonData, event))
        } catch (e: Exception) {
            ReaderLogger.error(
                TAG, "logEvent: e=", e
            )
        }
    }

    fun init(params: Params) {
        if (initialized) {
            ReaderLogger.error(
                TAG, "init: already initialized"
            )
            return
        }
        // If any step throws, initialized stays false, so a later init call can run again.
        try {
            this.params = params

            this.eventReporter = createReporter(this.params)
            this.elkAnalytics = createAnalytics(this.params, eventReporter)

            commonInfo.setStaticData(params.commonStaticData)
            commonInfo.setDynamicData(params.commonDynamicData)


            initialized = true
            ReaderLogger.info(
                TAG,
                "init: environment=${params.environment.value}, minDataSizeToUpload=${params.minDataSizeToUpload}"
            )
        } catch (e: Exception) {
            ReaderLogger.error(
                TAG, "init: e=", e
            )
        }
    }

    fun updateDynamicData(data: CommonDynamicData) {
        if (!initialized) {
            ReaderLogger.error(
                TAG, "updateDynamicData: init first"
            )
            return
        }

        ReaderLogger.info(TAG, "updateDynamicData: data=$data")
        commonInfo.setDynamicData(data)
    }

    /**
     * 更新ELK上报地址
     *
     * @param elkReportUrl ELK上报地址
     */
    fun updateElkReportUrl(elkReportUrl: String) {
        if (!initialized) {
            ReaderLogger.error(
                TAG, "updateElkReportUrl: init first"
            )
            return
        }

        eventReporter.setReportUrl(elkReportUrl)
        ReaderLogger.info(TAG, "updateElkReportUrl: elkReportUrl=$elkReportUrl")
    }

    override fun flush() {
        ReaderLogger.debug(TAG, "flush")
        // The debug line is written before the check, so a call made before init still leaves a
        // debug entry.
        if (!initialized) {
            ReaderLogger.error(TAG, "flush: init first")
            return
        }
        elkAnalytics.flush()
    }

    companion object {
        private const val TAG = "ReadinElkHandler"
    }

    data class Params  constructor(
        val environment: Environment,
        val logHandler: TaggedLogger.LogSink = TaggedLogger.DEFAULT_SINK(),
        val elkReportUrl: String = "https://elk.analytics.example:8443",
        val minDataSizeToUpload: Int = 5,
        val commonStaticData: CommonStaticData,
        val commonDynamicData: CommonDynamicData
    )
}
