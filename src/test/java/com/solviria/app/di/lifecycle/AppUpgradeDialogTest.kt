package com.solviria.app.di.lifecycle

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.startup.InitializationProvider
import com.solviria.app.R
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import com.solviria.app.page.Pages
import com.solviria.app.page.profile.ProfileActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The update dialog (AppUpgradeDialogTask): the foreground's version check offers an update, its button downloads
 * the APK, then the dialog closes and the installer is started. The app's hosts are a local server from the start
 * (the package config is taken once: this class runs in a JVM of its own).
 */
@RunWith(RobolectricTestRunner::class)
class AppUpgradeDialogTest {
    companion object {
        private val server = MockWebServer()

        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                    "/api/configs/upgrades" -> MockResponse().setBody("""{"code":0,"message":"m","data":{"forceUpdate":0,""" +
                        """"innerVersion":9999,"needUpdate":1,"showUpgradePopup":1,"content":"Faster","version":"9.9.9"}}""")
                    // Sent late and in parts, so the dialog shows the download's start and progress.
                    "/a.apk" -> MockResponse().setBody(Buffer().write(ByteArray(64 * 1024))).throttleBody(8 * 1024, 30, TimeUnit.MILLISECONDS)
                        .setHeadersDelay(1, TimeUnit.SECONDS)
                    else -> MockResponse().setResponseCode(404)
                }
            }
            server.start()
            Pages.hostsAt(server.url("/").toString().removeSuffix("/"))
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    @Test
    fun updateFromTheDialogDownloadsClosesTheDialogAndStartsTheInstall() {
        Pages.awaitInit()
        // Robolectric creates no manifest providers: androidx.startup's starts the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${Pages.app.packageName}.androidx-startup")
        shadowOf(Pages.app.packageManager).setCanRequestPackageInstalls(true)
        val page = Pages.open<ProfileActivity>(ProfileActivity.createRoute())
        var dialog: DialogFragment? = null
        Pages.until("the update dialog") {
            dialog = page.supportFragmentManager.findFragmentByTag("AppUpgradeDialog") as? DialogFragment
            dialog?.view != null
        }
        shadowOf(Pages.app).clearNextStartedActivities()
        // Every state the download passes through, as it is set.
        val states = java.util.concurrent.CopyOnWriteArrayList<ApkDownloadState>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { Pages.container.upgradeRepository.downloadApkState.collect { states += it } }
        dialog!!.requireView().findViewById<View>(R.id.btn_update).performClick()
        val install = Pages.awaitStarted()
        watch.cancel()
        assertFalse(states.toString(), states.any { it == ApkDownloadState.Canceled })
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        Pages.until("the dialog to close") { !dialog!!.isAdded }
    }
}
