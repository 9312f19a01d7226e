package utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Monitor log lines are read back with GsonUtils: a bad line gives null, not a crash. */
class GsonUtilsTest {
    data class Param(val name: String? = null, val count: Int = 0)

    @Test
    fun roundTripsAndRejectsBadJson() {
        val json = GsonUtils.obj2String(Param("upload", 3))
        assertEquals(Param("upload", 3), GsonUtils.fromJson(json, Param::class.java))
        assertNull(GsonUtils.fromJson("{not json", Param::class.java))
        assertNull(GsonUtils.fromJson(null, Param::class.java))
    }
}
