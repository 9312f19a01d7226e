package com.solviria.app.reader.tts

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.resource.R as ResR
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.multirole.MultiRoleDialogueConfigActivity
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The voice list, for a member with two cloned voices whom the server grants MULTI_ROLE_TTS: the clone tab's rows show each voice's name and
 * language; the multi-role tab's "add roles" entry opens the multi-role screen, which shows no retry banner after a successful parse.
 * There a role's voice is changed and the plan saved with the title bar's Save: unchanged voices and a blank
 * name are refused with their toasts, a changed voice and a name are sent to the server, the screen closes and the voice panel
 * lists the new plan as the selected one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TtsMultiRoleEntryTest {
    companion object {
        private val server = MockWebServer()
        /** The requests the app sent ("POST /path" to its body). */
        private val seen = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()
        private val custom = """{"planType":"CUSTOM","planId":"c9","name":"Duet"}"""

        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    seen += "${request.method} ${request.requestUrl!!.encodedPath}" to request.body.readUtf8()
                    // A favourite is refused by the server.
                    if (request.method == "POST" && request.requestUrl!!.encodedPath == "/api/users/v2/voices/favorites") return MockResponse().setBody("""{"code":500,"message":"busy","data":null}""")
                    val created = seen.any { it.first == "POST /api/multi-role/books/voice-plan/create" }
                    val data = when (request.requestUrl!!.encodedPath) {
                        "/api/configs" -> """{"multiRole":{"enabled":true,"supportedLanguages":["zh","en"],"customPlanLimit":9}}"""
                        "/api/entitlements" -> """[{"entitlementCode":"MULTI_ROLE_TTS","entitlementType":1,"activatedAt":0,"expiresAt":4102444800000,"usedCount":0,"limitType":0,"limitValue":0,"valid":true}]"""
                        "/api/multi-role/books/status" -> """{"contentResourceId":"r1","sharedParseStatus":"SUCCESS"}"""
                        "/api/multi-role/books/voice-plans" -> """{"contentResourceId":"r1","smartPlan":{"planType":"SMART","planId":"p1","name":"Smart"},"customPlans":[${if (created) custom else ""}]}"""
                        "/api/multi-role/books/voice-plan-detail" -> """{"contentResourceId":"r1","planType":"ROLES","planId":"","roleGroups":[{"groupType":"MAIN","items":[""" +
                            """{"itemType":"CHARACTER","characterId":"c1","name":"Li","voiceType":"CLONE","voiceId":"v2","voiceEngine":"tv2","voiceName":"Bo"}]}]}"""
                        "/api/multi-role/books/voice-plan/create" -> """{"planId":"c9","planName":"Duet"}"""
                        "/api/multi-role/books/voice-selection/update" -> """{"contentResourceId":"r1","selectedType":"CUSTOM","selectedId":"c9","updatedAt":4102444800000}"""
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

        // The title bar's Save, found by its word, reads on the bar. Its taps count once per half second, so where one is let
        // pass unheard it is tapped again, as a user would: a blank name is refused, then the voices as loaded.
        val root = screen.window.decorView
        fun text(id: Int) = ReaderBooks.app.getString(id)
        fun toast() = ShadowToast.getLatestToast()?.view?.let { Pages.texts(it) }.orEmpty()
        SystemTts.waitFor("Save on the title bar") { runCatching { Pages.label(root, text(ResR.string.str_save)) }.getOrNull()?.width ?: 0 > 0 }
        val save = Pages.label(root, text(ResR.string.str_save)) as TextView
        Pages.assertReadable(save, Pages.mostDrawn(save))
        val name = Pages.views(root).filterIsInstance<EditText>().single { it.isShown }
        name.setText("")
        SystemTts.waitFor("the name asked for") { toast() == listOf(text(ResR.string.str_multi_role_name_hint_distinguish)) || run { Pages.tap(save); false } }
        name.setText("Duet")
        SystemTts.waitFor("the change asked for") { toast() == listOf(text(ResR.string.str_multi_role_adjust_at_least_one_voice)) || run { Pages.tap(save); false } }
        // The role's voice is changed: its row opens the chooser, where Ann is picked; named, the plan is created and the screen closes.
        SystemTts.waitFor("the role's voice") { runCatching { Pages.label(root, "Bo") }.isSuccess }
        Pages.tap(Pages.label(root, "Bo"))
        SystemTts.waitFor("the voice chooser") { ShadowDialog.getLatestDialog()?.let { "Ann" in Pages.texts(it.window!!.decorView) } == true }
        Pages.tap(Pages.label(ShadowDialog.getLatestDialog().window!!.decorView, "Ann"))
        SystemTts.waitFor("Ann on the role's row") { Pages.idleFor(100); runCatching { Pages.label(root, "Ann") }.isSuccess }
        SystemTts.waitFor("the plan sent") { seen.any { it.first == "POST /api/multi-role/books/voice-plan/create" } || run { Pages.tap(save); false } }
        SystemTts.waitFor("the screen closed") { screen.isFinishing }
        val create = seen.first { it.first == "POST /api/multi-role/books/voice-plan/create" }.second
        assertTrue(create, "\"planName\":\"Duet\"" in create && "{\"characterId\":\"c1\",\"voiceType\":\"CLONE\",\"voiceId\":\"v1\"}" in create)
        // Back in the reader, the panel's multi-role tab lists the new plan, checked, and the server hears of the choice.
        shadowOf(fragment.requireActivity()).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        fun checked(plan: String) = Pages.views(panel).filter { it.id == R.id.tv_multi_role_dialogue_voice && (it as TextView).text.toString() == plan && it.isShown }
            .map { (it.parent as View).findViewById<View>(R.id.iv_multi_role_dialogue_checked).isShown }
        SystemTts.waitFor("Duet listed and checked") { checked("Duet") == listOf(true) && checked("Smart") == listOf(false) }
        SystemTts.waitFor("the choice sent") { seen.any { it.first == "POST /api/multi-role/books/voice-selection/update" && "\"selectedId\":\"c9\"" in it.second } }
    }

    /** A clone voice's heart, tapped while the server refuses favourites: the heart and the stored favourites are as before. */
    @Test
    fun aFavouriteTheServerRefusesIsTakenBack() {
        ReaderBooks.signInAsMember()
        val (fragment, _) = SystemTts.openWithSystemVoice(ReaderBooks.txt(5))
        SystemTts.tap(fragment, R.id.ll_voice)
        val panel = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
        panel.findViewById<View>(R.id.tab_clone).performClick()
        fun heart() = panel.findViewById<RecyclerView?>(R.id.myVoicesRecyclerView)?.children?.firstOrNull { "Ann" in Pages.texts(it) }?.findViewById<View>(R.id.iv_favorite)
        SystemTts.waitFor("Ann's heart") { heart()?.isShown == true }
        heart()!!.performClick()
        SystemTts.waitFor("the favourite sent") { seen.any { it.first == "POST /api/users/v2/voices/favorites" } }
        val unmarked = ReaderBooks.app.getString(R.string.str_a11y_favorite_voice)
        SystemTts.waitFor("the favourite taken back") {
            runBlocking { ReaderPreference.getFavoriteVoiceIdList().first() }.isEmpty() && heart()?.contentDescription == unmarked
        }
    }
}
