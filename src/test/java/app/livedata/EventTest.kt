package app.livedata

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A one-shot event: its content is handed out once, peeking never consumes it. */
class EventTest {

    @Test
    fun contentIsHandedOutOnceButCanAlwaysBePeeked() {
        val event = Event("open")
        assertEquals("open", event.peekContent())
        assertEquals("open", event.contentIfNotHandled)
        assertTrue(event.hasBeenHandled)
        assertNull(event.contentIfNotHandled)
        assertEquals("open", event.peekContent())
    }
}
