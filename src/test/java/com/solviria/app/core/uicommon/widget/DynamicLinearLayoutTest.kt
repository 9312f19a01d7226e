/*
 * Checks a row only through its public calls. Items added after setItemSpacing take their start
 * margins from it, a later setItemSpacing is applied again to items already in the row, and
 * clearItems empties it.
 */
package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Label rows: the first label starts flush, every later one [itemSpacing] after the previous. */
@RunWith(RobolectricTestRunner::class)
class DynamicLinearLayoutTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Casts without a check, so every added item must hold LinearLayout.LayoutParams or the test
     * fails with ClassCastException.
     */
    private fun View.marginStart() = (layoutParams as LinearLayout.LayoutParams).marginStart

    @Test
    fun spacingGoesBetweenLabelsAndFollowsChanges() {
        val row = DynamicLinearLayout(context)
        row.setItemSpacing(8)
        val first = View(context)
        val second = View(context)
        row.addItem(first)
        row.addItem(second)
        assertEquals(0, first.marginStart())
        assertEquals(8, second.marginStart())

        // Changing the spacing after adding must update items already placed: 12 replaces 8 on the
        // second item, and the first stays at 0.
        row.setItemSpacing(12)
        assertEquals(0, first.marginStart())
        assertEquals(12, second.marginStart())

        // Clearing must remove every child, not only reset margins.
        row.clearItems()
        assertEquals(0, row.childCount)
    }
}
