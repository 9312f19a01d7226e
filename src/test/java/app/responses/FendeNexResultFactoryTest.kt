/*
 * Checks the codes, messages and data produced by FendeNexResultFactory for each result level.
 * Only success keeps its data; an error is built from a throwable.
 */
package app.responses

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Bridge results: code 0 success, 1 info, 2 warning, 3 error; only success carries data. */
@RunWith(RobolectricTestRunner::class)
class FendeNexResultFactoryTest {

    @Test
    fun levelsMapToCodesAndOnlySuccessCarriesData() {
        val success = FendeNexResultFactory.createSuccess("t1", data = mapOf("k" to 1))
        assertEquals(listOf(0, "success", "t1", mapOf("k" to 1)), listOf(success.code, success.msg, success.traceId, success.data))
        assertEquals(1, FendeNexResultFactory.createInfo("t2", "i").code)
        assertEquals(2, FendeNexResultFactory.createWarning("t3", "w").code)
        // The throwable has no message, so the fallback text unknown error is used.
        val error = FendeNexResultFactory.createErrorFromThrowable("t4", IllegalStateException())
        assertEquals(listOf(3, "unknown error", "t4"), listOf(error.code, error.msg, error.traceId))
        assertNull(error.data)
    }
}
