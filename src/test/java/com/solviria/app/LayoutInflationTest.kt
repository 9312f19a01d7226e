package com.solviria.app

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import banner.PromoBannerAdapter
import com.solviria.app.page.home.dialog.PageBannerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * Inflates every layout of src/main/res whose views' classes are in the build, under the app theme,
 * and lays it out on a phone screen (1080x1920): sibling views with ids must not all stand on one
 * spot, lists, pagers, web views and fragment containers must get room, and no ViewGroup with an id
 * or a binding tag stands empty. Layouts naming a view class that is still outside the build are
 * left for when it joins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h640dp-xxhdpi")
class LayoutInflationTest {

    private val viewTag = Regex("<([A-Za-z_][\\w.]*\\.[\\w]+)[\\s/>]")
    /**
     * The ViewGroups with an id or a binding tag that stand empty in their layout on purpose: the code
     * fills them (adds views, inflates or puts a fragment into them); and, apart, those still to be
     * arranged. Any other empty one is a row whose views stand outside it.
     */
    private val leftEmpty = File("src/test/resources/layouts-left-empty.txt").readLines().filter { !it.startsWith("#") }.toSet()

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
            runCatching { arrangementFaults(name, inflater.inflate(id, FrameLayout(app), false)) }
                .onSuccess { inflated++; failures += it }
                .onFailure { failures += "$name: ${it.cause ?: it}" }
        }
        println("inflated $inflated layouts")
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
        assertTrue(inflated > 0)
    }

    /** Lays [root] out on the screen and names what a user could not see or reach. */
    private fun arrangementFaults(name: String, root: View): List<String> {
        val exact = View.MeasureSpec.EXACTLY
        val height = if (root.layoutParams.height == MATCH_PARENT) View.MeasureSpec.makeMeasureSpec(1920, exact)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, exact), height)
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        val faults = mutableListOf<String>()
        fun idName(v: View) = runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(v.javaClass.simpleName)
        fun check(v: View) {
            val key = "$name/" + if (v.id != View.NO_ID) idName(v) else v.tag
            val filledByType = v is RecyclerView || v is ViewPager2 || v is FragmentContainerView || v is AdapterView<*> || v is WebView
            if (v is ViewGroup && v.childCount == 0 && !filledByType && (v.id != View.NO_ID || v.tag is String) && key !in leftEmpty) {
                faults += "$key is empty"
            }
            if (v.visibility != View.VISIBLE) return
            val takesRoom = v is RecyclerView || v is ViewPager2 || v is FragmentContainerView
            // A list that wraps its rows (the category bar, a list in a sheet) is empty here.
            val contentSized = v.layoutParams?.height == WRAP_CONTENT
            // Robolectric's WebView measures to nothing: its layout params must ask for room.
            val webViewWraps = v is WebView && (v.layoutParams.width == WRAP_CONTENT || v.layoutParams.height == WRAP_CONTENT)
            if (webViewWraps || takesRoom && (v.width == 0 || v.height == 0 && !contentSized)) {
                faults += "$name: ${idName(v)} gets no room (${v.width}x${v.height})"
            }
            if (v !is ViewGroup) return
            val placed = (0 until v.childCount).map { v.getChildAt(it) }
                .filter { it.visibility == View.VISIBLE && it.id != View.NO_ID && it.width > 0 && it.height > 0 }
            // A frame may lay one view over another on purpose (an image and its tint, a page and its
            // state overlay); more than two on one spot is the unarranged state.
            val overlayAllowed = if (v is FrameLayout) 2 else 1
            if (placed.size > overlayAllowed && placed.all { it.left == placed[0].left && it.top == placed[0].top }) {
                faults += "$name: ${placed.joinToString { idName(it) }} all stand at (${placed[0].left},${placed[0].top})"
            }
            for (i in 0 until v.childCount) check(v.getChildAt(i))
        }
        check(root)
        return faults
    }

    /** The update dialog's binding holds each of its buttons under that button's name. */
    @Test
    fun upgradeDialogBindingNamesItsButtons() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        val binding = androidx.databinding.DataBindingUtil.inflate<app.binding3.DialogButtonsBinding>(inflater, R.layout.view_app_upgrade_dialog, null, false)
        assertEquals(R.id.positiveBtn, binding.positiveButton.id)
        assertEquals(R.id.negativeBtn, binding.negativeButton.id)
    }

    /** The adapters that hand pages to a ViewPager2 (the banners): each page must fill the pager. */
    @Test
    fun pagerPagesFillThePager() {
        val app = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(ContextThemeWrapper(app, R.style.AppTheme))
        listOf(PromoBannerAdapter().onCreateHolder(parent, 0), PageBannerAdapter().onCreateHolder(parent, 0))
            .forEach { holder ->
                val params = holder.itemView.layoutParams
                assertEquals(holder.javaClass.simpleName, MATCH_PARENT to MATCH_PARENT, params.width to params.height)
            }
    }
}
