package strategy

import android.app.Application
import com.evtanix.android.monitor.customize.stragety.EventStrategy
import com.evtanix.android.monitor.customize.stragety.EventStrategyBean
import com.evtanix.android.monitor.strategy.bean.StrategyBean
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

/**
 * The monitor's strategies by module ("main" and each plugin's module), read from the strategy
 * the host passes to [init]. A module without a strategy is off (getStrategy gives null).
 */
object StrategyManager {

    private val strategies = ConcurrentHashMap<String, EventStrategy>()

    @Volatile
    var appId: String = ""
        private set

    fun init(application: Application, appId: String, strategy: StrategyBean?) {
        this.appId = appId
        strategies.clear()
        strategy?.configs?.forEach { entry ->
            val module = entry.module ?: return@forEach
            val bean = entry.config?.let { runCatching { Gson().fromJson(it, EventStrategyBean::class.java) }.getOrNull() }
            if (bean != null) strategies[module] = bean
        }
    }

    fun getStrategy(module: String?): EventStrategy? = module?.let { strategies[it] }
}
