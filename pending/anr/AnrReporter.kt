package anr

import com.facebook.GraphResponse
import com.facebook.internal.d_2
import com.facebook.internal.instrument.InstrumentData
import crashguard.CrashGuard
import instrument.InstrumentUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException

object AnrReporter {
    private val started = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun start() {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) {
            return
        }
        try {
            // getAndSet makes every later call return here, so the upload and monitor scheduling
            // happen once per process.
            if (started.getAndSet(true)) {
                return
            }

            if (com.facebook.e_2.p()) {
                uploadReports()
            }
            AnrMonitor.start()
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, AnrReporter::class.java)
        }
    }

    @JvmStatic
    fun uploadReports() {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) {
            return
        }
        try {
            if (d_2.U()) {
                return
            }
            val fileArray = InstrumentUtils.listAnrReportFiles()
            val reports = fileArray.map {
                InstrumentData.a_2.d(it)
            }.filter {
                it.f()
            }.sortedWith { o1, o2 -> compareReports(o1,o2) }

            val report = JSONArray()
            // At most five reports are sent; e.g. eight valid files send the first five after
            // sorting.
            val upCount = min(reports.size, 5)
            for (i in 0 until upCount) {
                report.put(reports[i])
            }

            InstrumentUtils.sendReports("anr_reports", report) { response ->
                onUploadResponse(reports, response)
            }
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, AnrReporter::class.java)
        }
    }

    private fun compareReports(o1: InstrumentData, o2: InstrumentData):Int {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) {
            // Returning 0 when guarded lets sorting continue with the pair treated as equal.
            return 0
        }
        return try {
            o1.b(o2)
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, AnrReporter::class.java)
            0
        }
    }

    private fun onUploadResponse(validReports: List<InstrumentData>, response: GraphResponse) {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) {
            return
        }
        try {
            // a() runs on each report only when the response has no error and its JSON says
            // success is true.
            try {
                if (response.b() == null) {
                    val responses = response.d()
                    if (responses?.getBoolean("success") == true) {
                        for (report in validReports) {
                            report.a()
                        }
                    }
                }
            } catch (e: JSONException) {
                // ignore
            }
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, AnrReporter::class.java)
        }
    }
}
