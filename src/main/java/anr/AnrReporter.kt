/*
 * Starts ANR handling once per process. When automatic event logging is on, it first uploads up to
 * five saved ANR reports, then starts AnrMonitor polling. uploadReports loads the report files,
 * keeps the valid ones, sorts them with compareReports and sends the first five. Its response
 * callback, onUploadResponse, clears local report data only on a successful reply. Every method
 * returns early once CrashGuard flags this object, and it hands throwables to CrashGuard.
 */
package anr

import com.facebook.GraphResponse
import com.facebook.FacebookSdk
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility as InstrumentUtils
import com.facebook.internal.instrument.crashshield.CrashShieldHandler as CrashGuard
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
            // The call is synchronized, and getAndSet sets the flag before any work starts, so a
            // later call returns even if this one throws.
            if (started.getAndSet(true)) {
                return
            }

            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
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
            // Nothing is read or sent while data processing is restricted.
            if (Utility.isDataProcessingRestricted) {
                return
            }
            val fileArray = InstrumentUtils.listAnrReportFiles()
            val reports = fileArray.map {
                InstrumentData.Builder.load(it)
            }.filter {
                it.isValid
            }.sortedWith { o1, o2 -> compareReports(o1,o2) }

            val report = JSONArray()
            // Caps the batch: with eight valid reports, the first five in sorted order are sent;
            // with two, both are sent.
            val upCount = min(reports.size, 5)
            for (i in 0 until upCount) {
                report.put(reports[i])
            }

            // The callback receives the whole sorted list, not only the reports put into the
            // array.
            InstrumentUtils.sendReports("anr_reports", report) { response ->
                onUploadResponse(reports, response)
            }
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, AnrReporter::class.java)
        }
    }

    private fun compareReports(o1: InstrumentData, o2: InstrumentData):Int {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java)) {
            // Returns 0, so the two reports count as equal and the sort still completes.
            return 0
        }
        return try {
            o1.compareTo(o2)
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
            // clear() runs on each report only when the response has no error and its JSON says
            // success is true.
            try {
                if (response.error == null) {
                    val responses = response.jsonObject
                    // A null jsonObject makes this expression null rather than true. A missing or
                    // non-boolean success key throws a JSONException, which is caught below.
                    if (responses?.getBoolean("success") == true) {
                        for (report in validReports) {
                            report.clear()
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
