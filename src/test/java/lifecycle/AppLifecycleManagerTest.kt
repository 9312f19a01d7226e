/*
 * Drives AppLifecycleManager by calling onStart and onStop directly with a stub owner. Each task
 * call is recorded as name, kind and first-foreground flag, so a single assertion compares the
 * whole sequence.
 */
package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Test

/** Lifecycle tasks' triggers: every task, in registration order, on each foreground and background. */
class AppLifecycleManagerTest {

    @Test
    fun tasksGetFirstForegroundOnceThenEachTransition() {
        val calls = mutableListOf<String>()
        fun task(name: String) = object : LifecycleTask {
            override fun handleForeground(isFirstForeground: Boolean) { calls += "$name:fg:$isFirstForeground" }
            override fun handleBackground() { calls += "$name:bg" }
        }
        val manager = AppLifecycleManager()
        val a = task("a")
        // Task a is registered twice, but the expected calls list it once per transition, so the
        // duplicate registration adds no second call.
        manager.register(a); manager.register(task("b")); manager.register(a)
        val owner = object : LifecycleOwner {
            // Any read of lifecycle throws, so the manager must not use the owner it is given.
            override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
        }
        manager.onStart(owner); manager.onStop(owner); manager.unregister(a); manager.onStart(owner)
        // After a is unregistered, only b sees the second start, and its flag is now false.
        assertEquals(listOf("a:fg:true", "b:fg:true", "a:bg", "b:bg", "b:fg:false"), calls)
    }
}
