package com.solviria.app

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * Inflates every layout of src/main/res whose views' classes are in the build, under the app theme.
 * Layouts naming a view class that is still outside the build are left for when it joins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutInflationTest {

    private val viewTag = Regex("<([A-Za-z_][\\w.]*\\.[\\w]+)[\\s/>]")
    private val include = Regex("<include[^>]*layout=\"@layout/(\\w+)\"")

    /** The view classes a layout names, its included layouts' too. */
    private fun viewClasses(name: String, seen: MutableSet<String> = mutableSetOf()): Set<String> {
        val file = File("src/main/res/layout/$name.xml")
        if (!seen.add(name) || !file.exists()) return emptySet()
        val text = file.readText()
        return viewTag.findAll(text).map { it.groupValues[1] }.toSet() +
            include.findAll(text).flatMap { viewClasses(it.groupValues[1], seen) }
    }

    @Test
    fun layoutsWhoseViewsAreBuiltInflate() {
        val app = RuntimeEnvironment.getApplication()
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.AppTheme))
        val failures = mutableListOf<String>()
        var inflated = 0
        File("src/main/res/layout").listFiles()!!.sortedBy { it.name }.forEach { file ->
            val name = file.nameWithoutExtension
            if (viewClasses(name).any { runCatching { Class.forName(it) }.isFailure }) return@forEach
            val id = app.resources.getIdentifier(name, "layout", app.packageName)
            runCatching { inflater.inflate(id, FrameLayout(app), false) }
                .onSuccess { inflated++ }
                .onFailure { failures += "$name: ${it.cause ?: it}" }
        }
        println("inflated $inflated layouts")
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
        assertTrue(inflated > 0)
    }
}
