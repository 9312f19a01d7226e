/*
 * Tests the books-per-source stepper state that toCaptureUiState builds from a BookSourceInfo with
 * limits 1 to 5. The tests check when the increase and decrease flags are on, which counts pass
 * validation, how a cleared field behaves, and that clicks and typing reach the callbacks.
 * withCaptureCount returns a new state with the flags worked out again.
 */
package app.search.state

import com.solviria.app.data.model.domain.search.BookSourceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the book-source sheet's "books per source" stepper. */
class BookSourceCaptureUiStateTest {

    private fun info(count: Int) = BookSourceInfo(
        bookSourceList = listOf(BookSourceInfo.BookSource("a", "A", true)),
        captureCountEachSource = count,
        minCaptureCountEachSource = 1,
        maxCaptureCountEachSource = 5,
    )

    /**
     * Six callbacks are needed. The first receives the state on increase and the third receives
     * the typed text plus a second argument. All are no-ops here.
     */
    private fun state(count: Int) = info(count).toCaptureUiState({}, {}, { _, _ -> }, {}, {}, {})

    @Test
    fun stepperFlagsFollowTheLimits() {
        val middle = state(3)
        assertTrue(middle.canIncrease && middle.canDecrease)
        val atMax = state(5)
        assertFalse(atMax.canIncrease)
        assertTrue(atMax.canDecrease)
        // A count of 1 is the minimum, so decrease is off while increase stays on.
        val atMin = middle.withCaptureCount(1)
        assertTrue(atMin.canIncrease)
        assertFalse(atMin.canDecrease)
    }

    @Test
    fun onlyCountsInsideTheRangeAreValid() {
        val s = state(3)
        assertTrue(s.withCaptureCount(1).isCaptureCountValid())
        assertTrue(s.withCaptureCount(5).isCaptureCountValid())
        assertFalse(s.withCaptureCount(0).isCaptureCountValid())
        assertFalse(s.withCaptureCount(6).isCaptureCountValid())
    }

    @Test
    fun clearedInputIsInvalidAndDisablesBothButtons() {
        // A null count shows as empty text, counts as invalid and turns off both buttons.
        val cleared = state(3).withCaptureCount(null)
        assertNull(cleared.captureCountEachSource)
        assertEquals("", cleared.captureCountText)
        assertFalse(cleared.isCaptureCountValid())
        assertFalse(cleared.canIncrease || cleared.canDecrease)
    }

    @Test
    fun clicksReachTheirHandlersWithTheCurrentState() {
        var increased: BookSourceCaptureUiState? = null
        var typed: CharSequence? = null
        val s = info(2).toCaptureUiState({ increased = it }, {}, { text, _ -> typed = text }, {}, {}, {})
        s.onClickIncrease()
        s.onCaptureCountTextChanged("4")
        // The handler receives the state as it was, with count 2; the click itself does not change
        // the count.
        assertEquals(2, increased?.captureCountEachSource)
        assertEquals("4", typed)
    }
}
