/*
 * Keeps two header views below the top bars. attach applies a starting value, then both layout
 * changes and inset dispatches recompute the inset from the stored or root insets minus the host's
 * y position in the window and push it to the views and the callback. detach sets a flag that
 * stops later refreshes and removes the listeners and any pending post.
 */
package com.solviria.app.reader.page

import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps the chapter title padding and bookmark margin below the top system bars,
 * measured relative to the host's position in the window.
 */
internal class RegionUnsupportedBinding(
    private val host: View,
    private val chapterTitleView: View,
    private val bookmarkView: View,
    private val onTopInsetChanged: (Int) -> Unit
) {
    /**
     * Null until the first apply. Equal values return early, which stops a loop, because new
     * padding and layout params trigger another layout and another refresh.
     */
    private var lastTopInset: Int? = null
    private val location = IntArray(2)
    private var insets: WindowInsetsCompat? = null
    private var detached = false

    private val updateRunnable = Runnable { refreshTopInset() }
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        refreshTopInset()
    }

    private fun applyTopInset(top: Int) {
        if (lastTopInset == top) return
        lastTopInset = top

        chapterTitleView.setPadding(
            chapterTitleView.paddingLeft,
            top,
            chapterTitleView.paddingRight,
            chapterTitleView.paddingBottom
        )

        (bookmarkView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = top
            bookmarkView.layoutParams = it
        }

        onTopInsetChanged(top)
    }

    private fun refreshTopInset() {
        if (detached) return

        // Uses the insets from the last dispatch, falling back to the root insets; with neither,
        // nothing changes.
        val currentInsets = insets ?: ViewCompat.getRootWindowInsets(host) ?: return
        val statusTop = currentInsets
            .getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars())
            .top
        val captionTop = currentInsets
            .getInsets(WindowInsetsCompat.Type.captionBar())
            .top
        val cutoutTop = currentInsets
            .getInsets(WindowInsetsCompat.Type.displayCutout())
            .top

        host.getLocationInWindow(location)
        // E.g. a 60px status bar with the host at y 24 gives 36; a host below the bars gets a
        // negative value, clamped to 0.
        val targetTop = maxOf(statusTop, captionTop, cutoutTop) - location[1]
        applyTopInset(targetTop.coerceAtLeast(0))
    }

    private fun setInsets(insets: WindowInsetsCompat) {
        this.insets = insets
        refreshTopInset()
    }

    fun attach(initialTop: Int) {
        applyTopInset(initialTop)
        host.addOnLayoutChangeListener(layoutChangeListener)

        ViewCompat.setOnApplyWindowInsetsListener(host) { _, insets ->
            setInsets(insets)
            // Refreshes once more after this dispatch, once the layout has run; removing first
            // keeps only one refresh pending.
            host.removeCallbacks(updateRunnable)
            host.post(updateRunnable)
            insets
        }

        // A detached host has no root insets or window position, so the request waits for
        // attachment, and the listener removes itself so it runs once.
        if (!host.isAttachedToWindow) {
            host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    host.removeOnAttachStateChangeListener(this)
                    if (!detached) {
                        ViewCompat.requestApplyInsets(host)
                        refreshTopInset()
                    }
                }

                override fun onViewDetachedFromWindow(view: View) = Unit
            })
        } else {
            if (!detached) {
                ViewCompat.requestApplyInsets(host)
                refreshTopInset()
            }
        }
    }

    fun detach() {
        detached = true
        host.removeCallbacks(updateRunnable)
        host.removeOnLayoutChangeListener(layoutChangeListener)
        ViewCompat.setOnApplyWindowInsetsListener(host, null)
    }
}
