package com.solviria.app.page

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.config2.BasePackageConfig
import app.config2.BasePackageConfigProvider
import app.image.source.NavigationLauncher
import com.blankj.utilcode.util.Utils
import app.image.source.NavigationUiState
import com.solviria.app.App
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.di.AppContainer
import flags.BuildFlags
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Opens screens the way the program does: through NavigationLauncher and the intent it starts. */
internal object Pages {
    val app: App get() = ApplicationProvider.getApplicationContext()

    val container: AppContainer get() = app.container as AppContainer

    /**
     * Robolectric runs no manifest content provider, so utilcode's start-up provider (which hands
     * it the Application on a device) is stood in for here; then the container's init is awaited.
     * Call it first in each test.
     */
    fun awaitInit() {
        Utils.init(app)
        runBlocking { withTimeout(20_000) { container.initStateFlow.first { it } } }
    }

    /**
     * Points every host of the app at [host] (a local server): the package config is taken once, so this is
     * called before the app starts (a test class's @BeforeClass, in a JVM of its own).
     */
    fun hostsAt(host: String) = BasePackageConfigProvider.initConfig(
        BasePackageConfig(BasePackageType.fromBuildConfigValue("overseas"), "official", host, host, "localhost",
            BuildFlags.TTS_PORT, "$host/a.apk", "$host/b.apk", BuildFlags.SHOW_PRIVACY_DIALOG,
            BuildFlags.SHOW_PERMISSION_RATIONALE, BuildFlags.SHOW_ICP_FILING_NUM,
            BuildFlags.SHOW_AI_GENERATED_DISCLAIMER, host, "key", BuildFlags.USE_NEW_TTS_CONFIGS, null)
    )

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** The next activity the code started, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Idles the main looper until [condition] holds ([ms], 20 s unless given, at most). */
    fun until(what: String = "the condition", ms: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
    }

    /** The next activity the code starts, waited for. */
    fun awaitStarted(): Intent {
        until("an activity to start") { shadowOf(app).peekNextStartedActivity() != null }
        return nextStarted()!!
    }

    fun navigate(state: NavigationUiState): Intent {
        NavigationLauncher.startActivity(state, app)
        return nextStarted()!!
    }

    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    fun <T : Activity> open(state: NavigationUiState): T = start(navigate(state))

    fun field(owner: Any, name: String): Any? {
        var c: Class<*>? = owner.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(owner) }
            c = c.superclass
        }
        error("no field $name in ${owner.javaClass}")
    }

    fun views(v: View): List<View> =
        listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts of the text views in [v] and below it. */
    fun texts(v: View): List<String> = views(v).filterIsInstance<android.widget.TextView>().map { it.text.toString() }

    /** A finger's tap at the middle of [view], sent from its window's root (so the row it stands in takes it). */
    fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        com.solviria.app.reader.page.ReaderBooks.touch(view.rootView, at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    /** The text view shown in [v] with [text]. */
    fun label(v: View, text: String): View = views(v).first { it is android.widget.TextView && it.text.toString() == text && it.isShown }

    /** The colour most drawn where [view] stands in [on] (drawn on its own), by default its window. */
    fun mostDrawn(view: View, on: View = view.rootView): Int {
        val shot = android.graphics.Bitmap.createBitmap(on.width, on.height, android.graphics.Bitmap.Config.ARGB_8888).also { on.draw(android.graphics.Canvas(it)) }
        val (x, y) = listOf(view, on).map { v -> IntArray(2).also { v.getLocationInWindow(it) } }.let { (c, t) -> c[0] - t[0] to c[1] - t[1] }
        return (y until y + view.height).flatMap { j -> (x until x + view.width).map { shot.getPixel(it, j) } }.groupingBy { it }.eachCount().maxBy { it.value }.key
    }

    /** [word]'s text reads at 3:1 or more on [behind]. */
    fun assertReadable(word: android.widget.TextView, behind: Int) = androidx.core.graphics.ColorUtils.calculateContrast(word.currentTextColor, behind)
        .let { org.junit.Assert.assertTrue("${word.text}: ${Integer.toHexString(word.currentTextColor)} on ${Integer.toHexString(behind)}, $it", it >= 3) }

    @Suppress("UNCHECKED_CAST")
    fun <T> Activity.viewModel(): T = field(this, "viewModel") as T

    /** A view of the screen's data binding, by its field name there. */
    fun Activity.bound(name: String): View = field(field(this, "binding")!!, name) as View
}
