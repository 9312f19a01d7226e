package com.solviria.app.reader.tts

import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The voice list, for a member with two cloned voices whom the server grants MULTI_ROLE_TTS: the clone tab's rows show each voice's name and
 * language; the multi-role tab's "add roles" entry opens the multi-role screen, which shows no retry banner after a successful parse.
 */
@RunWith(RobolectricTestRunner::class)
class TtsMultiRoleEntryTest {
    companion object {
        private val server = MockWebServer()

        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val data = when (request.requestUrl!!.encodedPath) {
                        "/api/configs" -> """{"multiRole":{"enabled":true,"supportedLanguages":["zh","en"],"customPlanLimit":9}}"""
                        "/api/entitlements" -> """[{"entitlementCode":"MULTI_ROLE_TTS","entitlementType":1,"activatedAt":0,"expiresAt":4102444800000,"usedCount":0,"limitType":0,"limitValue":0,"valid":true}]"""
                        "/api/multi-role/books/status" -> """{"contentResourceId":"r1","sharedParseStatus":"SUCCESS"}"""
                        "/api/multi-role/books/voice-plans" -> """{"contentResourceId":"r1","smartPlan":{"planType":"SMART","planId":"p1","name":"Smart"},"customPlans":[]}"""
                        "/api/multi-role/books/voice-plan-detail" -> """{"contentResourceId":"r1","planType":"SMART","planId":"","roleGroups":[]}"""
                        "/voice/clone/list" -> listOf("v1" to "Ann", "v2" to "Bo").joinToString(",", "[", "]") { (id, title) ->
                            """{"voiceId":"$id","ttsId":"t$id","title":"$title","lang":"en","status":1,"portrait":"","createdAt":1,"updatedAt":1}""" }
                        else -> "null"
                    }
                    return MockResponse().setBody("""{"code":0,"message":"m","data":$data}""")
                }
            }
            server.start()
            Pages.hostsAt(server.url("/").toString().removeSuffix("/"))
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    @Test
    fun addRolesInTheVoiceListsMultiRoleTabOpensTheMultiRoleScreen() {
        ReaderBooks.signInAsMember()
        val (fragment, _) = SystemTts.openWithSystemVoice(ReaderBooks.txt(4))
        SystemTts.tap(fragment, R.id.ll_voice)
        val panel = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
        panel.findViewById<View>(R.id.tab_clone).performClick()
        var rows = emptyList<View>()
        SystemTts.waitFor("the cloned voices' rows") { rows = panel.findViewById<RecyclerView?>(R.id.myVoicesRecyclerView)?.children?.toList().orEmpty(); rows.size == 2 }
        assertEquals(listOf(listOf("Ann", "en"), listOf("Bo", "en")), rows.map { row -> Pages.views(row).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() } })
        SystemTts.waitFor("multi-role tab") { panel.findViewById<View>(R.id.tab_multi_role).visibility == View.VISIBLE }
        panel.findViewById<View>(R.id.tab_multi_role).performClick()
        // The "add roles" entry is tapped on its word.
        val word = ReaderBooks.app.getString(com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_add)
        SystemTts.waitFor("add roles") { runCatching { Pages.label(panel, word) }.getOrNull()?.height ?: 0 > 0 }
        Pages.tap(Pages.label(panel, word))
        val started = Pages.awaitStarted()
        assertEquals(MultiRoleDialogueConfigActivity::class.java.name, started.component!!.className)
        // The book's parse succeeded: the screen shows its roles' list and no retry banner.
        val screen = Pages.start<MultiRoleDialogueConfigActivity>(started)
        SystemTts.waitFor("the roles' list") { screen.findViewById<View>(R.id.rvConfigContent).isShown }
        assertFalse(screen.findViewById<View>(R.id.btnRetry).isShown || screen.findViewById<View>(R.id.tvRetryRequiredDesc).isShown)
    }
}
