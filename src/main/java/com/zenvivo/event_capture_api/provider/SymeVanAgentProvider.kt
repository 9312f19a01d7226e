/*
 * Singleton entry point that finds an ISymeVanAgentApi implementation through ServiceLoader and
 * forwards every call to it, so callers never name the implementation class. The lookup runs once,
 * in the object's initializer, on first access. Every forwarded call after that goes to the same
 * stored instance.
 */
package com.zenvivo.event_capture_api.provider

import android.content.Context
import androidx.annotation.Keep
import com.zenvivo.event_capture_api.interfaces.ISymeVanAgentApi
import config.CbasConfig
import app.event2.DawnEventParam
import app.event2.ServiceParam
import java.util.ServiceLoader

@Keep
object SymeVanAgentProvider {

    private var myService: ISymeVanAgentApi? = null

    init {
        // Passing the interface's own class loader makes the search cover registrations packaged
        // with that loader.
        val serviceLoader = ServiceLoader.load(
            ISymeVanAgentApi::class.java,
            ISymeVanAgentApi::class.java.classLoader
        )
        val iterator = serviceLoader.iterator()
        // 取第一个实现
        myService = iterator.next()
    }

    fun init(config: CbasConfig): Int = myService?.init(config) ?: 0

    fun showDebugDialog(context: Context) {
        myService?.showDebugDialog(context)
    }

    fun setUserId(type: Int, uid: String) {
        myService?.setUserId(type, uid)
    }

    fun doEvent(model: ServiceParam) {
        myService?.processUnifiedCbasEvent(model)
    }

    /**
     * This doEvent overload is picked at compile time by argument type and routes to doDawnEvent,
     * not to processUnifiedCbasEvent.
     */
    fun doEvent(model: DawnEventParam) {
        myService?.doDawnEvent(model)
    }

}
