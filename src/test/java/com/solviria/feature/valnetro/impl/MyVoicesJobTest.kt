/*
 * Drives voice cloning end to end under Robolectric. A MockWebServer dispatcher answers each API
 * path with a canned JSON envelope and records the path and body of each request. The app's
 * Retrofit client is pointed at that server before startup is awaited. Setup then waits for the
 * signed-out database, opens a member's database and passes the identity to the reader. Each test
 * opens My Voices through the service's initValneTro, then checks the list, the limit or the demo
 * downloads, or clicks through the upload flow. Most checks poll with Pages.until because the work
 * finishes asynchronously.
 */
package com.solviria.feature.valnetro.impl

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.ValneTroService
import com.google.android.material.imageview.ShapeableImageView
import com.solviria.app.page.Pages
import com.solviria.app.page.Pages.bound
import com.solviria.app.page.Pages.viewModel
import com.solviria.app.reader.Reader
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowActivity
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick.MediaFilePickFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.mediafile.MediaFilePreviewFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.SaveCloneVoiceFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType
import com.solviria.feature.valnetro.impl.page.myvoice.MyVoicesActivity
import dialog.CloneMethodDialog
import dialog.CloneNoticeDialog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import valnetro.databinding.AbstractPreviewBinding
import valnetro.databinding.AbstractSaveVoiceBinding
import valnetro.databinding.BaseDraggableCardBinding
import valnetro.databinding.BaseMethodSelectBinding
import valnetro.databinding.BaseNoticeDialogBinding
import valnetro.databinding.BasePlayerBinding

/**
 * Voice cloning from the program's start: a member's voices come from the clone server (a local
 * server that the app's API client points at) into My Voices, which the profile opens; at the clone
 * limit a new clone is refused; a picked WAV sample goes through preview, upload and naming.
 */
@RunWith(RobolectricTestRunner::class)
class MyVoicesJobTest {
    private val app = Pages.app
    private val container = Pages.container
    /**
     * A getter, so every use asks the service locator again rather than holding one instance.
     */
    private val service get() = ServiceLocator.getService(ValneTroService::class.java)
    private val server = MockWebServer()
    /**
     * The dispatcher runs on the server's own threads while the test thread reads this list, hence
     * the concurrent list. Entries read "path body".
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Read by the dispatcher thread and replaced by some tests before openMyVoices; by default it
     * lists two ready voices (status 1).
     */
    @Volatile private var listed = listOf(voice("v1", "Ann", 1), voice("v2", "Bo", 1))

