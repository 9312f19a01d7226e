/*
 * Polls on one background thread, every 500 ms, for processes of this app that the system reports
 * as not responding. For each new ANR that involves the SDK, it saves the main thread's stack
 * trace as an ANR record. start schedules checkAnrState, which gets the ActivityManager from the
 * SDK context and passes it to reportAnr. reportAnr keeps the last saved trace, so a hang that
 * lasts across several polls is recorded once. Each entry point returns early once CrashGuard
 * flags this object, and it hands throwables to CrashGuard.
 */
package anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import com.facebook.internal.instrument.InstrumentData
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.InstrumentUtility as InstrumentUtils
import com.facebook.internal.instrument.crashshield.CrashShieldHandler as CrashGuard
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AnrMonitor {
    private val uid = android.os.Process.myUid()
    /**
     * A single thread, so scheduled checks run one at a time and never overlap.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val checkTask = Runnable { checkAnrState() }
    private const val intervalMillis = 500L

    private var lastStackTrace: String? = ""

    private fun checkAnrState() {
        if (CrashGuard.isObjectCrashing(AnrMonitor::class.java)) {
            return
        }
        try {
            val context = FacebookSdk.getApplicationContext()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            reportAnr(am)
        } catch (e: Exception) {
            // ignore
        } catch (t: Throwable) {
            // Ordinary exceptions are dropped by the clause above, so only Errors and other
            // non-Exception throwables reach the guard.
            CrashGuard.handleThrowable(t, AnrMonitor::class.java)
        }
    }

    @JvmStatic
    fun reportAnr(am: ActivityManager?) {
        if (CrashGuard.isObjectCrashing(AnrMonitor::class.java)) {
            return
        }
        try {
            // A null manager skips the loop, and so does a null result, which the platform returns
            // when no process is in an error state.
            val processes = am?.getProcessesInErrorState()
            if (processes != null) {
                for (process in processes) {
                    if (process.condition != ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING || process.uid != uid) {
                        continue
                    }

                    // Samples the main thread of this process, not anything taken from the matched
                    // entry.
                    val sampleData = InstrumentUtils.getStackTrace(Looper.getMainLooper().thread)
                    if (sampleData != lastStackTrace &&
                        InstrumentUtils.isSDKRelatedThread(Looper.getMainLooper().thread)
                    ) {
                        lastStackTrace = sampleData

                        InstrumentData.Builder
                            .build(process.shortMsg, sampleData)
                            .save()
                    }
                }
            }
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, AnrMonitor::class.java)
        }
    }

    @JvmStatic
    fun start() {
        if (CrashGuard.isObjectCrashing(AnrMonitor::class.java)) {
            return
        }
        try {
            // With a fixed delay, the first check runs at once and each later check starts 500 ms
            // after the previous one ends. Every call adds another repeating task.
            scheduler.scheduleWithFixedDelay(
                checkTask,
                0,
                intervalMillis,
                TimeUnit.MILLISECONDS
            )
        } catch (t: Throwable) {
            CrashGuard.handleThrowable(t, AnrMonitor::class.java)
        }
    }
}
