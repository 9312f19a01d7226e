package lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * App-wide foreground/background tracking: after initialize() (main thread) it follows the
 * process lifecycle and hands each transition to the registered LifecycleTasks, in registration
 * order.
 */
class AppLifecycleManager : DefaultLifecycleObserver {

    private val tasks = CopyOnWriteArrayList<LifecycleTask>()

    private var initialized = false

    private var foregroundCount = 0

    /** true while the app has a started activity */
    @Volatile
    var isForeground: Boolean = false
        private set

    /**
     * Must run on the main thread; later calls do nothing.
     */
    fun initialize() {
        if (initialized) return
        initialized = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun register(task: LifecycleTask) {
        tasks.addIfAbsent(task)
    }

    fun unregister(task: LifecycleTask) {
        tasks.remove(task)
    }

    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
        val isFirstForeground = foregroundCount++ == 0
        tasks.forEach { it.handleForeground(isFirstForeground) }
    }

    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
        tasks.forEach { it.handleBackground() }
    }
}
