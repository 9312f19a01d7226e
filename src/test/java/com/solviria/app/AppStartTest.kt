package com.solviria.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.config2.BasePackageConfigProvider
import channel.ChannelManager
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.di.AppContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric creates the Application that the manifest names; App.onCreate builds the
 * container and runs its init tasks. Then the manifest's launcher activity starts; what it shows
 * is printed and saved as target/start.png. (README: `mvn -B test -Dtest=AppStartTest`.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun appStartsFromItsManifest() {
        val app = ApplicationProvider.getApplicationContext<App>()
        assertSame(app, BaseApp.instance)
        val container = app.container as AppContainer
        println("start: Application ${app.javaClass.name} created, container ${container.javaClass.simpleName}")

        // What the init tasks set up while App.onCreate ran.
        assertEquals(BasePackageType.OVERSEAS, BasePackageConfigProvider.getConfig().type)
        assertEquals("official", ChannelManager.getDefaultDistributionChannel())
        runBlocking { withTimeout(20_000) { container.initStateFlow.first { it } } }
        assertTrue(container.initStateFlow.value)
        println("start: container initialized, distribution channel ${ChannelManager.getDefaultDistributionChannel()}")

        launcherActivity(app)?.let { show(it) }
    }

    private fun launcherActivity(app: App): Activity? {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return null
        val name = launch.component?.className ?: return null
        val cls = runCatching { Class.forName(name) }.getOrNull() ?: run {
            println("start: launcher $name is not in the build yet")
            return null
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, Intent(launch)).setup()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return controller.get()
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        println("start: ${activity.javaClass.simpleName} shows: ${texts.joinToString(" | ")}")
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screen saved to ${out.absolutePath}")
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}
