package collector

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities (after [init]) and tells the registered listeners when the app
 * comes to the foreground (first started activity) or goes to the background (last one stopped).
 */
class DeviceInfoCollector private constructor() : Application.ActivityLifecycleCallbacks {

    private val listeners = CopyOnWriteArrayList<AppStateListener>()
    private var startedCount = 0
    private var application: Application? = null

    @Synchronized
    fun init(app: Application) {
        if (application != null) return
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    fun registerListener(listener: AppStateListener) {
        listeners.addIfAbsent(listener)
    }

    fun unregisterListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    val isForeground: Boolean get() = startedCount > 0

    override fun onActivityStarted(activity: Activity) {
        if (startedCount++ == 0) listeners.forEach { it.onStateChanged(true) }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0 && --startedCount == 0) listeners.forEach { it.onStateChanged(false) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        private val INSTANCE = DeviceInfoCollector()

        @JvmStatic
        fun getInstance(): DeviceInfoCollector = INSTANCE
    }
}
