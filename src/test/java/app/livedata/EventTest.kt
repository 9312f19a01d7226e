package app.livedata

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** One-shot events: taken once; setHandled(false) re-arms a deferred event (AppUpgradeDialogTask). */
class EventTest {

    @Test
    fun contentIsTakenOnceThenReArmed() {
        val event = Event("upgrade")
        assertEquals("upgrade", event.getContentIfNotHandled())
        assertNull(event.getContentIfNotHandled())

        event.setHandled(false)
        assertEquals("upgrade", event.getContentIfNotHandled())
    }

    @Test
    fun markingHandledConsumesWithoutReading() {
        val event = Event(1)
        event.setHandled(true)
        assertNull(event.getContentIfNotHandled())
        assertEquals(1, event.peekContent())
    }
}