    /**
     * A null demo writes a JSON null; otherwise the string is quoted as given, so a comma-joined
     * pair of URLs stays one string. Every voice gets the same default portrait.
     */
    private fun voice(id: String, title: String, status: Int, demo: String? = null) =
        """{"voiceId":"$id","ttsId":"t$id","title":"$title","lang":"en","status":$status,"demoAudio":${demo?.let { "\"$it\"" }},""" +
            """"portrait":"https://localhost/static/file/default/voice_portrait/2.png","createdAt":1,"updatedAt":1}"""

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the encoded path selects the reply; query strings do not matter.
                val path = request.requestUrl!!.encodedPath
                // readUtf8 drains the body, so each request's body is captured once, here.
                requests += "$path ${request.body.readUtf8()}"
                // Paths not listed get data null. The task-create reply is voice v9 in status 4,
                // with two demo URLs on this same server joined by a comma.
                val data = when (path) {
                    "/voice/clone/list" -> listed.joinToString(",", "[", "]")
                    "/api/files/upload/init" -> """{"uploadId":"up9","uploadStatus":0}"""
                    "/api/files/upload/up9/commit" -> """{"fileId":"f9"}"""
                    "/voice/clone/task/create" -> voice("v9", "", 4, "${server.url("/demo9.wav")},${server.url("/demo8.wav")}")
                    "/voice/clone/save" -> voice("v9", "Cleo", 1)
                    else -> "null"
                }
                // Every reply carries code 0 with an empty message, with the path's data inside.
                return MockResponse().setBody("""{"code":0,"message":"","data":$data}""")
            }
        }
        server.start()
        // Points the API client at the local server's root before the app's startup is awaited.
        container.retrofitClient.updateServerUrl(server.url("/").toString())
        Pages.awaitInit()
        // The start's login-type collector opens the signed-out user's database; it is let finish first.
        Pages.until("the signed-out database") { container.appDBManager.database != null }
        // What the login-type collector does when a member signs in: the member's database opens
        // and the reader learns the identity.
        container.appDBManager.init("member-v")
        // The true flag goes with the member id; together with the database opened above, the
        // clone service then treats the user as signed in.
        Reader.updateUserIdentity("member-v", true)
    }

    @After
    fun stop() = server.shutdown()

    private fun openMyVoices(): Activity {
        // initValneTro starts My Voices itself; idling lets that start run so the intent can be
        // taken from the queue.
        service.initValneTro(app)
        Pages.idle()
        val intent = Pages.nextStarted()!!
        // Fails the test if anything other than My Voices was started.
        assertEquals(MyVoicesActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume with the captured intent.
        return Robolectric.buildActivity(MyVoicesActivity::class.java, intent).setup().get()
    }

    @Test @Config(qualifiers = "w360dp-h640dp-night-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myVoicesListsTheVoicesTheServerReturns() {
        val activity = openMyVoices()
        // Breadth-first walk of the view tree: each level holds the children of the previous one,
        // and an empty level becomes null, which ends the sequence. Exactly one RecyclerView must
        // exist.
        val list = generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<RecyclerView>().single()
        Pages.until("the server's voices") { list.adapter?.itemCount == 2 }
        // An exact 1080×1920 measure and layout makes the list bind its rows, so their texts can
        // be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        Pages.idle()
        val names = Pages.texts(list)
        assertTrue(names.toString(), names.containsAll(listOf("Ann", "Bo")))
        // The count is shown whole, inside the title bar, and at night still reads on the bar.
        val count = activity.findViewById<TextView>(R.id.subtitleTv)
        // Each poll idles 50 ms and waits for both the text "(2/3)" for the two listed voices and
        // a finished layout.
        Pages.until("the count laid out") { Pages.idleFor(50); count.text == "(2/3)" && !count.isLayoutRequested }
        val bar = activity.findViewById<View>(R.id.titleBarRelLayout)
        // The view must be at least as tall as its text layout, so no line is cut off.
        assertTrue("${count.height} < ${count.layout.height}", count.height >= count.layout.height)
        // The count's bottom edge, in window coordinates, must not pass the bar's bottom edge.
        assertTrue(IntArray(2).also(count::getLocationInWindow)[1] + count.height <= IntArray(2).also(bar::getLocationInWindow)[1] + bar.height)
        // The bar's background must be a ColorDrawable, or the cast fails. The count's text colour
        // needs a contrast ratio of at least 3 against it.
        assertTrue(ColorUtils.calculateContrast(count.currentTextColor, (bar.background as ColorDrawable).color) >= 3)
    }

    @Test
    fun atTheCloneLimitANewCloneIsRefused() {
        listed = listOf(voice("v1", "Ann", 1), voice("v2", "Bo", 1), voice("v3", "Cy", 1))
        val activity = openMyVoices() as AppCompatActivity
        // Waits until the service holds all three voices, so the limit check sees the full count.
        Pages.until("three voices") { service.cloneVoices.value.size == 3 }
        var refused = false
        // The last argument is the refusal callback; it only sets a flag here.
        service.showCloneMethodSelectDialog(activity, activity, ValneTroParams(), { refused = true })
        Pages.idle()
        assertTrue(refused)
        assertFalse(service.observeCloneEnabled().value)
        // The refusal also means no activity was started for the flow.
        assertNull(Pages.nextStarted())
    }

    @Test
    fun everyVoicesDemoIsFetchedForOfflinePlay() {
        // The demo URLs point at the mock server, whose else branch still answers with a body, so
        // each download has something to store.
        listed = listOf(voice("v1", "Ann", 1, server.url("/ann.wav").toString()), voice("v2", "Bo", 1, server.url("/bo.wav").toString()))
        openMyVoices()
        // Passes only once both voices are held and every demo entry of each has a local path.
        Pages.until("both voices' demos stored") {
            service.cloneVoices.value.size == 2 && service.cloneVoices.value.all { v -> v.demoAudioList.orEmpty().all { it.localPath != null } }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Fragment.viewBinding(): T = generateSequence<Class<*>>(javaClass) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }.first { it.name == "binding" }.apply { isAccessible = true }.get(this) as T

    private inline fun <reified F : Fragment> AppCompatActivity.step(): F {
        // Waits until the last fragment with a view is F, then returns the manager's last fragment
        // as F.
        Pages.until(F::class.java.simpleName) { supportFragmentManager.fragments.lastOrNull { it.view != null } is F }
        return supportFragmentManager.fragments.last() as F
    }

    @Test @Config(qualifiers = "night") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedSampleIsPreviewedUploadedAndSavedUnderItsName() {
        val voices = openMyVoices() as AppCompatActivity
        Pages.until("the member's list") { service.cloneVoices.value.size == 2 }
        // Clicks the view bound to the id named cloneVoiceBtn on the My Voices page.
        voices.bound("cloneVoiceBtn").performClick()
        fun dialog(tag: String): View {
            Pages.until(tag) { voices.supportFragmentManager.findFragmentByTag(tag)?.view != null }
            return voices.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        }
        // The notice is confirmed first, then the media-file card is picked in the method dialog;
        // each waits for its dialog's view.
        DataBindingUtil.getBinding<BaseNoticeDialogBinding>(dialog(CloneNoticeDialog.DIALOG_ID))!!.confirmButton.performClick()
        DataBindingUtil.getBinding<BaseMethodSelectBinding>(dialog(CloneMethodDialog.DIALOG_ID))!!.mediaFileMethodCardView.performClick()
        // Starts the flow activity from the intent the method dialog fired.
        val flow = Pages.start<AppCompatActivity>(Pages.awaitStarted())
        flow.step<MediaFilePickFragment>()
        // One second of 16 kHz silence: 16,000 samples give 32,000 data bytes plus a 44-byte
        // header.
        val wav = File(app.cacheDir, "sample.wav").apply { writeBytes(wav(16000)) }
        val picker = shadowOf(flow).nextStartedActivityForResult
        // Answers the file picker's request with an OK result whose data is the WAV's file Uri.
        shadowOf(flow).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        flow.step<MediaFilePreviewFragment>().viewBinding<AbstractPreviewBinding>().button.performClick()
        val savePage = flow.step<SaveCloneVoiceFragment>()
        val save = savePage.viewBinding<AbstractSaveVoiceBinding>()
        // The preview's button leads to one chunk upload (chunk 0), then commit, then task
        // creation, in this order; other requests are filtered out.
        assertEquals(listOf("/api/files/upload/init", "/api/files/upload/up9/chunks/0", "/api/files/upload/up9/commit", "/voice/clone/task/create"),
            requests.map { it.substringBefore(' ') }.filter { it.startsWith("/api/files") || it.startsWith("/voice/clone/task") })
        // At night the save page's words (its labels, the name field's hint) read on the page behind them.
        val page = generateSequence<View>(save.nameEditText) { it.parent as? View }.firstNotNullOf { (it.background as? ColorDrawable)?.color?.takeIf { c -> c ushr 24 == 0xFF } }
        assertTrue(listOf(save.titleText.currentTextColor, save.subtitleText.currentTextColor, save.nameEditText.currentHintTextColor).all { ColorUtils.calculateContrast(it, page) >= 3 })
        // The avatar tiles and the demo cards are bound to their items: the add tile, its icon in a
        // shape no default avatar has, opens the picture-source sheet, a tapped default avatar shows
        // selected, a tapped demo card shows picked, its edge drawn apart from the other card's.
        fun avatar(i: Int) = (save.avatarList.getChildAt(i) as ViewGroup).getChildAt(0)
        // Eight avatar tiles and two demo cards, one for each URL in the task-create reply.
        Pages.until("the avatars and the demo cards") { save.avatarList.childCount == 8 && save.demoList.childCount == 2 }
        // Draws tile i's drawable at 24×24 and keeps, per pixel, whether alpha is at least 0x80,
        // giving a 576-entry mask of the icon's shape.
        val shape = { i: Int -> Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).also { b ->
            (avatar(i) as ImageView).drawable.constantState!!.newDrawable(app.resources).apply { setBounds(0, 0, 24, 24) }.draw(Canvas(b)) }
            .let { b -> (0 until 24 * 24).map { b.getPixel(it % 24, it / 24) ushr 24 >= 0x80 } } }
        // Tile 7, the last, is the add tile; its mask must differ from each of tiles 0 to 6.
        assertTrue("the add tile's icon shows apart", (0 until 7).none { shape(it) == shape(7) })
        avatar(7).performClick()
        var sheet: View? = null
        // The sheet lives in the save page's child fragment manager under this tag.
        Pages.until("the picture-source sheet") { sheet = savePage.childFragmentManager.findFragmentByTag("pic_select_method_dialog")?.view; sheet != null }
        // Blank texts are dropped; what remains must be the album and camera labels, in that
        // order.
        assertEquals(listOf(app.getString(R.string.str_save_clone_voice__album), app.getString(R.string.str_save_clone_voice__camera)), Pages.texts(sheet!!).filter { it.isNotBlank() })
        DataBindingUtil.getBinding<BaseDraggableCardBinding>(sheet!!)!!.divider.performClick()
        avatar(4).performClick()
        Pages.until("the fifth avatar selected") { avatar(4).isSelected && !avatar(1).isSelected }
        // The ring colour is the stroke colour when a stroke is drawn, else 0, so an unringed
        // avatar compares as 0.
        val ring = { i: Int -> (avatar(i) as ShapeableImageView).let { if (it.strokeWidth > 0) it.strokeColor!!.defaultColor else 0 } }
        assertTrue("the picked avatar's ring shows apart", ring(4) != 0 && ring(4) != ring(1))
        val demo = { i: Int -> DataBindingUtil.getBinding<BasePlayerBinding>(save.demoList.getChildAt(i))!! }
        // The first demo card starts out picked.
        assertTrue(demo(0).playerLayout.isSelected)
        demo(1).playerLayout.performClick()
        Pages.until("the second demo picked") { demo(1).playerLayout.isSelected && !demo(0).playerLayout.isSelected }
        // Same idea as the avatar ring: the card's stroke colour, or 0 with no stroke.
        val edge = { i: Int -> demo(i).cardView.let { if (it.strokeWidth > 0) it.strokeColor else 0 } }
        // The picked card's edge must differ from the other card's and reach a contrast of 3
        // against both the page and its own card background.
        assertTrue("the picked demo card's edge shows apart", edge(1) != edge(0) &&
            listOf(page, demo(1).cardView.cardBackgroundColor.defaultColor).all { ColorUtils.calculateContrast(edge(1), it) >= 3 })
        save.nameEditText.setText("Cleo")
        save.saveButton.performClick()
        Pages.until("the save request") { requests.any { it.startsWith("/voice/clone/save") } }
        val body = requests.first { it.startsWith("/voice/clone/save") }
        // After the fifth avatar (index 4) and the second demo were tapped, the body must carry
        // portrait 5.png and the demo8.wav URL, along with v9 and the typed name.
        assertTrue(body, body.contains("\"voiceId\":\"v9\"") && body.contains("\"title\":\"Cleo\"") && body.contains("voice_portrait/5.png") && body.contains("demo8.wav"))
    }

    @Test
    fun theFlowKeepsItsStepWhenTheScreenIsRecreated() {
        val voices = openMyVoices() as AppCompatActivity
        Pages.until("the member's list") { service.cloneVoices.value.size == 2 }
        voices.bound("cloneVoiceBtn").performClick()
        fun dialog(tag: String): View {
            Pages.until(tag) { voices.supportFragmentManager.findFragmentByTag(tag)?.view != null }
            return voices.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        }
        DataBindingUtil.getBinding<BaseNoticeDialogBinding>(dialog(CloneNoticeDialog.DIALOG_ID))!!.confirmButton.performClick()
        DataBindingUtil.getBinding<BaseMethodSelectBinding>(dialog(CloneMethodDialog.DIALOG_ID))!!.mediaFileMethodCardView.performClick()
        // Built through a Robolectric controller rather than Pages.start, so the test can call
        // recreate on it later.
        val screen = Robolectric.buildActivity(ValneTroFlowActivity::class.java, Pages.awaitStarted()).setup()
        screen.get().step<MediaFilePickFragment>()
        val wav = File(app.cacheDir, "sample.wav").apply { writeBytes(wav(16000)) }
        val picker = shadowOf(screen.get()).nextStartedActivityForResult
        shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        screen.get().step<MediaFilePreviewFragment>()
        // A rotation recreates the page; the flow stays on the step the user reached.
        screen.recreate()
        Pages.idle()
        assertEquals(ValneTroStepType.MediaFilePreview,
            screen.get().viewModel<ValneTroFlowViewModel>().flowState.value?.currentStep?.stepType)
    }

    /** A mono 16-bit PCM WAV of [samples] silent samples at 16 kHz. */
    private fun wav(samples: Int): ByteArray {
        // Two bytes per 16-bit sample: 16,000 samples give 32,000 bytes.
        val data = samples * 2
        // WAV header fields are little-endian. allocate zero-fills, so the samples after the
        // header are silence.
        val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // RIFF size is 36 plus data. The fmt chunk has 16 bytes: format 1 (PCM), 1 channel, 16000
        // Hz, byte rate 32000, block align 2 and 16 bits. The data chunk header follows.
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        // Returns the whole backing array: the header plus the zero samples.
        return b.array()
    }
}
